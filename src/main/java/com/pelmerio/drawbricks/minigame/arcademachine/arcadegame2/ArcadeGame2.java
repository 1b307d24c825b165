/*
 * Runs a falling-block game on a 10-column by 20-row grid drawn on a GLCanvas, with score,
 * elapsed-time and next-piece panels beside it. init builds the layout and then calls startGame.
 * After that, each update call redraws the board, performs at most one player action, and drops
 * the current piece a row whenever secondsAgo(startTime) exceeds 1. Every move is checked by
 * testCollision against the board array. When a piece cannot move down, lock copies it into the
 * board, clears full rows and promotes nextPiece. onKeyUp only sets request flags, and update
 * consumes them, so game state changes only along the update call path.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame2;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.minigame.arcademachine.BaseGame;
import com.pelmerio.drawbricks.myg.R;

import java.util.Arrays;

public class ArcadeGame2 extends BaseGame {
    /**
     * Cells are indexed board[row][column]. Null means empty; otherwise the cell holds the shared
     * Tetromino of the piece that locked there, and its block texture draws the cell.
     */
    private final Tetromino[][] board = new Tetromino[20][10];
    /**
     * Pixel size of one cell. The board layout, cell drawing and the next-piece preview all scale
     * by it, which makes the board 200 by 400.
     */
    private final byte squareSize = 20;
    private Piece currentPiece;
    private Piece nextPiece;
    private FlexLayout flBoard;
    private FlexLayout flScore;
    private FlexLayout flTime;
    private FlexLayout flScoreLabel;
    private FlexLayout flScoreValue;
    private FlexLayout flTimeValue;
    private FlexLayout flTimeLabel;
    private FlexLayout flNextPiece;
    private int score = 0;
    /**
     * Request flags are set by onKeyUp and cleared by update after it performs the matching
     * action, one action per call.
     */
    private boolean requestRotate = false;
    private boolean requestMoveDown = false;
    private boolean requestMoveLeft = false;
    private boolean requestMoveRight = false;
    private boolean gameover = false;
    /**
     * Seconds shown in the time panel, incremented each time the gravity timer fires in update.
     */
    private long displaySeconds = 0;
    /**
     * Cache of Tetromino objects keyed by Tetromino.Type ordinal, filled lazily by the Piece
     * constructor. Every piece of one type shares one instance and its block texture, and onExit
     * releases those textures.
     */
    protected final SparseArray<Tetromino> tetrominos = new SparseArray<>();

    public ArcadeGame2(MainActivity activity) {
        super(activity);
    }

    /**
     * Paints one cell at grid column x and row y, offset from the board layout's origin. A null
     * cell is cleared and filled with a dark square inset one pixel on each side, which leaves a
     * grid line between neighbouring empty cells. Example: cell (2, 3) starts 40 pixels right and
     * 60 down from the board origin.
     */
    public void drawSquare(int x, int y, Tetromino p) {
        float posX = this.flBoard.getX() + (x * this.squareSize);
        float posY = this.flBoard.getY() + (y * this.squareSize);

        this.canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        if (p == null) {
            this.canvas.setColor(0x212121);
            this.canvas.clearRect(posX, posY, this.squareSize, this.squareSize);

            this.canvas.drawRect(posX + 1, posY + 1, this.squareSize - 2, this.squareSize - 2);
        } else {
            this.canvas.drawImage(
                    p.blockTexture,
                    posX,
                    posY,
                    this.squareSize,
                    this.squareSize
            );
        }
    }

    /**
     * Outlines the board 2 pixels outside its layout box, then repaints every cell so the screen
     * matches the board array exactly. update calls this at the start of each frame, before the
     * falling piece is drawn over it.
     */
    private void drawBoard() {
        this.canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        this.canvas.setColor(0x212121);
        this.canvas.setStrokeWidth(2);

        float posX = this.flBoard.getX() - 2;
        float posY = this.flBoard.getY() - 2;
        this.canvas.drawRoundRect(
                posX,
                posY,
                this.flBoard.getWidth() + 4,
                this.flBoard.getHeight() + 4,
                4
        );

        for (int y = 0; y < this.board.length; y++) {
            for (int x = 0; x < this.board[0].length; x++) {
                this.drawSquare(x, y, this.board[y][x]);
            }
        }
    }

    /**
     * Fills a dark rounded panel and strokes a black border inset 4 pixels on each side; it sits
     * behind the score, time and next-piece panels.
     */
    private void drawPanelBackground(float x, float y, float width, float height) {
        this.canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        this.canvas.setColor(0x212121);
        this.canvas.drawRoundRect(x, y, width, height, 6);

        this.canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        this.canvas.setColor(0);
        this.canvas.setStrokeWidth(2);
        this.canvas.drawRoundRect(
                x + 4,
                y + 4,
                width - 8,
                height - 8,
                4
        );
    }

    private void drawScorePanel() {
        this.drawPanelBackground(
                this.flScore.getX(),
                this.flScore.getY(),
                this.flScore.getWidth(),
                this.flScore.getHeight()
        );
        this.canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        this.canvas.setTextSize(15);
        this.canvas.setColor(0xFFFFFF);
        this.canvas.drawText(
                this.flScoreLabel.getTag("text").toString(),
                this.flScoreLabel.getX(),
                this.flScoreLabel.getY()
        );
        // The value is right-aligned to the right edge of its layout box, so extra digits grow
        // leftwards.
        this.canvas.drawText(
                Integer.valueOf(this.score),
                this.flScoreValue.getX() + this.flScoreValue.getWidth(),
                this.flScoreValue.getY(),
                GLCanvas.HorizontalAlign.RIGHT
        );
    }

    private void drawTimePanel() {
        this.drawPanelBackground(
                this.flTime.getX(),
                this.flTime.getY(),
                this.flTime.getWidth(),
                this.flTime.getHeight()
        );
        this.canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        this.canvas.setTextSize(15);
        this.canvas.setColor(0xFFFFFF);
        this.canvas.drawText(
                flTimeLabel.getTag("text").toString(),
                this.flTimeLabel.getX(),
                flTimeLabel.getY()
        );
        String timeString = Clock.toClockString(this.displaySeconds);
        this.canvas.drawText(
                timeString,
                this.flTimeValue.getX() + this.flTimeValue.getWidth(),
                this.flTimeValue.getY(),
                GLCanvas.HorizontalAlign.RIGHT
        );
    }

    private void drawNextPiecePanel() {
        this.drawPanelBackground(
                this.flNextPiece.getX(),
                this.flNextPiece.getY(),
                this.flNextPiece.getWidth(),
                this.flNextPiece.getHeight()
        );

        // The single empty child added in init is resized to the next piece's square matrix.
        // update then re-runs the centring layout, so the preview sits in the middle of the 100 by
        // 100 panel whatever the piece size.
        FlexLayout child = this.flNextPiece.getChildAt(0);
        child.setWidth(this.nextPiece.activeTetromino.length * this.squareSize);
        child.setHeight(this.nextPiece.activeTetromino.length * this.squareSize);
        this.flNextPiece.update();

        this.nextPiece.draw(this.canvas, child.getX(), child.getY(), this.squareSize);
    }

    private void moveLeft() {
        if (this.currentPiece == null) return;

        // The piece moves only if the shifted shape stays inside the walls and off locked cells.
        // unDraw repaints the old cells as empty before the column changes.
        if (!this.testCollision(-1, 0, this.currentPiece.activeTetromino)) {
            this.currentPiece.unDraw();
            this.currentPiece.x--;
        }
    }

    private void moveRight() {
        if (this.currentPiece == null) return;

        if (!this.testCollision(1, 0, this.currentPiece.activeTetromino)) {
            this.currentPiece.unDraw();
            this.currentPiece.x++;
        }
    }

    private void moveDown() {
        if (this.currentPiece == null) return;

        // A blocked downward move is what ends a piece: it is locked into the board and the
        // preview piece becomes current.
        if (!this.testCollision(0, 1, this.currentPiece.activeTetromino)) {
            this.currentPiece.unDraw();
            this.currentPiece.y++;
        } else {
            this.lock();

            // If lock restarted the game, startGame has already replaced both pieces, and this
            // line still promotes the new nextPiece.
            this.currentPiece = this.nextPiece;
            this.nextPiece = this.randomPiece();
        }
    }

    /**
     * Resets score, timers, pending input and every board cell, then deals fresh current and next
     * pieces. init calls it once the layout exists, and lock calls it again on game over.
     */
    private void startGame() {
        this.score = 0;
        this.displaySeconds = 0;
        this.startTime = 0;
        this.requestMoveDown = false;
        this.requestMoveLeft = false;
        this.requestMoveRight = false;
        this.requestRotate = false;

        for (Tetromino[] row : this.board) {
            Arrays.fill(row, null);
        }

        this.currentPiece = this.randomPiece();
        this.nextPiece = this.randomPiece();
        this.gameover = false;
    }

    private void rotate() {
        if (this.currentPiece == null) return;

        // The active shape is looked up among the tetromino's rotation states, and the following
        // state is taken, wrapping from the last back to the first.
        int index = ArrayUtils.indexOf(
                this.currentPiece.tetromino.data,
                this.currentPiece.activeTetromino);
        int nextIndex = (index + 1) % this.currentPiece.tetromino.data.length;
        // When the rotated shape collides, try shifting it one column towards the board centre
        int kick = 0;
        if (this.testCollision(0, 0, this.currentPiece.tetromino.data[nextIndex])) {
            // Columns at or left of the midpoint 5 kick right, and others kick left. Only this one
            // shift is tried, so if it also collides the rotation is dropped.
            kick = this.currentPiece.x > this.board[0].length / 2f ? -1 : 1;
        }

        // With no kick, this repeats the plain-rotation test, which already passed above.
        if (!this.testCollision(kick, 0, this.currentPiece.tetromino.data[nextIndex])) {
            this.currentPiece.unDraw();
            this.currentPiece.x += kick;
            this.currentPiece.activeTetromino = this.currentPiece.tetromino.data[nextIndex];
        }
    }

    /**
     * Writes the current piece into the board, then clears full rows. A filled cell still above
     * row 0 means the stack reached the top, and the game restarts at once.
     */
    private void lock() {
        for (byte r = 0; r < this.currentPiece.activeTetromino.length; r++) {
            for (byte c = 0; c < this.currentPiece.activeTetromino.length; c++) {
                if (this.currentPiece.activeTetromino[r][c] == 0) continue;

                if (this.currentPiece.y + r < 0) {
                    this.gameover = true;

                    this.startGame();
                    return;
                }

                this.board[this.currentPiece.y + r][this.currentPiece.x + c] =
                        this.currentPiece.tetromino;
            }
        }

        // Rows are scanned from top to bottom. After a full row r is cleared, row r holds the old
        // row r-1, which was already checked and found not full, so no row is skipped. Example: if
        // rows 18 and 19 are full, two passes clear them and add 20 points.
        for (int r = 0; r < this.board.length; r++) {
            boolean filled = true;

            for (int c = 0; c < this.board[0].length; c++) {
                filled = filled && this.board[r][c] != null;
            }

            if (filled) {
                // Copying runs from the cleared row upwards so each source row is read before it
                // is overwritten. Row 0 has no row above it and is emptied.
                for (int y = r; y > 0; y--) {
                    System.arraycopy(this.board[y - 1], 0, this.board[y], 0, this.board[0].length);
                }
                Arrays.fill(this.board[0], null);

                this.score += 10;
            }
        }

        this.drawBoard();
    }

    private Piece randomPiece() {
        Tetromino.Type[] types = Tetromino.Type.values();
        // Math.random is below 1, so the index is always a valid position, and each type is
        // equally likely.
        int index = (int) Math.floor(Math.random() * types.length);
        return new Piece(this, types[index]);
    }

    /**
     * Offsets x and y are relative to the current piece's position. Cells left of column 0, right
     * of column 9 or below row 19 collide. Cells above the board are allowed so a new piece can
     * enter from the top. Returns false when there is no current piece.
     */
    private boolean testCollision(int x, int y, byte[][] pieceArray) {
        if (this.currentPiece == null) return false;

        for (byte row = 0; row < pieceArray.length; row++) {
            // The column loop reuses the row count, so each shape matrix is treated as square.
            for (byte col = 0; col < pieceArray.length; col++) {
                if (pieceArray[row][col] == 0) continue;

                int newX = this.currentPiece.x + col + x;
                int newY = this.currentPiece.y + row + y;
                if (newX < 0 || newX >= this.board[0].length || newY >= this.board.length)
                    return true;
                if (newY < 0) continue;
                if (this.board[newY][newX] != null) return true;
            }
        }
        return false;
    }

    @Override
    public void update() {
        this.canvas.clear(0xFF000000);

        // Advances by one per update call; startTime is set from it when the gravity timer fires.
        this.time += 1;

        this.drawBoard();

        boolean updated = false;

        // The scissor clips drawing to the board box, so parts of the falling piece still above
        // row 0 are not shown.
        this.canvas.save();
        this.canvas.scissor(
                this.flBoard.getX(),
                this.flBoard.getY(),
                this.flBoard.getWidth(),
                this.flBoard.getHeight()
        );
        // Only one action runs per call, checked in the order down, left, right, rotate. Each
        // action fires on a queued key release, or repeatedly while its direction is held once
        // getTotalTime exceeds 200.
        if (this.requestMoveDown
                || (this.dPadControls.getTotalTime() > 200
                && this.dPadControls.isActionDown())) {
            this.moveDown();
            // Marks that the piece already fell this call, so the gravity step below does not drop
            // it a second row.
            updated = true;
            this.requestMoveDown = false;
        } else if (this.requestMoveLeft
                || (this.dPadControls.getTotalTime() > 200
                && this.dPadControls.isActionLeft())) {
            this.moveLeft();
            this.requestMoveLeft = false;
        } else if (this.requestMoveRight
                || (this.dPadControls.getTotalTime() > 200
                && this.dPadControls.isActionRight())) {
            this.moveRight();
            this.requestMoveRight = false;
        } else if (this.requestRotate
                || (this.dPadControls.getTotalTime() > 200
                && this.dPadControls.isActionUp())) {
            this.rotate();
            this.requestRotate = false;
        }

        // When the gravity timer fires, the piece drops a row, the timer restarts from the current
        // time and the displayed seconds go up by one.
        float time = this.secondsAgo(this.startTime);
        if (time > 1) {
            if (!updated) this.moveDown();
            this.startTime = this.time;
            this.displaySeconds += 1;
        }

        // Drawn after the board so the falling piece sits over the locked cells.
        if (this.currentPiece != null) this.currentPiece.draw();

        // restore ends the scissor before the side panels are drawn outside the board box.
        this.canvas.restore();

        this.drawScorePanel();
        this.drawTimePanel();
        this.drawNextPiecePanel();
    }

    @Override
    public void onKeyUp(DPadControls dPadControls) {
        // Only queues the action; update performs it on its next call. Up means rotate, and if
        // several directions report active, the first in this order wins.
        if (this.gameover) return;

        if (dPadControls.isActionUp()) {
            this.requestRotate = true;
        } else if (dPadControls.isActionLeft()) {
            this.requestMoveLeft = true;
        } else if (dPadControls.isActionRight()) {
            this.requestMoveRight = true;
        } else if (dPadControls.isActionDown()) {
            this.requestMoveDown = true;
        }
    }

    @Override
    public void init(GLCanvas canvas) {
        super.init(canvas);

        this.flBoard = new FlexLayout(
                this.board[0].length * this.squareSize,
                this.board.length * this.squareSize
        );
        this.flBoard.setMarginRight(20);
        this.container.addChild(this.flBoard);

        FlexLayout rightPanel = new FlexLayout(140,
                this.flBoard.getHeight());
        rightPanel.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        rightPanel.setAlignContent(FlexLayout.Alignment.END);
        this.container.addChild(rightPanel);

        this.flScore = new FlexLayout(rightPanel.getWidth(), 70);
        this.flScore.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        this.flScore.setJustifyContent(FlexLayout.Alignment.CENTER);
        this.flScore.setAlignContent(FlexLayout.Alignment.END);
        this.flScore.setMarginBottom(20);
        this.flScore.setPaddingRight(20);
        // The time panel is cloned from the score panel after its size, alignment, margin and
        // padding are set but before any children are added to either.
        this.flTime = this.flScore.clone();

        rightPanel.addChild(this.flScore);
        rightPanel.addChild(this.flTime);

        String text = this.activity.getString(R.string.score).toUpperCase();
        // Text is measured at size 15, the same size the panels draw with, so the label boxes fit
        // their text.
        canvas.setTextSize(15);
        this.flScoreLabel = new FlexLayout(
                canvas.getTextWidth(text),
                canvas.getTextHeight(text)
        );
        this.flScoreLabel.setTag("text", text);
        this.flScore.addChild(this.flScoreLabel);

        // The value box takes the label's size and sits 10 pixels below it. Its right edge is
        // where the score is right-aligned.
        this.flScoreValue = new FlexLayout(this.flScoreLabel.getWidth(),
                this.flScoreLabel.getHeight());
        this.flScoreValue.setMarginTop(10);
        this.flScore.addChild(this.flScoreValue);

        text = this.activity.getString(R.string.time).toUpperCase();
        canvas.setTextSize(15);
        this.flTimeLabel = new FlexLayout(
                canvas.getTextWidth(text),
                canvas.getTextHeight(text)
        );
        this.flTimeLabel.setTag("text", text);
        this.flTime.addChild(this.flTimeLabel);

        this.flTimeValue = new FlexLayout(this.flTimeLabel.getWidth(),
                this.flTimeLabel.getHeight());
        this.flTimeValue.setMarginTop(10);
        this.flTime.addChild(this.flTimeValue);

        this.flNextPiece = new FlexLayout(100, 100);
        this.flNextPiece.setJustifyContent(FlexLayout.Alignment.CENTER);
        this.flNextPiece.setAlignContent(FlexLayout.Alignment.CENTER);
        // Placeholder child that drawNextPiecePanel resizes and centres for the preview.
        this.flNextPiece.addChild(new FlexLayout());
        rightPanel.addChild(this.flNextPiece);

        this.container.update();

        this.startGame();
    }

    @Override
    public Texture getIconTexture() {
        // Renders an S piece in its first rotation state onto a 64 by 64 canvas once, then caches
        // the texture. Blocks are sized so the matrix width fills the canvas, and the shape is
        // shifted down half a block. The temporary canvas is destroyed once the texture exists.
        if (this.iconTexture != null) return this.iconTexture;

        Piece piece = new Piece(this, Tetromino.Type.S);
        GLCanvas iconCanvas = new GLCanvas(64, 64);
        iconCanvas.clear(0);

        int blockSize = Math.round((float) iconCanvas.getWidth() / piece.activeTetromino.length);
        piece.draw(iconCanvas, 0, blockSize / 2f, blockSize);

        this.iconTexture = iconCanvas.generateTexture(this.activity.getRenderer());
        iconCanvas.onDestroy();
        return this.iconTexture;
    }

    @Override
    public void onExit() {
        super.onExit();

        // Each Tetromino is shared by every piece of its type, so each texture is destroyed once
        // here.
        for (int i = 0, size = this.tetrominos.size(); i < size; i++) {
            Tetromino tetromino = this.tetrominos.valueAt(i);
            if (tetromino.blockTexture != null) {
                tetromino.blockTexture.onDestroy();
            }
        }
    }
}
