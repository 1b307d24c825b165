package com.pelmerio.drawbricks.minigame.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChessGameTest {
    private final ChessGame game = new ChessGame();

    /** Square index of a coordinate such as "e2": row 0 is rank 8, column 0 the a-file. */
    private static int sq(String name) {
        return (8 - (name.charAt(1) - '0')) * 8 + name.charAt(0) - 'a';
    }

    private void play(String... moves) {
        for (String move : moves) {
            assertNotNull(move, game.move(sq(move.substring(0, 2)), sq(move.substring(2)), ChessGame.QUEEN));
        }
    }

    @Test
    public void rejectsIllegalMoves() {
        assertNull(game.move(sq("e2"), sq("e5"), 0));
        assertNull(game.move(sq("e7"), sq("e5"), 0)); // not side 1's turn
        play("e2e4", "e7e5", "d1h5");
        // The f7 pawn is pinned to its king by the queen on h5.
        assertNull(game.move(sq("f7"), sq("f6"), 0));
        // In check, only moves that answer the check are legal.
        play("b8c6", "h5f7");
        assertTrue(game.inCheck());
        assertNull(game.move(sq("a7"), sq("a6"), 0));
        play("e8f7");
    }

    @Test
    public void castlesAndUndoes() {
        play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "e1g1");
        assertEquals(ChessGame.KING, game.getPiece(sq("g1")));
        assertEquals(ChessGame.ROOK, game.getPiece(sq("f1")));
        assertTrue(game.undo());
        assertEquals(ChessGame.KING, game.getPiece(sq("e1")));
        assertEquals(ChessGame.ROOK, game.getPiece(sq("h1")));
        assertEquals(0, game.getPiece(sq("f1")));
        assertEquals(0, game.getTurn());
        // A king that has moved may no longer castle.
        play("e1e2", "a7a6", "e2e1", "a6a5");
        assertNull(game.move(sq("e1"), sq("g1"), 0));
    }

    @Test
    public void capturesEnPassantAndUndoes() {
        play("e2e4", "a7a6", "e4e5", "d7d5", "e5d6");
        assertEquals(0, game.getPiece(sq("d5")));
        assertEquals(ChessGame.PAWN, game.getPiece(sq("d6")));
        assertTrue(game.undo());
        assertEquals(ChessGame.PAWN | 8, game.getPiece(sq("d5")));
        assertEquals(ChessGame.PAWN, game.getPiece(sq("e5")));
        // The right lapses after one move.
        play("h2h3", "h7h6");
        assertNull(game.move(sq("e5"), sq("d6"), 0));
    }

    @Test
    public void detectsFoolsMate() {
        play("f2f3", "e7e5", "g2g4");
        assertFalse(game.isCheckmate());
        play("d8h4");
        assertTrue(game.isCheckmate());
        assertFalse(game.isStalemate());
        assertTrue(game.getMoves().isEmpty());
    }
}
