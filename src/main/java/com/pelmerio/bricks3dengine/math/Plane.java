package com.pelmerio.bricks3dengine.math;

/**
 * The plane of points p with normal · p + constant = 0. Points on the normal's side have a
 * positive distance.
 */
public class Plane {

    public final Vector3 normal = new Vector3(0, 1, 0);
    public float constant;

    public Plane() {
    }

    public Plane(Vector3 normal, Vector3 point) {
        setFromNormalAndCoplanarPoint(normal, point);
    }

    /**
     * A plane containing axis: its normal is +Z turned by angle radians about the unit axis,
     * which for axis up gives a vertical plane at that heading.
     */
    public Plane(Vector3 axis, float angle, Vector3 point) {
        Vector3 normal = Vector3.forward.clone().applyQuaternion(new Quaternion().setFromAxisAngle(axis, angle));
        setFromNormalAndCoplanarPoint(normal, point);
    }

    public Plane set(float x, float y, float z, float constant) {
        normal.set(x, y, z);
        this.constant = constant;
        return this;
    }

    public Plane setFromNormalAndCoplanarPoint(Vector3 normal, Vector3 point) {
        this.normal.copy(normal);
        constant = -point.dot(normal);
        return this;
    }

    /**
     * Normalizes the normal and scales the constant with it, so distances come out in units.
     */
    public Plane normalize() {
        float inverseLength = 1f / normal.length();
        normal.multiply(inverseLength);
        constant *= inverseLength;
        return this;
    }

    public float distanceToPoint(Vector3 point) {
        return normal.dot(point) + constant;
    }

    /**
     * Turns the plane to face the other way; the same points lie on it.
     */
    public Plane flip() {
        normal.negate();
        constant = -constant;
        return this;
    }

    /**
     * Writes normal x, y, z and the constant, the vec4 layout of a clipping plane uniform.
     */
    public void toArray(float[] array, int offset) {
        normal.toArray(array, offset);
        array[offset + 3] = constant;
    }

    @Override
    public Plane clone() {
        return new Plane().set(normal.x, normal.y, normal.z, constant);
    }

}
