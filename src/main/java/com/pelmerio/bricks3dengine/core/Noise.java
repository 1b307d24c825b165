/*
 * Computes 2D Perlin noise: perlinNoise hashes the four corners of the integer cell through the
 * doubled table p, takes each corner's gradient dot product via grad, and blends the four results
 * with lerp, weighted by fade curves of the position inside the cell.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * Two-dimensional Perlin gradient noise.
 */
public class Noise {
    /**
     * Ken Perlin's reference permutation, repeated so that lookups of p[i] + 1 never wrap.
     */
    private static final int[] p = new int[512];

    static {
        final int[] permutation = {151, 160, 137, 91, 90, 15, 131, 13, 201, 95, 96, 53, 194, 233, 7,
                225, 140, 36, 103, 30, 69, 142, 8, 99, 37, 240, 21, 10, 23, 190, 6, 148, 247, 120, 234,
                75, 0, 26, 197, 62, 94, 252, 219, 203, 117, 35, 11, 32, 57, 177, 33, 88, 237, 149, 56,
                87, 174, 20, 125, 136, 171, 168, 68, 175, 74, 165, 71, 134, 139, 48, 27, 166, 77, 146,
                158, 231, 83, 111, 229, 122, 60, 211, 133, 230, 220, 105, 92, 41, 55, 46, 245, 40, 244,
                102, 143, 54, 65, 25, 63, 161, 1, 216, 80, 73, 209, 76, 132, 187, 208, 89, 18, 169, 200,
                196, 135, 130, 116, 188, 159, 86, 164, 100, 109, 198, 173, 186, 3, 64, 52, 217, 226,
                250, 124, 123, 5, 202, 38, 147, 118, 126, 255, 82, 85, 212, 207, 206, 59, 227, 47, 16,
                58, 17, 182, 189, 28, 42, 223, 183, 170, 213, 119, 248, 152, 2, 44, 154, 163, 70, 221,
                153, 101, 155, 167, 43, 172, 9, 129, 22, 39, 253, 19, 98, 108, 110, 79, 113, 224, 232,
                178, 185, 112, 104, 218, 246, 97, 228, 251, 34, 242, 193, 238, 210, 144, 12, 191, 179,
                162, 241, 81, 51, 145, 235, 249, 14, 239, 107, 49, 192, 214, 31, 181, 199, 106, 157,
                184, 84, 204, 176, 115, 121, 50, 45, 127, 4, 150, 254, 138, 236, 205, 93, 222, 114, 67,
                29, 24, 72, 243, 141, 128, 195, 78, 66, 215, 61, 156, 180};
        for (int i = 0; i < 256; i++) {
            p[i] = p[i + 256] = permutation[i];
        }
    }

    /**
     * Noise at (x, y), roughly in -1..1. It is 0 at every integer point and repeats every 256
     * units.
     */
    public static float perlinNoise(float x, float y) {
        // Masking with 255 keeps cell indexes inside the table and gives the 256-unit repeat;
        // floor keeps negative inputs in the correct cell, e.g. -0.5 floors to -1, giving xi 255.
        int xi = (int) Math.floor(x) & 255;
        int yi = (int) Math.floor(y) & 255;
        // For example, 3.25 gives xi 3 and x 0.25.
        x -= (float) Math.floor(x);
        y -= (float) Math.floor(y);
        // fade is 6t^5 - 15t^4 + 10t^3, so cells join smoothly at their edges; fade(0.5) is 0.5.
        float u = fade(x);
        float v = fade(y);
        // Adding 1 to a or b picks the upper corner; a + 1 is at most 511, inside the doubled
        // table.
        int a = p[xi] + yi;
        int b = p[xi + 1] + yi;
        // Blends the two bottom corners along x, then the two top corners, then both results along
        // y.
        return lerp(v, lerp(u, grad(p[a], x, y), grad(p[b], x - 1, y)),
                lerp(u, grad(p[a + 1], x, y - 1), grad(p[b + 1], x - 1, y - 1)));
    }

    private static float fade(float t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    /**
     * Dot product of (x, y) with one of eight gradient directions picked by the hash.
     */
    private static float grad(int hash, float x, float y) {
        switch (hash & 7) {
            case 0: return x + y;
            case 1: return -x + y;
            case 2: return x - y;
            case 3: return -x - y;
            case 4: return x;
            case 5: return -x;
            case 6: return y;
            default: return -y;
        }
    }
}
