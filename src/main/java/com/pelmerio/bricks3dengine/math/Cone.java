package com.pelmerio.bricks3dengine.math;

/**
 * A solid cone from origin along a unit direction, reaching distance, with an opening angle
 * given in degrees from one side to the other; a field of vision.
 */
public class Cone {

    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, 1);
    private float distance = 1;
    private float cosHalfAngle = (float) Math.cos(Math.PI / 4);
    private float tanHalfAngle = 1;

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * @param angle The full opening angle in degrees.
     */
    public void setAngle(float angle) {
        float halfAngle = Mathf.toRadians(angle) * 0.5f;
        cosHalfAngle = (float) Math.cos(halfAngle);
        tanHalfAngle = (float) Math.tan(halfAngle);
    }

    public boolean contains(Vector3 point) {
        float dx = point.x - origin.x, dy = point.y - origin.y, dz = point.z - origin.z;
        float along = dx * direction.x + dy * direction.y + dz * direction.z;
        if (along < 0 || along > distance) return false;
        float lengthSq = dx * dx + dy * dy + dz * dz;
        return along * along >= cosHalfAngle * cosHalfAngle * lengthSq;
    }

    /**
     * The box around the apex and the cap disc at the far end.
     */
    public Box3 getAABB(Box3 target) {
        target.makeEmpty().expand(origin);
        float radius = distance * tanHalfAngle;
        Vector3 center = direction.clone().multiply(distance).add(origin);
        // A disc of radius r with unit normal n reaches r·sqrt(1 - n²) along each axis.
        float ex = radius * (float) Math.sqrt(Math.max(0, 1 - direction.x * direction.x));
        float ey = radius * (float) Math.sqrt(Math.max(0, 1 - direction.y * direction.y));
        float ez = radius * (float) Math.sqrt(Math.max(0, 1 - direction.z * direction.z));
        target.expand(center.x - ex, center.y - ey, center.z - ez);
        return target.expand(center.x + ex, center.y + ey, center.z + ez);
    }

}
