package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame2;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;

/**
 * One of the seven shapes, shared by every piece of its type: its four rotations as square 0/1
 * matrices indexed [row][column], clockwise from the spawn orientation, and a block texture in
 * its colour.
 */
public class Tetromino {
    public enum Type {I, J, L, O, S, T, Z}

    // Spawn matrices row by row, in Type order; the side of each is the square root of the length.
    private static final String[] SHAPES = {
            "0000111100000000", "100111000", "001111000", "1111", "011110000", "010111000", "110011000"
    };
    private static final int[] COLORS = {
            0x00BCD4, 0x3F51B5, 0xFF9800, 0xFFEB3B, 0x4CAF50, 0x9C27B0, 0xF44336
    };

    protected final byte[][][] data;
    protected Texture blockTexture;

    public Tetromino(MainActivity activity, Type type) {
        String shape = SHAPES[type.ordinal()];
        int size = (int) Math.sqrt(shape.length());

        data = new byte[4][size][size];
        for (int i = 0; i < shape.length(); i++) {
            data[0][i / size][i % size] = (byte) (shape.charAt(i) - '0');
        }
        // Each rotation turns the one before a quarter clockwise. Every rotation is its own array,
        // even where the shape repeats, because rotate finds the active one by identity.
        for (int i = 1; i < 4; i++) {
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    data[i][c][size - 1 - r] = data[i - 1][r][c];
                }
            }
        }

        GLCanvas canvas = new GLCanvas(20, 20);
        canvas.clear(0);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setColor(COLORS[type.ordinal()]);
        canvas.drawRoundRect(1, 1, 18, 18, 3);
        // A light band along the top edge gives the block some relief.
        canvas.setColor(0xFFFFFF, .35f);
        canvas.drawRect(3, 3, 14, 4);
        blockTexture = canvas.generateTexture(activity.getRenderer());
        canvas.onDestroy();
    }
}
