package com.pelmerio.bricks3dengine.math;

/**
 * A sphere given by center and radius.
 */
public class Sphere {

    public final Vector3 center = new Vector3();
    public float radius;

    /**
     * Centers the sphere on the box around the points, with the radius reaching the farthest.
     */
    public Sphere setFromPoints(Vector3... points) {
        Box3.getCenter(points, center);
        float maxDistanceSq = 0;
        for (Vector3 point : points) maxDistanceSq = Math.max(maxDistanceSq, center.distanceToSq(point));
        radius = (float) Math.sqrt(maxDistanceSq);
        return this;
    }

    public boolean intersects(Sphere sphere) {
        return intersects(radius, sphere.radius, center, sphere.center);
    }

    /**
     * True when two spheres overlap or touch.
     */
    public static boolean intersects(float radiusA, float radiusB, Vector3 centerA, Vector3 centerB) {
        float radiusSum = radiusA + radiusB;
        return centerA.distanceToSq(centerB) <= radiusSum * radiusSum;
    }

}
