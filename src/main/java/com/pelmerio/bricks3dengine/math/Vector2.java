package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * Mutable 2-D vector; operations act in place and return this.
 */
public class Vector2 extends Vector<Vector2> {

    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 set(float scalar) {
        return set(scalar, scalar);
    }

    public Vector2 setZero() {
        return set(0, 0);
    }

    @Override
    public Vector2 copy(Vector2 v) {
        return set(v.x, v.y);
    }

    @Override
    public Vector2 clone() {
        return new Vector2(x, y);
    }

    public Vector2 add(Vector2 v) {
        return set(x + v.x, y + v.y);
    }

    @Override
    public Vector2 sub(Vector2 v) {
        return set(x - v.x, y - v.y);
    }

    public Vector2 multiply(float scalar) {
        return set(x * scalar, y * scalar);
    }

    /**
     * Adds v scaled by s: this += v * s.
     */
    public Vector2 multiplyAdd(float s, Vector2 v) {
        return set(x + v.x * s, y + v.y * s);
    }

    /**
     * Applies a 2-D affine transform (see XForm).
     */
    public Vector2 applyXForm(float[] xf) {
        return set(xf[0] * x + xf[2] * y + xf[4], xf[1] * x + xf[3] * y + xf[5]);
    }

    public float dot(Vector2 v) {
        return x * v.x + y * v.y;
    }

    @Override
    public float lengthSq() {
        return x * x + y * y;
    }

    @Override
    public Vector2 normalize() {
        float length = length();
        return length > 0 ? multiply(1f / length) : this;
    }

    @Override
    public float distanceToSq(Vector2 v) {
        float dx = x - v.x, dy = y - v.y;
        return dx * dx + dy * dy;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * The z component of the 3-D cross product of (x1, y1) and (x2, y2): positive when the
     * second turns counter-clockwise from the first.
     */
    public static float cross(float x1, float y1, float x2, float y2) {
        return x1 * y2 - y1 * x2;
    }

    /**
     * Unsigned angle in radians between the two directions.
     */
    public float angleTo(Vector2 v) {
        float denominator = (float) Math.sqrt(lengthSq() * v.lengthSq());
        if (denominator == 0) return Mathf.PI2;
        return (float) Math.acos(Mathf.clamp(dot(v) / denominator, -1, 1));
    }

    @Override
    public boolean isAlmostEquals(Vector2 v, float tolerance) {
        return Mathf.isAlmostEquals(x, v.x, tolerance) && Mathf.isAlmostEquals(y, v.y, tolerance);
    }

    public Vector2 fromArray(float[] array, int offset) {
        return set(array[offset], array[offset + 1]);
    }

    /**
     * Reads the first two components of item index.
     */
    public Vector2 fromArrayBuffer(FloatArrayBuffer buffer, int index) {
        return fromArray(buffer.array(), index * buffer.getItemSize());
    }

    @Override
    public Vector3 asVector3() {
        return new Vector3(x, y, 0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

}
