package com.pelmerio.bricks3dengine.core;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * A perfect maze (exactly one path between any two cells) carved by a randomized depth-first
 * search, and its map of walls.
 */
public class MazeGenerator {
    private static final int NORTH = 1, SOUTH = 2, EAST = 4, WEST = 8;
    private static final int[] DIRECTIONS = {NORTH, SOUTH, EAST, WEST};
    private static final int[] DX = {0, 0, 1, -1};
    private static final int[] DY = {-1, 1, 0, 0};

    private final int width;
    private final int height;
    /**
     * Open passages of each cell as NORTH/SOUTH/EAST/WEST bits, indexed [y][x].
     */
    private final int[][] cells;
    private final Random random = new Random();
    private int cellSize = 2;

    public MazeGenerator(int width, int height) {
        this.width = width;
        this.height = height;
        this.cells = new int[height][width];
    }

    /**
     * Characters that print draws for each map unit. Defaults to 2.
     */
    public void setCellSize(int cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Carves a new maze, starting from the top-left cell.
     */
    public void generate() {
        for (int[] row : cells) Arrays.fill(row, 0);
        boolean[][] visited = new boolean[height][width];
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, 0});
        visited[0][0] = true;
        int[] options = new int[4];
        while (!stack.isEmpty()) {
            int[] cell = stack.peek();
            int count = 0;
            for (int d = 0; d < 4; d++) {
                int nx = cell[0] + DX[d], ny = cell[1] + DY[d];
                if (nx >= 0 && ny >= 0 && nx < width && ny < height && !visited[ny][nx]) options[count++] = d;
            }
            if (count == 0) {
                stack.pop();
                continue;
            }
            int d = options[random.nextInt(count)];
            int nx = cell[0] + DX[d], ny = cell[1] + DY[d];
            cells[cell[1]][cell[0]] |= DIRECTIONS[d];
            // The opposite direction sits next to it in DIRECTIONS: NORTH/SOUTH, EAST/WEST.
            cells[ny][nx] |= DIRECTIONS[d ^ 1];
            visited[ny][nx] = true;
            stack.push(new int[]{nx, ny});
        }
    }

    /**
     * The maze as rows of (height * 2 + 1) by (width * 2 + 1) units, 1 for wall and 0 for floor:
     * each cell and each wall is one unit. The outer border is all wall.
     */
    public byte[][] makeMap() {
        byte[][] map = new byte[height * 2 + 1][width * 2 + 1];
        for (byte[] row : map) Arrays.fill(row, (byte) 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                map[y * 2 + 1][x * 2 + 1] = 0;
                if ((cells[y][x] & SOUTH) != 0) map[y * 2 + 2][x * 2 + 1] = 0;
                if ((cells[y][x] & EAST) != 0) map[y * 2 + 1][x * 2 + 2] = 0;
            }
        }
        return map;
    }

    /**
     * Prints the map to standard output, '#' for walls.
     */
    public void print() {
        StringBuilder builder = new StringBuilder();
        for (byte[] row : makeMap()) {
            for (byte unit : row) {
                for (int i = 0; i < cellSize; i++) builder.append(unit == 1 ? '#' : ' ');
            }
            builder.append('\n');
        }
        System.out.print(builder);
    }
}
