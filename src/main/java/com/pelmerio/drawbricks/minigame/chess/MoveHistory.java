/*
 * Pairs one move with a snapshot of game state: king squares, side to move, castling data, en
 * passant square and move counters. Both arrays are cloned, so later edits to the caller's arrays
 * leave the record unchanged.
 */
package com.pelmerio.drawbricks.minigame.chess;

public class MoveHistory {
    protected final Move move;
    protected final byte[] kings;
    protected final byte turn;
    protected final int[] castling;
    protected final byte epSquare;
    protected final int halfMoves;
    protected final int moveNumber;

    public MoveHistory(Move move, byte[] kings, byte turn, int[] castling, byte epSquare, int halfMoves, int moveNumber) {
        this.move = move;
        this.kings = kings.clone();
        this.turn = turn;
        this.castling = castling.clone();
        this.epSquare = epSquare;
        this.halfMoves = halfMoves;
        this.moveNumber = moveNumber;
    }
}
