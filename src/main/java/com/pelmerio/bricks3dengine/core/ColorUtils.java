package com.pelmerio.bricks3dengine.core;

import android.graphics.Color;
import android.opengl.GLES20;

import java.util.Random;

/**
 * Helpers for packed ARGB int colors and their float RGB form used by the shaders. Colors written
 * as 0xRRGGBB (alpha byte 0) are treated as opaque wherever alpha matters.
 */
public class ColorUtils {
    private static final Random random = new Random();

    /**
     * RGB of color as three floats in 0..1.
     */
    public static float[] toFloatArray(int color) {
        return toFloatArray(color, new float[3], 0);
    }

    public static float[] toFloatArray(int color, float[] array, int offset) {
        return toFloatArray(color, array, offset, 1f);
    }

    /**
     * Writes the RGB of color, times intensity, into array at offset.
     */
    public static float[] toFloatArray(int color, float[] array, int offset, float intensity) {
        array[offset] = Color.red(color) / 255f * intensity;
        array[offset + 1] = Color.green(color) / 255f * intensity;
        array[offset + 2] = Color.blue(color) / 255f * intensity;
        return array;
    }

    /**
     * Writes the RGB of color as item index of a buffer of three floats per item.
     */
    public static void toFloatArray(int color, FloatArrayBuffer buffer, int index) {
        buffer.set(index, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    /**
     * Opaque color from the RGB floats at offset of array.
     */
    public static int toIntColor(float[] array, int offset) {
        return toIntColor(array[offset], array[offset + 1], array[offset + 2]);
    }

    public static int toIntColor(float red, float green, float blue) {
        return Color.rgb(toByte(red), toByte(green), toByte(blue));
    }

    /**
     * One opaque color for each RGB triple of colors.
     */
    public static int[] toIntArray(float[] colors) {
        int[] result = new int[colors.length / 3];
        for (int i = 0; i < result.length; i++) {
            result[i] = toIntColor(colors, i * 3);
        }
        return result;
    }

    /**
     * A color with an alpha byte of 0 is taken as 0xRRGGBB and made opaque.
     */
    public static int toARGB(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Replaces the alpha of color with alpha in 0..1.
     */
    public static int setAlpha(int color, float alpha) {
        return (color & 0x00FFFFFF) | (toByte(alpha) << 24);
    }

    /**
     * Adds amount times 255 to each RGB channel, so positive amounts lighten and negative ones
     * darken. Alpha is kept.
     */
    public static int setBrightness(int color, float amount) {
        int offset = Math.round(amount * 255);
        return (color & 0xFF000000) | (clamp(Color.red(color) + offset) << 16)
                | (clamp(Color.green(color) + offset) << 8) | clamp(Color.blue(color) + offset);
    }

    /**
     * Multiplies each RGB channel by factor. Alpha is kept.
     */
    public static int multiply(int color, float factor) {
        return (color & 0xFF000000) | (clamp(Math.round(Color.red(color) * factor)) << 16)
                | (clamp(Math.round(Color.green(color) * factor)) << 8) | clamp(Math.round(Color.blue(color) * factor));
    }

    public static int invert(int color) {
        return (color & 0xFF000000) | (~color & 0x00FFFFFF);
    }

    /**
     * HSL lightness in 0..1: the mean of the largest and smallest channel.
     */
    public static float getLightness(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 510f;
    }

    /**
     * Channel-wise linear interpolation of all four channels, t in 0..1.
     */
    public static int interpolate(int a, int b, float t) {
        return Color.argb(Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * The single color that stands for a gradient: its average over 0..1. colors[i] sits at
     * stops[i] (ascending), and the end colors extend to 0 and 1.
     */
    public static int interpolate(int[] colors, float[] stops) {
        float[] sum = new float[4];
        float previousStop = 0;
        int previous = colors[0];
        for (int i = 0; i <= colors.length; i++) {
            float stop = i < colors.length ? stops[i] : 1;
            int color = i < colors.length ? colors[i] : colors[colors.length - 1];
            // The piece between two stops is linear, so its average is the mean of its ends.
            float weight = (stop - previousStop) / 2;
            sum[0] += (Color.alpha(previous) + Color.alpha(color)) * weight;
            sum[1] += (Color.red(previous) + Color.red(color)) * weight;
            sum[2] += (Color.green(previous) + Color.green(color)) * weight;
            sum[3] += (Color.blue(previous) + Color.blue(color)) * weight;
            previous = color;
            previousStop = stop;
        }
        return Color.argb(clamp(Math.round(sum[0])), clamp(Math.round(sum[1])),
                clamp(Math.round(sum[2])), clamp(Math.round(sum[3])));
    }

    /**
     * "RRGGBB" in upper case, without alpha or '#'.
     */
    public static String toHexString(int color) {
        return String.format("%06X", color & 0xFFFFFF);
    }

    /**
     * Whether the RGB of two colors differ by at most 2 per channel, the rounding that a trip
     * through float colors can add. Alpha is ignored.
     */
    public static boolean isAlmostEquals(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) <= 2 && Math.abs(Color.green(a) - Color.green(b)) <= 2
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 2;
    }

    /**
     * Sets a vec3 color uniform.
     */
    public static void glUniformColor(int location, int color) {
        GLES20.glUniform3f(location, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    public static int randomColor() {
        return 0xFF000000 | random.nextInt(0x1000000);
    }

    private static int toByte(float value) {
        return clamp(Math.round(value * 255));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
