/*
 * Holds one falling piece: its shared Tetromino, its position in board cells and the rotation
 * state in use. ArcadeGame2 moves it by changing x, y and activeTetromino after its own collision
 * checks. The draw methods paint only cells whose matrix value is 1, either through the game's
 * drawSquare or directly onto any canvas at a pixel origin.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame2;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class Piece {

    private final ArcadeGame2 game;
    protected final Tetromino tetromino;
    /**
     * Pieces spawn at column 3, two rows above the board, so they enter from the top; collision
     * checks allow negative rows.
     */
    protected int x = 3, y = -2;
    protected byte[][] activeTetromino;

    public Piece(ArcadeGame2 game, Tetromino.Type type) {
        this.game = game;

        if (!game.tetrominos.containsKey(type.ordinal())) {
            game.tetrominos.put(type.ordinal(), new Tetromino(game.activity, type));
        }

        this.tetromino = game.tetrominos.get(type.ordinal());
        this.activeTetromino = this.tetromino.data[0];
    }

    public void unDraw() {
        for (byte r = 0; r < this.activeTetromino.length; r++) {
            for (byte c = 0; c < this.activeTetromino.length; c++) {
                if (this.activeTetromino[r][c] == 1) {
                    this.game.drawSquare(this.x + c, this.y + r, null);
                }
            }
        }
    }

    public void draw() {
        for (byte r = 0; r < this.activeTetromino.length; r++) {
            for (byte c = 0; c < this.activeTetromino.length; c++) {
                if (this.activeTetromino[r][c] == 1) {
                    this.game.drawSquare(this.x + c, this.y + r, this.tetromino);
                }
            }
        }
    }

    /**
     * This pixel-origin variant draws the next-piece preview and the icon.
     */
    public void draw(GLCanvas canvas, float x, float y, int squareSize) {
        for (byte r = 0; r < this.activeTetromino.length; r++) {
            for (byte c = 0; c < this.activeTetromino.length; c++) {
                if (this.activeTetromino[r][c] == 1) {
                    canvas.drawImage(this.tetromino.blockTexture, x + (c * squareSize),
                            y + (r * squareSize),
                            squareSize, squareSize);
                }
            }
        }
    }
}
