package com.pelmerio.bricks3dengine.math;

import java.util.Arrays;

/**
 * A triangle a, b, c; counter-clockwise seen from the side its normal points to. Two triangles
 * are equal when their corners are.
 */
public class Triangle {

    private static final Vector3 tmpVector1 = new Vector3();
    private static final Vector3 tmpVector2 = new Vector3();
    private static final Vector3 tmpVector3 = new Vector3();

    public final Vector3 vA = new Vector3();
    public final Vector3 vB = new Vector3();
    public final Vector3 vC = new Vector3();
    public final Vector3[] vertices = {vA, vB, vC};
    private Object tag;

    public Triangle set(Vector3 a, Vector3 b, Vector3 c) {
        vA.copy(a);
        vB.copy(b);
        vC.copy(c);
        return this;
    }

    /**
     * From nine floats: a, b and c one after the other.
     */
    public Triangle setFromArray(float[] array, int offset) {
        vA.fromArray(array, offset);
        vB.fromArray(array, offset + 3);
        vC.fromArray(array, offset + 6);
        return this;
    }

    public Vector3 get(int index) {
        return vertices[index];
    }

    public Triangle applyMatrix4(float[] matrix) {
        vA.applyMatrix4(matrix);
        vB.applyMatrix4(matrix);
        vC.applyMatrix4(matrix);
        return this;
    }

    public Vector3 computeNormal(Vector3 target) {
        return computeNormal(vA, vB, vC, target);
    }

    public Vector3 computeNormal() {
        return computeNormal(new Vector3());
    }

    public static Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c) {
        return computeNormal(a, b, c, new Vector3());
    }

    public static Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 target) {
        return computeNormal(a, b, c, target, true);
    }

    /**
     * (b - a) × (c - a). Unnormalized its length is twice the area, which weights a sum of
     * face normals by area.
     */
    public static synchronized Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 target, boolean normalize) {
        target.subVectors(c, b).cross(tmpVector1.subVectors(a, b));
        return normalize ? target.normalize() : target;
    }

    public Vector3 midpoint() {
        return midpoint(vA, vB, vC);
    }

    /**
     * The centroid.
     */
    public static Vector3 midpoint(Vector3 a, Vector3 b, Vector3 c) {
        return new Vector3().addVectors(a, b).add(c).multiply(1f / 3f);
    }

    public static synchronized float area(Vector3 a, Vector3 b, Vector3 c) {
        return tmpVector1.subVectors(c, b).cross(tmpVector2.subVectors(a, b)).length() * 0.5f;
    }

    /**
     * Writes the weights (u, v, w) with point = u a + v b + w c, for point projected onto the
     * triangle's plane. A degenerate triangle gives NaN.
     */
    public static synchronized Vector3 barycentricCoordinates(Vector3 point, Vector3 a, Vector3 b, Vector3 c, Vector3 target) {
        Vector3 v0 = tmpVector1.subVectors(c, a), v1 = tmpVector2.subVectors(b, a), v2 = tmpVector3.subVectors(point, a);
        float dot00 = v0.dot(v0), dot01 = v0.dot(v1), dot02 = v0.dot(v2), dot11 = v1.dot(v1), dot12 = v1.dot(v2);
        float denominator = dot00 * dot11 - dot01 * dot01;
        if (denominator == 0) return target.set(Float.NaN);
        float u = (dot11 * dot02 - dot01 * dot12) / denominator;
        float v = (dot00 * dot12 - dot01 * dot02) / denominator;
        return target.set(1 - u - v, v, u);
    }

    /**
     * The point of triangle a, b, c nearest to point, and its barycentric weights (u, v, w) as
     * in barycentricCoordinates.
     */
    public static synchronized void closestPointToPoint(Vector3 point, Vector3 a, Vector3 b, Vector3 c,
                                                        Vector3 target, Vector3 barycentric) {
        // Region tests by Voronoi area: a corner, an edge or the face holds the nearest point.
        Vector3 ab = tmpVector1.subVectors(b, a), ac = tmpVector2.subVectors(c, a), ap = tmpVector3.subVectors(point, a);
        float d1 = ab.dot(ap), d2 = ac.dot(ap);
        if (d1 <= 0 && d2 <= 0) {
            setPoint(a, b, c, 1, 0, 0, target, barycentric);
            return;
        }
        Vector3 bp = tmpVector3.subVectors(point, b);
        float d3 = ab.dot(bp), d4 = ac.dot(bp);
        if (d3 >= 0 && d4 <= d3) {
            setPoint(a, b, c, 0, 1, 0, target, barycentric);
            return;
        }
        float vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            float v = d1 / (d1 - d3);
            setPoint(a, b, c, 1 - v, v, 0, target, barycentric);
            return;
        }
        Vector3 cp = tmpVector3.subVectors(point, c);
        float d5 = ab.dot(cp), d6 = ac.dot(cp);
        if (d6 >= 0 && d5 <= d6) {
            setPoint(a, b, c, 0, 0, 1, target, barycentric);
            return;
        }
        float vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            float w = d2 / (d2 - d6);
            setPoint(a, b, c, 1 - w, 0, w, target, barycentric);
            return;
        }
        float va = d3 * d6 - d5 * d4;
        if (va <= 0 && d4 - d3 >= 0 && d5 - d6 >= 0) {
            float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            setPoint(a, b, c, 0, 1 - w, w, target, barycentric);
            return;
        }
        float denominator = 1 / (va + vb + vc);
        float v = vb * denominator, w = vc * denominator;
        setPoint(a, b, c, 1 - v - w, v, w, target, barycentric);
    }

    private static void setPoint(Vector3 a, Vector3 b, Vector3 c, float u, float v, float w, Vector3 target, Vector3 barycentric) {
        target.set(a.x * u + b.x * v + c.x * w, a.y * u + b.y * v + c.y * w, a.z * u + b.z * v + c.z * w);
        if (barycentric != null) barycentric.set(u, v, w);
    }

    /**
     * True when the triangles share an edge: two corners of one lie within tolerance of two
     * corners of the other.
     */
    public boolean isLinkedWith(Triangle triangle, float tolerance) {
        int shared = 0;
        for (Vector3 vertex : vertices) {
            for (Vector3 other : triangle.vertices) {
                if (vertex.isAlmostEquals(other, tolerance)) {
                    shared++;
                    break;
                }
            }
        }
        return shared >= 2;
    }

    public boolean isLinkedWith(Triangle triangle) {
        return isLinkedWith(triangle, Mathf.EPSILON);
    }

    /**
     * True when the triangles cross or touch: an edge of one passes through the other. Coplanar
     * triangles that only overlap inside the plane are not detected.
     */
    public boolean intersects(Triangle triangle) {
        return edgesCross(this, triangle) || edgesCross(triangle, this);
    }

    private static boolean edgesCross(Triangle edges, Triangle target) {
        Vector3 direction = new Vector3();
        for (int i = 0; i < 3; i++) {
            Vector3 start = edges.vertices[i];
            direction.subVectors(edges.vertices[(i + 1) % 3], start);
            float t = Ray.intersectTriangle(start, direction, target.vA, target.vB, target.vC, false);
            if (t >= 0 && t <= 1) return true;
        }
        return false;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @SuppressWarnings("unchecked")
    public <T> T getTag() {
        return (T) tag;
    }

    public Triangle copy(Triangle triangle) {
        tag = triangle.tag;
        return set(triangle.vA, triangle.vB, triangle.vC);
    }

    @Override
    public Triangle clone() {
        return new Triangle().copy(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triangle)) return false;
        Triangle t = (Triangle) o;
        return vA.x == t.vA.x && vA.y == t.vA.y && vA.z == t.vA.z && vB.x == t.vB.x && vB.y == t.vB.y
                && vB.z == t.vB.z && vC.x == t.vC.x && vC.y == t.vC.y && vC.z == t.vC.z;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new float[]{vA.x + 0f, vA.y + 0f, vA.z + 0f, vB.x + 0f, vB.y + 0f, vB.z + 0f,
                vC.x + 0f, vC.y + 0f, vC.z + 0f});
    }

}
