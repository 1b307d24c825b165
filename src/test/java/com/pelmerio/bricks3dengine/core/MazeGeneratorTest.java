package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayDeque;

public class MazeGeneratorTest {

    @Test
    public void mapIsAWalledPerfectMaze() {
        MazeGenerator generator = new MazeGenerator(7, 5);
        generator.generate();
        byte[][] map = generator.makeMap();
        assertEquals(5 * 2 + 1, map.length);
        assertEquals(7 * 2 + 1, map[0].length);
        int open = 0;
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[0].length; x++) {
                boolean border = y == 0 || x == 0 || y == map.length - 1 || x == map[0].length - 1;
                if (border) assertEquals(1, map[y][x]);
                if (map[y][x] == 0) open++;
            }
        }
        // 35 cells of one floor unit and, in a tree, 34 passages of one unit each.
        assertEquals(35 + 34, open);
        // All floor is reachable from the first cell: with n - 1 passages that makes a tree, so
        // exactly one path joins any two cells.
        boolean[][] seen = new boolean[map.length][map[0].length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{1, 1});
        seen[1][1] = true;
        int reached = 0;
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            reached++;
            for (int[] d : new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
                int y = p[0] + d[0], x = p[1] + d[1];
                if (map[y][x] == 0 && !seen[y][x]) {
                    seen[y][x] = true;
                    queue.add(new int[]{y, x});
                }
            }
        }
        assertEquals(open, reached);
    }
}
