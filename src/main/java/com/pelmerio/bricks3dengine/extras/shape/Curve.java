package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public abstract class Curve {

    private float[] arcLengths;
    private boolean needsUpdate = true;

    /**
     * Returns a set of divisions + 1 equi-spaced points using getPoint( t ).
     *
     * @param divisions the number of divisions.
     * @return points.
     */
    public ArrayList getPoints(int divisions) {
        // Always divisions + 1 points, t stepping evenly from 0 to 1.
        ArrayList<Vector> points = new ArrayList<>();

        for (int i = 0; i <= divisions; i++) {
            points.add(getPoint(i / (float) divisions));
        }

        return points;
    }

    /**
     * Returns a set of 7 equi-spaced points using getPoint().
     *
     * @return points.
     */
    public ArrayList getPoints() {
        return getPoints(6);
    }

    /**
     * Gets a point on the curve at location "t".
     *
     * @param t the location.
     * @return the point.
     */
    public Vector getPoint(float t) {
        return getPoint(t, null);
    }

    /**
     * Gets a point on the curve at location "u".
     *
     * @param u      the location.
     * @param pointOut optional point out.
     * @return the point.
     */
    @SuppressWarnings("unused")
    public Vector getPointAt(float u, Vector pointOut) {
        // u is a fraction of arc length, turned into the curve parameter t first.
        float t = getUtoTmapping(u);
        return getPoint(t, pointOut);
    }

    /**
     * Gets a point on the curve at location "u".
     *
     * @param u the location.
     * @return the point.
     */
    @SuppressWarnings("unused")
    public Vector getPointAt(float u) {
        return getPointAt(u, null);
    }

    /**
     * Gets the angle of the curve at location "t".
     *
     * @param t the location.
     * @return the angle.
     */
    @SuppressWarnings("unused")
    public float getAngle(float t) {
        // Samples 0.01 either side, clamped to [0, 1]. The result is the angle of the vector from
        // the later sample to the earlier one. The casts require a curve that yields Vector2
        // points.
        float pt1 = Mathf.clamp01(t - 0.01f);
        float pt2 = Mathf.clamp01(t + 0.01f);

        Vector2 vec1 = (Vector2) getPoint(pt1);
        Vector2 vec2 = (Vector2) getPoint(pt2);

        return (float) Math.atan2(vec1.y - vec2.y, vec1.x - vec2.x);
    }

    /**
     * Last cumulative length from the default 12-division sampling.
     */
    public float getLength() {
        float[] lengths = getLengths();
        return lengths[lengths.length - 1];
    }

    /**
     * Get a list of cumulative segment lengths describing the curve.
     *
     * @param divisions number of segments.
     * @return cumulative lengths.
     */
    public float[] getLengths(int divisions) {
        // The cache is rebuilt when the division count differs. needsUpdate is only cleared here,
        // so after the first build a repeat call with the same count returns the same array.
        if (arcLengths == null || arcLengths.length != divisions + 1 || needsUpdate) {
            needsUpdate = false;

            arcLengths = new float[divisions + 1];
            float sum = 0;

            Vector last = getPoint(0);
            arcLengths[0] = 0;

            for (int i = 1; i <= divisions; i++) {
                Vector current = getPoint(i / (float) divisions);
                sum += current.distanceTo(last);
                arcLengths[i] = sum;
                last = current;
            }
        }

        return arcLengths;
    }

    /**
     * Get a list of cumulative segment lengths describing the curve.
     *
     * @return cumulative lengths.
     */
    public float[] getLengths() {
        return getLengths(12);
    }

    /**
     * Drops the cached lengths, so they are measured again after the curve changed.
     */
    public void updateArcLengths() {
        needsUpdate = true;
    }

    /**
     * Maps an arc-length based location "u" to the curve parameter "t".
     *
     * @param u the location.
     * @return the mapped t.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected float getUtoTmapping(float u) {
        // Worked example: cumulative lengths [0, 3, 4] and u = 0.5 give a target of 2. The search
        // ends with high = 0, so the fraction is 2/3 and t = (0 + 0.667) / 2 = 0.333.
        float[] arcLengths = getLengths();

        // Get mapped t value from pieces of arcLengths between start and end
        float targetArcLength = u * arcLengths[arcLengths.length - 1];

        int low = 0;
        int high = arcLengths.length - 1;

        float comparison;
        while (low <= high) {
            int i = Mathf.floor(low + (high - low) * 0.5f);
            comparison = arcLengths[i] - targetArcLength;

            if (comparison < 0) {
                low = i + 1;
            } else if (comparison > 0) {
                high = i - 1;
            } else {
                high = i;
                break;
            }
        }

        // After the loop, high indexes the last cumulative length at or below the target. That is
        // the start of the segment holding it.
        int i = high;
        // An exact hit lands on a sample, so t is just the sample index over the division count.
        if (arcLengths[i] == targetArcLength) return i / (arcLengths.length - 1.0F);

        // We could get finer grain at lengths, or use simple interpolation between two points
        float lengthBefore = arcLengths[i];
        float lengthAfter = arcLengths[i + 1];

        float segmentLength = lengthAfter - lengthBefore;

        // Determine where we are between the P('i-1') and P('i') points.
        float segmentFraction = (targetArcLength - lengthBefore) / segmentLength;
        float t = (i + segmentFraction) / (arcLengths.length - 1.0F);
        return t;
    }

    /**
     * Gets the tangent for a point on the curve at location "t".
     *
     * @param t        the location.
     * @param pointOut optional point out.
     * @return the tangent.
     */
    public Vector getTangent(float t, Vector pointOut) {
        // Approximate tangent by computing central difference.
        final float delta = 0.0001f;
        // Central difference. At the ends the clamp makes it one-sided, e.g. t = 0 uses
        // getPoint(0) and getPoint(0.0001).
        float t1 = t - delta;
        float t2 = t + delta;

        // Capping in case of danger
        t1 = t1 < 0 ? 0 : t1;
        t2 = t2 > 1 ? 1 : t2;

        Vector pt1 = getPoint(t1);
        Vector pt2 = getPoint(t2);

        if (pointOut == null) {
            // Output type follows the curve's dimension when no output vector is given.
            pointOut = pt2 instanceof Vector2 ? new Vector2() : new Vector3();
        }

        return pointOut.copy(pt2).sub(pt1).normalize();
    }

    /**
     * Gets the tangent for a point on the curve at location "t".
     *
     * @param t the location.
     * @return the tangent.
     */
    public Vector getTangent(float t) {
        return getTangent(t, null);
    }

    /**
     * Gets the tangent for a point on the curve at location "u".
     *
     * @param u        the location.
     * @param pointOut the point out.
     * @return the tangent.
     */
    @SuppressWarnings("unused")
    public Vector getTangentAt(float u, Vector pointOut) {
        float t = getUtoTmapping(u);
        return getTangent(t, pointOut);
    }

    /**
     * Gets the tangent for a point on the curve at location "u".
     *
     * @param u the location.
     * @return the tangent.
     */
    @SuppressWarnings("unused")
    public Vector getTangentAt(float u) {
        return getTangentAt(u, null);
    }

    /**
     * Returns segments + 1 frames, each {tangent, normal, binormal}. Tangents are sampled by arc
     * length through getTangentAt, not by raw t.
     */
    public ArrayList<Vector3[]> computeFrenetFrames(int segments) {
        Vector3[] tangents = new Vector3[segments + 1];

        Vector3[] normals = new Vector3[segments + 1];
        Vector3[] binormals = new Vector3[segments + 1];

        Vector3 vec = new Vector3();
        Vector3 normal = new Vector3();
        // Scratch matrix reused for every rotation in the loop.
        float[] mat = Matrix4.getInstance();

        // compute the tangent vectors for each segment on the curve
        for (int i = 0; i <= segments; i++) {
            tangents[i] = getTangentAt(i / (float) segments).asVector3();
        }

        // select an initial normal vector perpendicular to the first tangent vector,
        // and in the direction of the minimum tangent xyz component
        normals[0] = new Vector3();
        binormals[0] = new Vector3();

        // Chooses the axis where the first tangent's component is smallest. With "<=", ties go to
        // the later axis: tangent (0, 0, 1) picks the y axis.
        float min = Float.MAX_VALUE;
        float tx = Math.abs(tangents[0].x);
        float ty = Math.abs(tangents[0].y);
        float tz = Math.abs(tangents[0].z);

        if (tx <= min) {
            min = tx;
            normal.set(1, 0, 0);
        }

        if (ty <= min) {
            min = ty;
            normal.set(0, 1, 0);
        }

        if (tz <= min) {
            normal.set(0, 0, 1);
        }

        // Crossing twice gives a unit-direction normal perpendicular to the first tangent, and a
        // binormal perpendicular to both.
        vec.crossVectors(tangents[0], normal).normalize();
        normals[0].crossVectors(tangents[0], vec);
        binormals[0].crossVectors(tangents[0], normals[0]);

        // compute the slowly-varying normal and binormal vectors for each segment on the curve
        for (int i = 1; i <= segments; i++) {
            normals[i] = normals[i - 1].clone();
            binormals[i] = binormals[i - 1].clone();

            // Each normal is the previous one rotated by the turn between consecutive tangents,
            // about their cross product. This keeps the frames from twisting abruptly.
            vec.crossVectors(tangents[i - 1], tangents[i]);

            // Nearly parallel tangents give a near-zero axis, so the normal is carried over
            // unrotated.
            if (vec.length() > 1e-5f) {
                vec.normalize();

                float theta = (float) Math.acos(Mathf.clamp(tangents[i - 1].dot(tangents[i]), -1.0f, 1.0f)); // clamp for floating pt errors
                normals[i].applyMatrix4(Matrix4.makeRotationAxis(mat, vec, theta));
            }

            binormals[i].crossVectors(tangents[i], normals[i]);
        }

        ArrayList<Vector3[]> frames = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            frames.add(new Vector3[]{tangents[i], normals[i], binormals[i]});
        }

        return frames;
    }

    @SuppressWarnings("SameParameterValue")
    public abstract Vector getPoint(float t, Vector pointOut);

    /**
     * No-op here. Curves that support transforming override these.
     */
    @SuppressWarnings({"EmptyMethod", "unused"})
    public void scale(float x, float y) {
    }

    @SuppressWarnings({"EmptyMethod", "SameParameterValue"})
    public void translate(float x, float y) {
    }
}
