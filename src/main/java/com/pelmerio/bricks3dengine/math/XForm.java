package com.pelmerio.bricks3dengine.math;

/**
 * Static helpers on 2-D affine transforms stored as float[6] {a, b, c, d, e, f}, mapping
 * (x, y) to (a x + c y + e, b x + d y + f), the layout of a canvas transform.
 */
public class XForm {

    /**
     * A new identity transform.
     */
    public static float[] getInstance() {
        return new float[]{1, 0, 0, 1, 0, 0};
    }

    /**
     * Translation times rotation (radians, counter-clockwise) times scale.
     */
    public static float[] makeTransform(float[] xf, float x, float y, float scaleX, float scaleY, float rotation) {
        float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
        xf[0] = c * scaleX;
        xf[1] = s * scaleX;
        xf[2] = -s * scaleY;
        xf[3] = c * scaleY;
        xf[4] = x;
        xf[5] = y;
        return xf;
    }

    /**
     * out = a * b, so b applies first. out may be a or b.
     */
    public static float[] multiply(float[] out, float[] a, float[] b) {
        float a0 = a[0] * b[0] + a[2] * b[1], a1 = a[1] * b[0] + a[3] * b[1];
        float a2 = a[0] * b[2] + a[2] * b[3], a3 = a[1] * b[2] + a[3] * b[3];
        float a4 = a[0] * b[4] + a[2] * b[5] + a[4], a5 = a[1] * b[4] + a[3] * b[5] + a[5];
        out[0] = a0;
        out[1] = a1;
        out[2] = a2;
        out[3] = a3;
        out[4] = a4;
        out[5] = a5;
        return out;
    }

}
