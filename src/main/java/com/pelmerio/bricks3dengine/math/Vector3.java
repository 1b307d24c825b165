package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;

/**
 * Mutable 3-D vector. Operations act in place and return this; the forms that take a target
 * write the result there instead and return the target, leaving this vector unchanged.
 * Axes: +X right, +Y up, +Z forward.
 */
public class Vector3 extends Vector<Vector3> {

    // Shared read-only directions. Callers copy or clone them before changing anything.
    public static final Vector3 zero = new Vector3(0, 0, 0);
    public static final Vector3 one = new Vector3(1, 1, 1);
    public static final Vector3 up = new Vector3(0, 1, 0);
    public static final Vector3 down = new Vector3(0, -1, 0);
    public static final Vector3 left = new Vector3(-1, 0, 0);
    public static final Vector3 right = new Vector3(1, 0, 0);
    public static final Vector3 forward = new Vector3(0, 0, 1);
    public static final Vector3 back = new Vector3(0, 0, -1);

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float scalar) {
        this(scalar, scalar, scalar);
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(float scalar) {
        return set(scalar, scalar, scalar);
    }

    public Vector3 setZero() {
        return set(0, 0, 0);
    }

    public Vector3 setValueAt(int index, float value) {
        if (index == 0) x = value;
        else if (index == 1) y = value;
        else z = value;
        return this;
    }

    public float getValueAt(int index) {
        return index == 0 ? x : index == 1 ? y : z;
    }

    @Override
    public Vector3 copy(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    @Override
    public Vector3 clone() {
        return new Vector3(x, y, z);
    }

    public Vector3 add(Vector3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 add(float scalar) {
        return set(x + scalar, y + scalar, z + scalar);
    }

    public Vector3 add(float x, float y, float z) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public Vector3 add(Vector3 v, Vector3 target) {
        return target.set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 addVectors(Vector3 a, Vector3 b) {
        return set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    @Override
    public Vector3 sub(Vector3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 sub(Vector3 v, Vector3 target) {
        return target.set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 subVectors(Vector3 a, Vector3 b) {
        return set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public Vector3 multiply(float scalar) {
        return set(x * scalar, y * scalar, z * scalar);
    }

    public Vector3 multiply(Vector3 v) {
        return set(x * v.x, y * v.y, z * v.z);
    }

    public Vector3 multiply(float scalar, Vector3 target) {
        return target.set(x * scalar, y * scalar, z * scalar);
    }

    public Vector3 divide(float scalar) {
        return multiply(1f / scalar);
    }

    public Vector3 divide(Vector3 v) {
        return set(x / v.x, y / v.y, z / v.z);
    }

    /**
     * Adds v scaled by s: this += v * s.
     */
    public Vector3 multiplyAdd(float s, Vector3 v) {
        return set(x + v.x * s, y + v.y * s, z + v.z * s);
    }

    public Vector3 negate() {
        return set(-x, -y, -z);
    }

    public Vector3 negate(Vector3 target) {
        return target.set(-x, -y, -z);
    }

    public Vector3 abs() {
        return set(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    /**
     * Rounds each component to the nearest integer, ties up.
     */
    public Vector3 round() {
        return set(Math.round(x), Math.round(y), Math.round(z));
    }

    /**
     * Rounds each component to a number of decimal places.
     */
    public Vector3 round(int decimals) {
        return set(Mathf.round(x, decimals), Mathf.round(y, decimals), Mathf.round(z, decimals));
    }

    /**
     * Rounds each component to the nearest multiple of n.
     */
    public Vector3 roundTo(float n) {
        return set(Mathf.roundTo(x, n), Mathf.roundTo(y, n), Mathf.roundTo(z, n));
    }

    /**
     * Clamps each component between the matching components of min and max.
     */
    public Vector3 clamp(Vector3 min, Vector3 max) {
        return set(Math.max(min.x, Math.min(max.x, x)), Math.max(min.y, Math.min(max.y, y)),
                Math.max(min.z, Math.min(max.z, z)));
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3 cross(Vector3 v) {
        return crossVectors(this, v);
    }

    public Vector3 cross(Vector3 v, Vector3 target) {
        return target.crossVectors(this, v);
    }

    public Vector3 crossVectors(Vector3 a, Vector3 b) {
        float ax = a.x, ay = a.y, az = a.z, bx = b.x, by = b.y, bz = b.z;
        return set(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }

    /**
     * Writes two unit vectors perpendicular to this unit vector and to each other, completing
     * an orthonormal basis.
     */
    public void findOrthogonal(Vector3 t1, Vector3 t2) {
        if (Math.abs(z) > 0.7071f) {
            // Mostly along z: the first tangent lies in the y-z plane.
            float a = y * y + z * z, k = 1f / (float) Math.sqrt(a);
            t1.set(0, -z * k, y * k);
            t2.set(a * k, -x * t1.z, x * t1.y);
        } else {
            float a = x * x + y * y, k = 1f / (float) Math.sqrt(a);
            t1.set(-y * k, x * k, 0);
            t2.set(-z * t1.y, z * t1.x, a * k);
        }
    }

    @Override
    public float lengthSq() {
        return x * x + y * y + z * z;
    }

    @Override
    public Vector3 normalize() {
        float length = length();
        // A zero vector stays zero rather than turning into NaN.
        return length > 0 ? multiply(1f / length) : this;
    }

    public Vector3 setLength(float length) {
        return normalize().multiply(length);
    }

    @Override
    public float distanceToSq(Vector3 v) {
        return distanceSq(x, y, z, v.x, v.y, v.z);
    }

    public static float distanceSq(float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x1 - x2, dy = y1 - y2, dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Angle in radians between the two directions, in [0, PI].
     */
    public float angleTo(Vector3 v) {
        float denominator = (float) Math.sqrt(lengthSq() * v.lengthSq());
        if (denominator == 0) return Mathf.PI2;
        return (float) Math.acos(Mathf.clamp(dot(v) / denominator, -1, 1));
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    public boolean isAlmostZero() {
        return Mathf.isAlmostZero(x) && Mathf.isAlmostZero(y) && Mathf.isAlmostZero(z);
    }

    @Override
    public boolean isAlmostEquals(Vector3 v, float tolerance) {
        return Mathf.isAlmostEquals(x, v.x, tolerance) && Mathf.isAlmostEquals(y, v.y, tolerance)
                && Mathf.isAlmostEquals(z, v.z, tolerance);
    }

    public Vector3 lerp(Vector3 v, float t) {
        return set(x + (v.x - x) * t, y + (v.y - y) * t, z + (v.z - z) * t);
    }

    /**
     * target = this moved toward v by t; this is left unchanged.
     */
    public Vector3 lerp(Vector3 v, float t, Vector3 target) {
        return target.copy(this).lerp(v, t);
    }

    /**
     * Rotates this vector by the quaternion: q * v * q⁻¹.
     */
    public Vector3 applyQuaternion(Quaternion q) {
        float qx = q.x, qy = q.y, qz = q.z, qw = q.w;
        float ix = qw * x + qy * z - qz * y;
        float iy = qw * y + qz * x - qx * z;
        float iz = qw * z + qx * y - qy * x;
        float iw = -qx * x - qy * y - qz * z;
        return set(ix * qw + iw * -qx + iy * -qz - iz * -qy,
                iy * qw + iw * -qy + iz * -qx - ix * -qz,
                iz * qw + iw * -qz + ix * -qy - iy * -qx);
    }

    /**
     * Local to world: rotates by quaternion, then moves by position.
     */
    public Vector3 transform(Vector3 position, Quaternion quaternion) {
        return applyQuaternion(quaternion).add(position);
    }

    public Vector3 transform(Vector3 position, Quaternion quaternion, Vector3 target) {
        // target may be position itself (ParticleUtils.randomVector3OnDisc's callers pass one
        // vector as centre and result), so position is read before target is written.
        float x = position.x, y = position.y, z = position.z;
        return target.copy(this).applyQuaternion(quaternion).add(x, y, z);
    }

    /**
     * Multiplies by a column-major 4x4 matrix, with the perspective divide.
     */
    public Vector3 applyMatrix4(float[] m) {
        float x = this.x, y = this.y, z = this.z;
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        w = w != 0 ? 1f / w : 1f;
        return set((m[0] * x + m[4] * y + m[8] * z + m[12]) * w,
                (m[1] * x + m[5] * y + m[9] * z + m[13]) * w,
                (m[2] * x + m[6] * y + m[10] * z + m[14]) * w);
    }

    /**
     * Multiplies by a column-major 3x3 matrix.
     */
    public Vector3 applyMatrix3(float[] m) {
        float x = this.x, y = this.y, z = this.z;
        return set(m[0] * x + m[3] * y + m[6] * z, m[1] * x + m[4] * y + m[7] * z,
                m[2] * x + m[5] * y + m[8] * z);
    }

    public Vector3 setFromMatrixPosition(float[] m) {
        return set(m[12], m[13], m[14]);
    }

    public Vector3 setFromMatrixColumn(float[] m, int index) {
        return fromArray(m, index * 4);
    }

    public Vector3 setFromSpherical(Spherical s) {
        float sinPhiRadius = (float) Math.sin(s.phi) * s.radius;
        return set(sinPhiRadius * (float) Math.sin(s.theta), (float) Math.cos(s.phi) * s.radius,
                sinPhiRadius * (float) Math.cos(s.theta));
    }

    public Vector3 fromArray(float[] array, int offset) {
        return set(array[offset], array[offset + 1], array[offset + 2]);
    }

    public void toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
    }

    /**
     * Reads the first three components of item index.
     */
    public Vector3 fromArrayBuffer(FloatArrayBuffer buffer, int index) {
        return fromArrayBuffer(buffer, index, 0);
    }

    /**
     * Reads three components of item index, starting offset floats into the item.
     */
    public Vector3 fromArrayBuffer(FloatArrayBuffer buffer, int index, int offset) {
        return fromArray(buffer.array(), index * buffer.getItemSize() + offset);
    }

    public Vector3 fromJSONArray(JSONArray array) {
        return set((float) array.optDouble(0), (float) array.optDouble(1), (float) array.optDouble(2));
    }

    public JSONArray toJSONArray() {
        return new JSONArray().put((Object) x).put((Object) y).put((Object) z);
    }

    /**
     * A key equal for positions that agree to four decimals, used to merge coincident vertices.
     */
    public String hashValue() {
        return Math.round(x * 1e4f) + "_" + Math.round(y * 1e4f) + "_" + Math.round(z * 1e4f);
    }

    @Override
    public Vector3 asVector3() {
        return this;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

}
