package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1;

/**
 * The maze layouts, 19 columns by 21 rows. Every layout keeps the spots the user and ghosts start
 * at (tile (9, 12) and the ghost-house door (9, 8)) on the floor, a wrap-around tunnel on row 9,
 * and no dead ends, since a ghost facing a wall only turns sideways.
 */
public class MapArray {
    // '#' wall, '.' biscuit, 'o' pill, ' ' empty floor, '_' block (outside the maze).
    private static final String[][] LAYOUTS = {{
            "###################",
            "#o.......#.......o#",
            "#.##.###.#.###.##.#",
            "#.................#",
            "#.##.#.#####.#.##.#",
            "#....#...#...#....#",
            "####.### # ###.####",
            "___#.#       #.#___",
            "####.# ## ## #.####",
            "    .  #   #  .    ",
            "####.# #   # #.####",
            "___#.# ##### #.#___",
            "####.#.......#.####",
            "#........#........#",
            "#.##.###.#.###.##.#",
            "#o.#...........#.o#",
            "##.#.#.#####.#.#.##",
            "#....#...#...#....#",
            "#.######.#.######.#",
            "#.................#",
            "###################"
    }, {
            "###################",
            "#........#........#",
            "#o##.###.#.###.##o#",
            "#.................#",
            "#.##.#.#####.#.##.#",
            "#....#...#...#....#",
            "####.###.#.###.####",
            "___#.#       #.#___",
            "####.# ## ## #.####",
            "    .  #   #  .    ",
            "####.# #   # #.####",
            "___#.# ##### #.#___",
            "####.#.......#.####",
            "#........#........#",
            "#.##.###.#.###.##.#",
            "#o.#.....#.....#.o#",
            "##.#.#.#####.#.#.##",
            "#....#...#...#....#",
            "#.######.#.######.#",
            "#.................#",
            "###################"
    }};

    public static int randomIndex() {
        return (int) (Math.random() * LAYOUTS.length);
    }

    /**
     * @return a fresh [row][column] grid of Map tile values, which the caller may change.
     */
    public byte[][] get(int index) {
        String[] rows = LAYOUTS[index];
        byte[][] matrix = new byte[rows.length][];
        for (int y = 0; y < rows.length; y++) {
            matrix[y] = new byte[rows[y].length()];
            for (int x = 0; x < matrix[y].length; x++) {
                matrix[y][x] = (byte) "#. _o".indexOf(rows[y].charAt(x));
            }
        }
        return matrix;
    }
}
