package com.pelmerio.drawbricks.minigame.chess;

/**
 * One move as ChessGame plays and takes it back: the squares, the piece moved and the one it
 * took, both with their side bit, the piece type a pawn becomes, and what kind of move it was.
 */
public class Move {
    public static final byte CAPTURE = 1;
    public static final byte BIG_PAWN = 2;
    public static final byte EP_CAPTURE = 4;
    public static final byte PROMOTION = 8;
    public static final byte KSIDE_CASTLE = 16;
    public static final byte QSIDE_CASTLE = 32;

    public final byte from;
    public final byte to;
    public final byte piece;
    /**
     * The piece taken, or 0. For an en passant capture it is the pawn beside the target square.
     */
    public final byte captured;
    /**
     * The piece type a pawn is promoted to, or 0.
     */
    public final byte promotion;
    public final byte flags;

    public Move(int from, int to, byte piece, byte captured, byte promotion, int flags) {
        this.from = (byte) from;
        this.to = (byte) to;
        this.piece = piece;
        this.captured = captured;
        this.promotion = promotion;
        this.flags = (byte) flags;
    }
}
