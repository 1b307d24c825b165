package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;

/**
 * Mutable rotation quaternion. Products follow the usual order: a.multiply(b) gives a * b, which
 * applies b first and then a. Euler angles use the order Y, X, Z (yaw, pitch, roll), so the X
 * angle reads as the pitch of a camera or a limb.
 */
public class Quaternion {

    /**
     * Shared read-only identity rotation.
     */
    public static final Quaternion identity = new Quaternion();
    private static final Vector3 tmpVector1 = new Vector3();
    private static final Vector3 tmpVector2 = new Vector3();
    private static final Vector3 tmpVector3 = new Vector3();

    public float x;
    public float y;
    public float z;
    public float w = 1;

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quaternion identity() {
        return set(0, 0, 0, 1);
    }

    public Quaternion copy(Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    @Override
    public Quaternion clone() {
        return new Quaternion().copy(this);
    }

    /**
     * @param axis  A unit axis.
     * @param angle The angle in radians.
     */
    public Quaternion setFromAxisAngle(Vector3 axis, float angle) {
        float s = (float) Math.sin(angle * 0.5f);
        return set(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(angle * 0.5f));
    }

    /**
     * Sets this to a rotation of angle radians about the X axis, replacing the current rotation.
     */
    public Quaternion rotateX(float angle) {
        return set((float) Math.sin(angle * 0.5f), 0, 0, (float) Math.cos(angle * 0.5f));
    }

    /**
     * Sets this to a rotation of angle radians about the Y axis, replacing the current rotation.
     */
    public Quaternion rotateY(float angle) {
        return set(0, (float) Math.sin(angle * 0.5f), 0, (float) Math.cos(angle * 0.5f));
    }

    /**
     * Sets this to a rotation of angle radians about the Z axis, replacing the current rotation.
     */
    public Quaternion rotateZ(float angle) {
        return set(0, 0, (float) Math.sin(angle * 0.5f), (float) Math.cos(angle * 0.5f));
    }

    public Quaternion setFromEulerAngles(float x, float y, float z) {
        float c1 = (float) Math.cos(x / 2), c2 = (float) Math.cos(y / 2), c3 = (float) Math.cos(z / 2);
        float s1 = (float) Math.sin(x / 2), s2 = (float) Math.sin(y / 2), s3 = (float) Math.sin(z / 2);
        return set(s1 * c2 * c3 + c1 * s2 * s3, c1 * s2 * c3 - s1 * c2 * s3,
                c1 * c2 * s3 - s1 * s2 * c3, c1 * c2 * c3 + s1 * s2 * s3);
    }

    public Quaternion setFromEulerAngles(Vector3 angles) {
        return setFromEulerAngles(angles.x, angles.y, angles.z);
    }

    /**
     * The Euler angles (radians) that setFromEulerAngles would turn back into this rotation.
     */
    public Vector3 toEulerAngles(Vector3 target) {
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2, yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        // Rotation matrix entries m[row][col] needed by the Y-X-Z decomposition.
        float m11 = 1 - (yy + zz), m13 = xz + wy, m21 = xy + wz, m22 = 1 - (xx + zz);
        float m23 = yz - wx, m31 = xz - wy, m33 = 1 - (xx + yy);
        target.x = (float) Math.asin(-Mathf.clamp(m23, -1, 1));
        if (Math.abs(m23) < 0.9999999f) {
            target.y = (float) Math.atan2(m13, m33);
            target.z = (float) Math.atan2(m21, m22);
        } else {
            // Looking straight up or down: yaw and roll share one axis, so roll is set to 0.
            target.y = (float) Math.atan2(-m31, m11);
            target.z = 0;
        }
        return target;
    }

    public Vector3 toEulerAngles() {
        return toEulerAngles(new Vector3());
    }

    /**
     * @param index 0, 1 or 2 for the X, Y or Z Euler angle.
     */
    public float getEulerAngleAt(int index) {
        synchronized (Quaternion.class) {
            return toEulerAngles(tmpVector1).getValueAt(index);
        }
    }

    /**
     * The twist of this rotation about a unit axis, in radians within [-PI, PI).
     */
    public float getAngle(Vector3 axis) {
        float projection = x * axis.x + y * axis.y + z * axis.z;
        return Mathf.normalizeAngle(2f * (float) Math.atan2(projection, w));
    }

    /**
     * A rotation that turns +Z to direction, keeping +Y as close to up as possible.
     */
    public Quaternion lookAt(Vector3 direction, Vector3 up) {
        synchronized (Quaternion.class) {
            Vector3 zAxis = tmpVector1.copy(direction).normalize();
            if (zAxis.isZero()) return identity();
            Vector3 xAxis = tmpVector2.copy(up).cross(zAxis);
            if (xAxis.lengthSq() < Mathf.EPSILON) {
                // Up is parallel to the direction: any perpendicular will do.
                xAxis.set(Math.abs(zAxis.z) < 0.9f ? 0 : 1, 0, Math.abs(zAxis.z) < 0.9f ? 1 : 0).cross(zAxis);
            }
            xAxis.normalize();
            Vector3 yAxis = tmpVector3.copy(zAxis).cross(xAxis);
            return setFromRotationMatrix(xAxis.x, yAxis.x, zAxis.x, xAxis.y, yAxis.y, zAxis.y, xAxis.z, yAxis.z, zAxis.z);
        }
    }

    public Quaternion lookAt(Vector3 direction) {
        return lookAt(direction, Vector3.up);
    }

    /**
     * From the rotation of an unscaled column-major matrix (Matrix4.extractRotation gives one).
     */
    public Quaternion setFromRotationMatrix(float[] m) {
        return setFromRotationMatrix(m[0], m[4], m[8], m[1], m[5], m[9], m[2], m[6], m[10]);
    }

    /**
     * From a pure rotation matrix given row by row.
     */
    private Quaternion setFromRotationMatrix(float m11, float m12, float m13, float m21, float m22,
                                             float m23, float m31, float m32, float m33) {
        float trace = m11 + m22 + m33, s;
        if (trace > 0) {
            s = 0.5f / (float) Math.sqrt(trace + 1);
            return set((m32 - m23) * s, (m13 - m31) * s, (m21 - m12) * s, 0.25f / s);
        } else if (m11 > m22 && m11 > m33) {
            s = 2 * (float) Math.sqrt(1 + m11 - m22 - m33);
            return set(0.25f * s, (m12 + m21) / s, (m13 + m31) / s, (m32 - m23) / s);
        } else if (m22 > m33) {
            s = 2 * (float) Math.sqrt(1 + m22 - m11 - m33);
            return set((m12 + m21) / s, 0.25f * s, (m23 + m32) / s, (m13 - m31) / s);
        }
        s = 2 * (float) Math.sqrt(1 + m33 - m11 - m22);
        return set((m13 + m31) / s, (m23 + m32) / s, 0.25f * s, (m21 - m12) / s);
    }

    /**
     * The shortest rotation that turns unit vector from to unit vector to.
     */
    public Quaternion setFromUnitVectors(Vector3 from, Vector3 to) {
        float r = from.dot(to) + 1;
        if (r < Mathf.EPSILON) {
            // Opposite vectors: half a turn about any perpendicular axis.
            if (Math.abs(from.x) > Math.abs(from.z)) set(-from.y, from.x, 0, 0);
            else set(0, -from.z, from.y, 0);
        } else {
            set(from.y * to.z - from.z * to.y, from.z * to.x - from.x * to.z, from.x * to.y - from.y * to.x, r);
        }
        return normalize();
    }

    /**
     * this = this * q.
     */
    public Quaternion multiply(Quaternion q) {
        return multiplyQuaternions(this, q);
    }

    /**
     * target = this * q; this is left unchanged.
     */
    public Quaternion multiply(Quaternion q, Quaternion target) {
        return target.multiplyQuaternions(this, q);
    }

    /**
     * this = q * this.
     */
    public Quaternion premultiply(Quaternion q) {
        return multiplyQuaternions(q, this);
    }

    public Quaternion multiplyQuaternions(Quaternion a, Quaternion b) {
        float ax = a.x, ay = a.y, az = a.z, aw = a.w, bx = b.x, by = b.y, bz = b.z, bw = b.w;
        return set(ax * bw + aw * bx + ay * bz - az * by, ay * bw + aw * by + az * bx - ax * bz,
                az * bw + aw * bz + ax * by - ay * bx, aw * bw - ax * bx - ay * by - az * bz);
    }

    public Quaternion conjugate() {
        return set(-x, -y, -z, w);
    }

    public Quaternion inverse() {
        float lengthSq = x * x + y * y + z * z + w * w;
        conjugate();
        return lengthSq > 0 && lengthSq != 1 ? set(x / lengthSq, y / lengthSq, z / lengthSq, w / lengthSq) : this;
    }

    public Quaternion normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return length == 0 ? identity() : set(x / length, y / length, z / length, w / length);
    }

    /**
     * Spherical interpolation toward q by t in [0, 1], along the shorter arc.
     */
    public Quaternion slerp(Quaternion q, float t) {
        if (t <= 0) return this;
        if (t >= 1) return copy(q);
        float cosHalfTheta = w * q.w + x * q.x + y * q.y + z * q.z;
        float sign = cosHalfTheta < 0 ? -1 : 1;
        cosHalfTheta *= sign;
        if (cosHalfTheta >= 1f - Mathf.EPSILON) {
            // Nearly equal: a normalized linear blend is accurate and avoids dividing by ~0.
            return set(x + (sign * q.x - x) * t, y + (sign * q.y - y) * t, z + (sign * q.z - z) * t,
                    w + (sign * q.w - w) * t).normalize();
        }
        float halfTheta = (float) Math.acos(cosHalfTheta);
        float sinHalfTheta = (float) Math.sin(halfTheta);
        float ratioA = (float) Math.sin((1 - t) * halfTheta) / sinHalfTheta;
        float ratioB = sign * (float) Math.sin(t * halfTheta) / sinHalfTheta;
        return set(x * ratioA + q.x * ratioB, y * ratioA + q.y * ratioB, z * ratioA + q.z * ratioB,
                w * ratioA + q.w * ratioB);
    }

    public Quaternion fromArray(float[] array, int offset) {
        return set(array[offset], array[offset + 1], array[offset + 2], array[offset + 3]);
    }

    public void toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        array[offset + 3] = w;
    }

    /**
     * Reads x, y, z, w from item index, starting offset floats into the item.
     */
    public Quaternion fromArrayBuffer(FloatArrayBuffer buffer, int index, int offset) {
        return fromArray(buffer.array(), index * buffer.getItemSize() + offset);
    }

    public Quaternion fromJSONArray(JSONArray array) {
        return set((float) array.optDouble(0), (float) array.optDouble(1), (float) array.optDouble(2),
                (float) array.optDouble(3));
    }

    public JSONArray toJSONArray() {
        return new JSONArray().put((Object) x).put((Object) y).put((Object) z).put((Object) w);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }

}
