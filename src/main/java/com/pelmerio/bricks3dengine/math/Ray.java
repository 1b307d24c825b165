package com.pelmerio.bricks3dengine.math;

/**
 * Static ray tests. A ray starts at origin and runs along direction, which need not be unit
 * length; hits behind the origin do not count.
 */
public class Ray {

    private static final Vector3 edge1 = new Vector3();
    private static final Vector3 edge2 = new Vector3();
    private static final Vector3 normal = new Vector3();
    private static final Vector3 diff = new Vector3();

    /**
     * @return target set to the hit point, or null when the ray is parallel to the plane or
     * points away from it.
     */
    public static Vector3 intersectPlane(Vector3 origin, Vector3 direction, Plane plane, Vector3 target) {
        float denominator = plane.normal.dot(direction);
        if (denominator == 0) return null;
        float t = -(origin.dot(plane.normal) + plane.constant) / denominator;
        return t >= 0 ? target.copy(origin).multiplyAdd(t, direction) : null;
    }

    /**
     * Slab test against an axis-aligned box. A ray starting inside hits where it leaves.
     *
     * @return target set to the hit point, or null.
     */
    public static Vector3 intersectBox(Vector3 origin, Vector3 direction, Box3 box, Vector3 target) {
        float tMin = Float.NEGATIVE_INFINITY, tMax = Float.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            float o = origin.getValueAt(axis), d = direction.getValueAt(axis);
            float min = box.min.getValueAt(axis), max = box.max.getValueAt(axis);
            if (d == 0) {
                if (o < min || o > max) return null;
                continue;
            }
            float t1 = (min - o) / d, t2 = (max - o) / d;
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
        }
        if (tMax < tMin || tMax < 0) return null;
        return target.copy(origin).multiplyAdd(tMin >= 0 ? tMin : tMax, direction);
    }

    /**
     * @param backfaceCulling When true, a triangle seen from behind (counter-clockwise a, b, c
     *                        facing away from the ray) is missed.
     * @return target set to the hit point, or null.
     */
    public static Vector3 intersectTriangle(Vector3 origin, Vector3 direction, Vector3 a, Vector3 b, Vector3 c,
                                            boolean backfaceCulling, Vector3 target) {
        float t = intersectTriangle(origin, direction, a, b, c, backfaceCulling);
        return t >= 0 ? target.copy(origin).multiplyAdd(t, direction) : null;
    }

    /**
     * The hit distance in units of direction, or -1 for a miss.
     */
    static synchronized float intersectTriangle(Vector3 origin, Vector3 direction, Vector3 a, Vector3 b, Vector3 c,
                                                boolean backfaceCulling) {
        edge1.subVectors(b, a);
        edge2.subVectors(c, a);
        normal.crossVectors(edge1, edge2);
        // Solves origin + t·direction = a + u·edge1 + v·edge2 with Cramer's rule, signs
        // arranged so that ddn > 0 means the ray meets the back of the triangle.
        float ddn = direction.dot(normal);
        float sign;
        if (ddn > 0) {
            if (backfaceCulling) return -1;
            sign = 1;
        } else if (ddn < 0) {
            sign = -1;
            ddn = -ddn;
        } else {
            return -1;
        }
        diff.subVectors(origin, a);
        float ddqxe2 = sign * direction.dot(edge2.crossVectors(diff, edge2));
        if (ddqxe2 < 0) return -1;
        float dde1xq = sign * direction.dot(edge1.cross(diff));
        if (dde1xq < 0 || ddqxe2 + dde1xq > ddn) return -1;
        float qdn = -sign * diff.dot(normal);
        return qdn < 0 ? -1 : qdn / ddn;
    }

}
