/*
 * Builds height maps with MapGenerator and checks their shape, range and response to smoothness.
 * The first test scans a 129 × 129 map for its lowest and highest values. The second compares
 * meanCurvature for two 65 × 65 maps made with smoothness 0 and then 10.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.animation.Easing;

import org.junit.Test;

public class MapGeneratorTest {

    @Test
    public void heightsSpanZeroToMaxHeight() {
        MapGenerator generator = new MapGenerator();
        generator.setHeightMod(32);
        generator.setMaxHeight(12000);
        generator.setEasing(Easing.quartEaseOut);
        float[][] map = generator.generateHeightMap(129);
        assertEquals(129, map.length);
        assertEquals(129, map[128].length);
        // Starting from the extreme floats lets the first height read replace both bounds.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float[] row : map) {
            for (float h : row) {
                min = Math.min(min, h);
                max = Math.max(max, h);
            }
        }
        // The lowest point must land exactly on 0, and the highest must be above 0 but not beyond
        // the set maximum.
        assertEquals(0, min, 0);
        assertTrue(max > 0 && max <= 12000);
    }

    @Test
    public void smoothnessFlattensNeighbours() {
        MapGenerator generator = new MapGenerator();
        generator.setMaxHeight(1e9f);
        generator.setSmoothness(0);
        float rough = meanCurvature(generator.generateHeightMap(65));
        // Only the smoothness setting changes between the two maps, and raising it from 0 to 10
        // must cut the mean curvature below a quarter of the rough value.
        generator.setSmoothness(10);
        assertTrue(meanCurvature(generator.generateHeightMap(65)) < rough / 4);
    }

    /**
     * Mean second difference along x, which the finest displacements dominate.
     */
    private static float meanCurvature(float[][] map) {
        float sum = 0;
        for (int x = 1; x < map.length - 1; x++) {
            // For each interior x, |h[x+1] − 2h[x] + h[x−1]| is summed over every z, and a
            // straight slope adds nothing: heights 1, 2, 3 give 3 − 4 + 1 = 0.
            for (int z = 0; z < map.length; z++) sum += Math.abs(map[x + 1][z] - 2 * map[x][z] + map[x - 1][z]);
        }
        // The sum covers map.length − 2 interior x values times map.length z values, so for 65 it
        // is divided by 65 × 63; map.length serves for z as well, so the map is taken as square.
        return sum / (map.length * (map.length - 2));
    }
}
