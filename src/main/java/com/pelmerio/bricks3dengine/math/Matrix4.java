package com.pelmerio.bricks3dengine.math;

/**
 * Static helpers on 4x4 matrices stored as column-major float[16], the layout GL takes
 * directly: element (row, col) is at col * 4 + row, and the translation is at 12, 13 and 14.
 * Methods write into their first argument and return it.
 */
public class Matrix4 {

    private static final Vector3 tmpVector = new Vector3();
    private static final float[] tmpMatrix = new float[16];

    /**
     * A new identity matrix.
     */
    public static float[] getInstance() {
        return identity(new float[16]);
    }

    public static float[] identity(float[] m) {
        return set(m, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }

    /**
     * Sets the elements given row by row.
     */
    public static float[] set(float[] m, float n11, float n12, float n13, float n14, float n21, float n22,
                              float n23, float n24, float n31, float n32, float n33, float n34,
                              float n41, float n42, float n43, float n44) {
        m[0] = n11; m[4] = n12; m[8] = n13; m[12] = n14;
        m[1] = n21; m[5] = n22; m[9] = n23; m[13] = n24;
        m[2] = n31; m[6] = n32; m[10] = n33; m[14] = n34;
        m[3] = n41; m[7] = n42; m[11] = n43; m[15] = n44;
        return m;
    }

    /**
     * m = translation(position) * rotation(quaternion) * scale(scale).
     */
    public static float[] compose(float[] m, Vector3 position, Quaternion quaternion, Vector3 scale) {
        float x = quaternion.x, y = quaternion.y, z = quaternion.z, w = quaternion.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2, yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        float sx = scale.x, sy = scale.y, sz = scale.z;
        return set(m, (1 - (yy + zz)) * sx, (xy - wz) * sy, (xz + wy) * sz, position.x,
                (xy + wz) * sx, (1 - (xx + zz)) * sy, (yz - wx) * sz, position.y,
                (xz - wy) * sx, (yz + wx) * sy, (1 - (xx + yy)) * sz, position.z,
                0, 0, 0, 1);
    }

    /**
     * out = a * b. out may be a or b.
     */
    public static synchronized float[] multiplyMatrices(float[] out, float[] a, float[] b) {
        float[] r = tmpMatrix;
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                r[col * 4 + row] = a[row] * b[col * 4] + a[4 + row] * b[col * 4 + 1]
                        + a[8 + row] * b[col * 4 + 2] + a[12 + row] * b[col * 4 + 3];
            }
        }
        System.arraycopy(r, 0, out, 0, 16);
        return out;
    }

    public static float[] makeScale(float[] m, float x, float y, float z) {
        return set(m, x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
    }

    public static float[] makeRotationX(float[] m, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return set(m, 1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1);
    }

    public static float[] makeRotationY(float[] m, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return set(m, c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1);
    }

    public static float[] makeRotationZ(float[] m, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return set(m, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }

    /**
     * A rotation of angle radians about a unit axis.
     */
    public static float[] makeRotationAxis(float[] m, Vector3 axis, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
        float x = axis.x, y = axis.y, z = axis.z, tx = t * x, ty = t * y;
        return set(m, tx * x + c, tx * y - s * z, tx * z + s * y, 0,
                tx * y + s * z, ty * y + c, ty * z - s * x, 0,
                tx * z - s * y, ty * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1);
    }

    /**
     * The rotation part of source, with its scale divided out and no translation.
     */
    public static float[] extractRotation(float[] out, float[] source) {
        float sx = 1f / (float) Math.sqrt(source[0] * source[0] + source[1] * source[1] + source[2] * source[2]);
        float sy = 1f / (float) Math.sqrt(source[4] * source[4] + source[5] * source[5] + source[6] * source[6]);
        float sz = 1f / (float) Math.sqrt(source[8] * source[8] + source[9] * source[9] + source[10] * source[10]);
        return set(out, source[0] * sx, source[4] * sy, source[8] * sz, 0,
                source[1] * sx, source[5] * sy, source[9] * sz, 0,
                source[2] * sx, source[6] * sy, source[10] * sz, 0,
                0, 0, 0, 1);
    }

    /**
     * out = source⁻¹. A singular source gives the zero matrix.
     */
    public static synchronized float[] inverse(float[] out, float[] source) {
        if (!android.opengl.Matrix.invertM(tmpMatrix, 0, source, 0)) java.util.Arrays.fill(tmpMatrix, 0);
        System.arraycopy(tmpMatrix, 0, out, 0, 16);
        return out;
    }

    /**
     * The largest scale factor along the three axes.
     */
    public static float getMaxScale(float[] m) {
        float x = m[0] * m[0] + m[1] * m[1] + m[2] * m[2];
        float y = m[4] * m[4] + m[5] * m[5] + m[6] * m[6];
        float z = m[8] * m[8] + m[9] * m[9] + m[10] * m[10];
        return (float) Math.sqrt(Math.max(x, Math.max(y, z)));
    }

    /**
     * Transforms the xyz triples of array[offset .. offset + length) in place.
     */
    public static synchronized void applyToVector3Array(float[] m, float[] array, int offset, int length) {
        Vector3 v = tmpVector;
        for (int i = offset; i < offset + length; i += 3) {
            v.fromArray(array, i).applyMatrix4(m).toArray(array, i);
        }
    }

}
