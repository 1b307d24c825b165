package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;

public class Line3 implements Cloneable<Line3> {

    public final Vector3 start;
    public final Vector3 end;
    /**
     * Scratch vectors shared by the static helpers below. Every method that uses them is static
     * synchronized on the class, so concurrent calls cannot overwrite each other's intermediates.
     */
    private static final Vector3 tmpVector1 = new Vector3();
    private static final Vector3 tmpVector2 = new Vector3();
    private static final Vector3 tmpVector3 = new Vector3();

    public Line3() {
        this.start = new Vector3();
        this.end = new Vector3();
    }

    public Line3(float x1, float y1, float z1, float x2, float y2, float z2) {
        this.start = new Vector3();
        this.end = new Vector3();
        this.set(x1, y1, z1, x2, y2, z2);
    }

    public Line3(Vector3 start, Vector3 end) {
        this.start = new Vector3();
        this.end = new Vector3();
        this.set(start, end);
    }

    public Line3 set(float x1, float y1, float z1, float x2, float y2, float z2) {
        start.set(x1, y1, z1);
        end.set(x2, y2, z2);
        return this;
    }

    public Line3 set(Vector3 start, Vector3 end) {
        this.start.copy(start);
        this.end.copy(end);
        return this;
    }

    public Vector3 getCenter(Vector3 center) {
        // Midpoint of the two ends: start (0,0,0) and end (2,4,6) give (1,2,3).
        return center.addVectors(start, end).multiply(0.5f);
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    public float getSize() {
        return start.distanceTo(end);
    }

    /**
     * Gets the radius of the line using the start and end point.
     *
     * @return The radius.
     */
    public float getRadius() {
        // Half the segment length: (0,0,0) to (3,4,0) has length 5, so the radius is 2.5.
        float distance = (float) Math.sqrt(Math.pow(end.x - start.x, 2) +
                Math.pow(end.y - start.y, 2) +
                Math.pow(end.z - start.z, 2));
        return distance * 0.5f;
    }

    /**
     * Gets the normalized direction of the line.
     *
     * @param direction A creator to copy the direction to it.
     * @return The direction of the line.
     */
    public Vector3 getDirection(Vector3 direction) {
        return end.sub(start, direction).normalize();
    }

    /**
     * Gets the normalized direction of the line.
     *
     * @return The direction of the line.
     */
    public Vector3 getDirection() {
        return getDirection(new Vector3());
    }

    @Override
    public Line3 copy(Line3 source) {
        start.copy(source.start);
        end.copy(source.end);
        return this;
    }

    @Override
    public Line3 clone() {
        // Starts from fresh vectors, so the clone shares no start or end vector with this line.
        return new Line3().copy(this);
    }

    /**
     * Checks if the line intersects a sphere.
     *
     * @param sphere The sphere.
     * @return <code>true</code> if intersects.
     */
    public boolean intersects(Sphere sphere) {
        // Substituting P(t) = start + t(end - start) into |P - center|² = r² gives a·t² + b·t + c
        // = 0, and i is its discriminant. Example: start (0,0,0), end (2,0,0), center (1,0,0) and
        // radius 0.5 give a = 4, b = -4, c = 0.75 and i = 4.
        float a = (float) (Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2) + Math.pow(end.z - start.z, 2));
        float b = 2 * ((end.x - start.x) * (start.x - sphere.center.x) + (end.y - start.y) * (start.y - sphere.center.y) + (end.z - start.z) * (start.z - sphere.center.z));
        float c = (float) (Math.pow(start.x - sphere.center.x, 2) + Math.pow(start.y - sphere.center.y, 2) + Math.pow(start.z - sphere.center.z, 2) - Math.pow(sphere.radius, 2));
        float i = (float) (Math.pow(b, 2) - 4 * a * c);

        // A negative discriminant means even the infinite line misses the sphere.
        if (i < 0) {
            return false;
        }

        if (i == 0) {
            return true;
        }

        // With the same example, t1 = 0.25 and t2 = 0.75 are the entry and exit points.
        float t1 = (float) ((-b - Math.sqrt(i)) / (2 * a));
        float t2 = (float) ((-b + Math.sqrt(i)) / (2 * a));

        // Only t in [0, 1] lies between start and end, and one surface crossing in range is
        // enough. A segment wholly inside the sphere has t1 < 0 and t2 > 1, so it returns false.
        return (t2 >= 0 && t2 <= 1) || (t1 >= 0 && t1 <= 1);
    }

    /**
     * Gets the point of intersection between this and other line. In case parallel lines, <code>null</code> is returned.
     *
     * @param other Other line.
     * @return The point of intersection.
     */
    public Vector3 intersectLine(Line3 other) {
        float t = Line3.intersectLine(start, end, other.start, other.end);
        // NaN also comes back when the crossing falls outside either segment, so null is not
        // limited to parallel lines. Otherwise the point is start + (end - start)·t.
        return !Float.isNaN(t) ? new Vector3().subVectors(end, start).multiply(t).add(start) : null;
    }

    public Vector3 closestPointToPoint(Vector3 point) {
        return closestPointToPoint(point, new Vector3());
    }

    /**
     * Gets a Vector3 indicating the point on the line that is closest to the specified point.
     *
     * @param result A creator to copy the 3d point to it.
     * @return The 3d point.
     */
    public Vector3 closestPointToPoint(Vector3 point, Vector3 result) {
        Line3.closestPointToPoint(point, start, end, result);
        return result;
    }

    public static synchronized float closestPointToPoint(Vector3 point, Vector3 start, Vector3 end, boolean clampToLine) {
        Vector3 startP = tmpVector1;
        Vector3 startEnd = tmpVector2;

        startEnd.subVectors(end, start);
        startP.subVectors(point, start);

        // t is the projection of point onto the direction, in units of the segment. Start (0,0,0),
        // end (4,0,0) and point (1,3,0) give 4 / 16 = 0.25.
        float startEnd2 = startEnd.lengthSq();
        float startEnd_startP = startP.dot(startEnd);
        float t = startEnd_startP / startEnd2;

        // Clamping keeps the result between start and end. Unclamped, t describes the infinite
        // line.
        if (clampToLine) {
            t = Mathf.clamp01(t);
        }

        return t;
    }

    public static void closestPointToPoint(Vector3 point, Vector3 start, Vector3 end, Vector3 result) {
        // Always clamped, so result lies on the segment.
        float t = Line3.closestPointToPoint(point, start, end, true);
        result.subVectors(end, start).multiply(t).add(start);
    }

    /**
     * Gets the distance between a point to a line.
     *
     * @param point The point.
     * @param start Start point of the line.
     * @param end   End point of the line.
     * @return The distance.
     */
    public static synchronized float distanceTo(Vector3 point, Vector3 start, Vector3 end) {
        Vector3 startP = tmpVector1;
        startP.subVectors(point, start);

        Vector3 startEnd = tmpVector2;
        startEnd.subVectors(end, start);

        float startEnd2 = startEnd.lengthSq();
        // |startP × startEnd| / |startEnd| is the perpendicular distance to the infinite line
        // through start and end, not to the segment. Example: point (1,3,0), start (0,0,0) and end
        // (4,0,0) give a squared cross length of 144, divided by 16 and rooted to give 3.
        Vector3 crossedStartPByStartEnd = startP.cross(startEnd);
        float crossedStartPByStartEnd2 = crossedStartPByStartEnd.lengthSq();

        return (float) Math.sqrt(crossedStartPByStartEnd2 / startEnd2);
    }

    /**
     * Gets the interpolation alpha value where the line intersects with other line.
     *
     * @param a1 Start point of a line.
     * @param a2 End point of a line.
     * @param b1 Start point of other line.
     * @param b2 End point of other line.
     * @return The interpolation alpha value.
     */
    public static float intersectLine(Vector3 a1, Vector3 a2, Vector3 b1, Vector3 b2) {
        // These three values are the components of (a2 - a1) × (b2 - b1), and denom is its squared
        // length, which is zero for parallel directions. The test is absolute, so it scales with
        // the fourth power of the segment lengths.
        float denomA = (a2.y - a1.y) * (b2.z - b1.z) - (a2.z - a1.z) * (b2.y - b1.y);
        float denomB = (a2.z - a1.z) * (b2.x - b1.x) - (a2.x - a1.x) * (b2.z - b1.z);
        float denomC = (a2.x - a1.x) * (b2.y - b1.y) - (a2.y - a1.y) * (b2.x - b1.x);
        float denom = denomA * denomA + denomB * denomB + denomC * denomC;

        if (Mathf.isAlmostZero(denom)) {
            return Float.NaN; // Lines are parallel
        }

        // numA to numC are the components of (b1 - a1) × (b2 - b1), and numD to numF those of (b1
        // - a1) × (a2 - a1). Dotting each with the direction cross gives the parameter of closest
        // approach on line a (tA) and on line b (tB). For coplanar lines that is the crossing.
        float numA = (b1.y - a1.y) * (b2.z - b1.z) - (b1.z - a1.z) * (b2.y - b1.y);
        float numB = (b1.z - a1.z) * (b2.x - b1.x) - (b1.x - a1.x) * (b2.z - b1.z);
        float numC = (b1.x - a1.x) * (b2.y - b1.y) - (b1.y - a1.y) * (b2.x - b1.x);
        float numD = (b1.y - a1.y) * (a2.z - a1.z) - (b1.z - a1.z) * (a2.y - a1.y);
        float numE = (b1.z - a1.z) * (a2.x - a1.x) - (b1.x - a1.x) * (a2.z - a1.z);
        float numF = (b1.x - a1.x) * (a2.y - a1.y) - (b1.y - a1.y) * (a2.x - a1.x);

        // Example: a1 (0,0,0), a2 (2,0,0), b1 (1,-1,0) and b2 (1,1,0) give denom 16 and tA = tB =
        // 0.5, so they cross at (1,0,0).
        float tA = (numA * denomA + numB * denomB + numC * denomC) / denom;
        float tB = (numD * denomA + numE * denomB + numF * denomC) / denom;

        // Check if value is not within interval
        if (tA < 0.0f || tA > 1.0f || tB < 0.0f || tB > 1.0f) {
            return Float.NaN;
        }

        // Only the parameter along a is returned. tB serves solely for the range check.
        return tA;
    }

    /**
     * Gets the closets points between two lines.
     *
     * @param a1 Start point of a line.
     * @param a2 End point of a line.
     * @param b1 Start point of the other line.
     * @param b2 End point of the other line.
     * @param c1 The closest point on the line denoted by a1 and a2 from the line denoted by b1 and b2.
     * @param c2 The closest point on the line denoted by b1 and b2 from the line denoted by a1 and a2.
     */
    public static synchronized void closestPointToLine(Vector3 a1, Vector3 a2, Vector3 b1, Vector3 b2, Vector3 c1, Vector3 c2) {
        // A and B are the segment directions, and T runs from b1 to a1. The parameters s along A
        // and t along B are each kept in [0, 1]. Either c1 or c2 may be null to skip that output.
        Vector3 A = tmpVector1.subVectors(a2, a1);
        Vector3 B = tmpVector2.subVectors(b2, b1);
        Vector3 T = tmpVector3.subVectors(a1, b1);

        float magSqA = A.lengthSq();
        float magSqB = B.lengthSq();

        // Computed before the degenerate checks because the branch where segment a is a single
        // point still needs it.
        float dot_C_B = B.dot(T);

        // Both segments are single points, so those points are the answer.
        if (magSqA <= Mathf.EPSILON && magSqB <= Mathf.EPSILON) {
            if (c1 != null) {
                c1.copy(a1);
            }
            if (c2 != null) {
                c2.copy(b1);
            }
            return;
        }

        float s, t;
        if (magSqA <= Mathf.EPSILON) {
            s = 0.0f;
            // Segment a is a point, so a1 is projected onto B.
            t = Mathf.clamp01(dot_C_B / magSqB);
        } else {
            float dot_C_A = A.dot(T);
            if (magSqB <= Mathf.EPSILON) {
                t = 0.0f;
                // Segment b is a point, so b1 is projected onto A.
                s = Mathf.clamp01(-dot_C_A / magSqA);
            } else {
                float dot_A_B = A.dot(B);
                float denom = magSqA * magSqB - dot_A_B * dot_A_B;
                // This is zero only for parallel segments, where any s works. Then 0 is taken and
                // t is adjusted below.
                if (denom != 0.0f) {
                    s = Mathf.clamp01((dot_A_B * dot_C_B - dot_C_A * magSqB) / denom);
                } else {
                    s = 0.0f;
                }
                // This is the best parameter on b for the chosen s. If it leaves [0, 1], it is
                // clamped to that endpoint and s is recomputed against it, because clamping t
                // changes which point on a is closest.
                float tnom = (dot_A_B * s + dot_C_B) / magSqB;
                if (tnom < 0.0f) {
                    t = 0.0f;
                    s = Mathf.clamp01(-dot_C_A / magSqA);
                } else if (tnom > 1.0f) {
                    t = 1.0f;
                    // b2 - a1 equals B - T, so its projection onto A is (A·B - A·T) / |A|².
                    s = Mathf.clamp01((dot_A_B - dot_C_A) / magSqA);
                } else {
                    t = tnom;
                }
            }
        }

        if (c1 != null) {
            A.multiply(s, c1).add(a1);
        }
        if (c2 != null) {
            B.multiply(t, c2).add(b1);
        }
    }

}
