package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.Easing;

import java.util.Random;

/**
 * Random terrain height maps by midpoint displacement (diamond-square), smoothed, then shaped by
 * an easing curve and an optional Bézier curve.
 * <p>
 * Raw heights are in generator units, where a sixteenth of roughness is the displacement per cell
 * of step; heightMod turns them into world units. The lowest point becomes 0, heights are clamped
 * to maxHeight, and the curves map the height fraction h / maxHeight.
 */
public class MapGenerator {
    private final Random random = new Random();
    private float roughness = 17;
    private float smoothness = 2;
    private float heightMod = 1;
    private float maxHeight = 12000;
    private Easing easing;
    private CubicBezierInterpolator interpolator;

    /**
     * A new height map of size by size points.
     *
     * @param size 2^n + 1 points per side, e.g. 129.
     * @return Heights in 0..maxHeight, indexed [x][z].
     */
    public float[][] generateHeightMap(int size) {
        float[][] map = new float[size][size];
        for (int step = size - 1; step > 1; step /= 2) {
            int half = step / 2;
            // A sixteenth of the step keeps the default roughness near half of the maximum height.
            float amplitude = roughness * step / 16f;
            // Diamond step: the centre of each square from its four corners.
            for (int x = half; x < size; x += step) {
                for (int z = half; z < size; z += step) {
                    map[x][z] = (map[x - half][z - half] + map[x + half][z - half] + map[x - half][z + half]
                            + map[x + half][z + half]) / 4 + displacement(amplitude);
                }
            }
            // Square step: the edge midpoints from the points around them inside the map.
            for (int x = 0; x < size; x += half) {
                for (int z = (x / half) % 2 == 0 ? half : 0; z < size; z += step) {
                    float sum = 0;
                    int count = 0;
                    if (x >= half) { sum += map[x - half][z]; count++; }
                    if (x + half < size) { sum += map[x + half][z]; count++; }
                    if (z >= half) { sum += map[x][z - half]; count++; }
                    if (z + half < size) { sum += map[x][z + half]; count++; }
                    map[x][z] = sum / count + displacement(amplitude);
                }
            }
        }
        for (int i = Math.round(smoothness); i > 0; i--) {
            map = smooth(map);
        }
        float min = Float.MAX_VALUE;
        for (float[] row : map) {
            for (float h : row) min = Math.min(min, h);
        }
        for (float[] row : map) {
            for (int z = 0; z < size; z++) {
                float t = Math.min((row[z] - min) * heightMod / maxHeight, 1);
                if (easing != null) t = easing.getInterpolation(t);
                if (interpolator != null) t = interpolator.getInterpolation(t);
                row[z] = t * maxHeight;
            }
        }
        return map;
    }

    private float displacement(float amplitude) {
        return (random.nextFloat() - 0.5f) * amplitude;
    }

    /**
     * One pass of a 3x3 box blur; border points average their neighbours inside the map.
     */
    private static float[][] smooth(float[][] map) {
        int size = map.length;
        float[][] result = new float[size][size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                float sum = 0;
                int count = 0;
                for (int i = Math.max(0, x - 1); i <= Math.min(size - 1, x + 1); i++) {
                    for (int j = Math.max(0, z - 1); j <= Math.min(size - 1, z + 1); j++) {
                        sum += map[i][j];
                        count++;
                    }
                }
                result[x][z] = sum / count;
            }
        }
        return result;
    }

    public float getRoughness() {
        return roughness;
    }

    public void setRoughness(float roughness) {
        this.roughness = roughness;
    }

    public float getSmoothness() {
        return smoothness;
    }

    /**
     * Number of blur passes, rounded.
     */
    public void setSmoothness(float smoothness) {
        this.smoothness = smoothness;
    }

    /**
     * World units per generator unit.
     */
    public void setHeightMod(float heightMod) {
        this.heightMod = heightMod;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Easing getEasing() {
        return easing;
    }

    /**
     * Curve applied to the height fraction; null keeps heights linear.
     */
    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    /**
     * Bézier curve applied to the height fraction after the easing; null for none.
     */
    public void setInterpolator(CubicBezierInterpolator interpolator) {
        this.interpolator = interpolator;
    }
}
