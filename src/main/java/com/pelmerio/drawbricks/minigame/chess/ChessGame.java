package com.pelmerio.drawbricks.minigame.chess;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a game between two players taking turns. Squares run 0 to 63 row by row, index =
 * row * 8 + column, as ChessBoardPiece lays the pieces out: side 1 starts on rows 0 and 1, side 0
 * on rows 6 and 7 and moves first, and column 0 is the a-file for both. A square holds 0 when
 * empty, else the piece type plus 8 for side 1.
 */
public class ChessGame {
    public static final byte PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;
    /**
     * Castling rights of a side, as bits.
     */
    public static final int KING_SIDE = 1, QUEEN_SIDE = 2;

    private static final byte[] BACK_RANK = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
    // Steps as (dx, dy) pairs, indexed by piece type; pawns and castling are generated apart.
    private static final int[] STRAIGHT = {1, 0, -1, 0, 0, 1, 0, -1};
    private static final int[] DIAGONAL = {1, 1, 1, -1, -1, 1, -1, -1};
    private static final int[] ALL = {1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1};
    private static final int[][] STEPS = {null, null,
            {1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1, -2, 1, -1, 2}, DIAGONAL, STRAIGHT, ALL, ALL};

    protected final byte[] board = new byte[64];
    protected final byte[] kings = new byte[2];
    protected final int[] castling = new int[2];
    protected byte turn;
    /**
     * The square a pawn that just made a double step passed over, or -1.
     */
    protected byte epSquare;
    /**
     * Moves since the last capture or pawn move, for the fifty-move rule.
     */
    protected int halfMoves;
    protected int moveNumber;
    private final ArrayList<MoveHistory> history = new ArrayList<>();

    public ChessGame() {
        reset();
    }

    public void reset() {
        for (int x = 0; x < 8; x++) {
            board[x] = (byte) (BACK_RANK[x] | 8);
            board[8 + x] = PAWN | 8;
            for (int y = 2; y < 6; y++) board[y * 8 + x] = 0;
            board[48 + x] = PAWN;
            board[56 + x] = BACK_RANK[x];
        }
        kings[0] = 60;
        kings[1] = 4;
        castling[0] = castling[1] = KING_SIDE | QUEEN_SIDE;
        turn = 0;
        epSquare = -1;
        halfMoves = 0;
        moveNumber = 1;
        history.clear();
    }

    public byte getPiece(int square) {
        return board[square];
    }

    /**
     * @return the side to move, 0 or 1.
     */
    public byte getTurn() {
        return turn;
    }

    /**
     * @return the legal moves of the side to move; a promotion counts once per piece type.
     */
    public List<Move> getMoves() {
        return getMoves(-1);
    }

    /**
     * @return the legal moves from one square, or from every square when it is -1.
     */
    public List<Move> getMoves(int square) {
        ArrayList<Move> moves = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            if ((square < 0 || square == i) && board[i] != 0 && board[i] >> 3 == turn) {
                addPseudoLegalMoves(i, moves);
            }
        }
        // A move is legal when it leaves the mover's own king unattacked.
        for (int i = moves.size() - 1; i >= 0; i--) {
            byte side = turn;
            makeMove(moves.get(i));
            if (isAttacked(side ^ 1, kings[side])) moves.remove(i);
            undo();
        }
        return moves;
    }

    /**
     * Plays the legal move from one square to another. A pawn reaching the last row becomes the
     * given piece type.
     *
     * @return the move played, or null when it is not legal.
     */
    public Move move(int from, int to, int promotion) {
        for (Move move : getMoves(from)) {
            if (move.to == to && (move.promotion == 0 || move.promotion == promotion)) {
                makeMove(move);
                return move;
            }
        }
        return null;
    }

    /**
     * Takes back the last move.
     *
     * @return false when no move is left to take back.
     */
    public boolean undo() {
        if (history.isEmpty()) return false;

        MoveHistory h = history.remove(history.size() - 1);
        Move move = h.move;
        System.arraycopy(h.kings, 0, kings, 0, 2);
        System.arraycopy(h.castling, 0, castling, 0, 2);
        turn = h.turn;
        epSquare = h.epSquare;
        halfMoves = h.halfMoves;
        moveNumber = h.moveNumber;

        board[move.from] = move.piece;
        if ((move.flags & Move.EP_CAPTURE) != 0) {
            board[move.to] = 0;
            board[move.to + (turn == 0 ? 8 : -8)] = move.captured;
        } else {
            board[move.to] = move.captured;
        }
        moveCastlingRook(move, true);
        return true;
    }

    public boolean inCheck() {
        return isAttacked(turn ^ 1, kings[turn]);
    }

    public boolean isCheckmate() {
        return inCheck() && getMoves().isEmpty();
    }

    public boolean isStalemate() {
        return !inCheck() && getMoves().isEmpty();
    }

    /**
     * @return true after fifty moves of each side with no capture and no pawn move.
     */
    public boolean isFiftyMoveDraw() {
        return halfMoves >= 100;
    }

    private void makeMove(Move move) {
        history.add(new MoveHistory(move, kings, turn, castling, epSquare, halfMoves, moveNumber));

        byte side = turn;
        board[move.to] = move.promotion != 0 ? (byte) (move.promotion | side << 3) : move.piece;
        board[move.from] = 0;
        if ((move.flags & Move.EP_CAPTURE) != 0) {
            board[move.to + (side == 0 ? 8 : -8)] = 0;
        }
        moveCastlingRook(move, false);

        if ((move.piece & 7) == KING) {
            kings[side] = move.to;
            castling[side] = 0;
        }
        // A rook leaving its corner, or taken there, ends castling on that side.
        clearCastlingRight(move.from);
        clearCastlingRight(move.to);

        epSquare = (byte) ((move.flags & Move.BIG_PAWN) != 0 ? (move.from + move.to) / 2 : -1);
        halfMoves = (move.piece & 7) == PAWN || move.captured != 0 ? 0 : halfMoves + 1;
        if (side == 1) moveNumber++;
        turn = (byte) (side ^ 1);
    }

    private void moveCastlingRook(Move move, boolean back) {
        int rookFrom, rookTo;
        if ((move.flags & Move.KSIDE_CASTLE) != 0) {
            rookFrom = move.to + 1;
            rookTo = move.to - 1;
        } else if ((move.flags & Move.QSIDE_CASTLE) != 0) {
            rookFrom = move.to - 2;
            rookTo = move.to + 1;
        } else {
            return;
        }
        if (back) {
            board[rookFrom] = board[rookTo];
            board[rookTo] = 0;
        } else {
            board[rookTo] = board[rookFrom];
            board[rookFrom] = 0;
        }
    }

    private void clearCastlingRight(int square) {
        int side = square == 56 || square == 63 ? 0 : square == 0 || square == 7 ? 1 : -1;
        if (side >= 0) castling[side] &= ~(square % 8 == 0 ? QUEEN_SIDE : KING_SIDE);
    }

    private static int at(int x, int y) {
        return x < 0 || x > 7 || y < 0 || y > 7 ? -1 : y * 8 + x;
    }

    private void addPseudoLegalMoves(int from, List<Move> moves) {
        byte piece = board[from];
        int type = piece & 7, side = piece >> 3, x = from % 8, y = from / 8;

        if (type == PAWN) {
            int dy = side == 0 ? -1 : 1;
            int to = at(x, y + dy);
            if (to >= 0 && board[to] == 0) {
                addPawnMove(from, to, 0, moves);
                int twoSteps = at(x, y + 2 * dy);
                if (y == (side == 0 ? 6 : 1) && board[twoSteps] == 0) {
                    moves.add(new Move(from, twoSteps, piece, (byte) 0, (byte) 0, Move.BIG_PAWN));
                }
            }
            for (int dx = -1; dx <= 1; dx += 2) {
                to = at(x + dx, y + dy);
                if (to < 0) continue;
                if (board[to] != 0 && board[to] >> 3 != side) {
                    addPawnMove(from, to, Move.CAPTURE, moves);
                } else if (to == epSquare) {
                    moves.add(new Move(from, to, piece, board[to - 8 * dy], (byte) 0, Move.EP_CAPTURE));
                }
            }
            return;
        }

        int[] steps = STEPS[type];
        boolean slides = type == BISHOP || type == ROOK || type == QUEEN;
        for (int i = 0; i < steps.length; i += 2) {
            for (int n = 1; ; n++) {
                int to = at(x + steps[i] * n, y + steps[i + 1] * n);
                if (to < 0) break;
                if (board[to] == 0) {
                    moves.add(new Move(from, to, piece, (byte) 0, (byte) 0, 0));
                } else {
                    if (board[to] >> 3 != side) {
                        moves.add(new Move(from, to, piece, board[to], (byte) 0, Move.CAPTURE));
                    }
                    break;
                }
                if (!slides) break;
            }
        }

        // The king may not castle out of or across an attacked square; the legality test in
        // getMoves covers the square it lands on.
        if (type == KING && castling[side] != 0 && !isAttacked(side ^ 1, from)) {
            if ((castling[side] & KING_SIDE) != 0 && board[from + 1] == 0 && board[from + 2] == 0
                    && !isAttacked(side ^ 1, from + 1)) {
                moves.add(new Move(from, from + 2, piece, (byte) 0, (byte) 0, Move.KSIDE_CASTLE));
            }
            if ((castling[side] & QUEEN_SIDE) != 0 && board[from - 1] == 0 && board[from - 2] == 0
                    && board[from - 3] == 0 && !isAttacked(side ^ 1, from - 1)) {
                moves.add(new Move(from, from - 2, piece, (byte) 0, (byte) 0, Move.QSIDE_CASTLE));
            }
        }
    }

    private void addPawnMove(int from, int to, int flags, List<Move> moves) {
        byte piece = board[from];
        if (to / 8 == 0 || to / 8 == 7) {
            for (byte type = QUEEN; type >= KNIGHT; type--) {
                moves.add(new Move(from, to, piece, board[to], type, flags | Move.PROMOTION));
            }
        } else {
            moves.add(new Move(from, to, piece, board[to], (byte) 0, flags));
        }
    }

    /**
     * @return true when a piece of the given side attacks the square.
     */
    private boolean isAttacked(int side, int square) {
        for (int i = 0; i < 64; i++) {
            if (board[i] != 0 && board[i] >> 3 == side && attacks(i, square)) return true;
        }
        return false;
    }

    private boolean attacks(int from, int to) {
        int type = board[from] & 7;
        int dx = to % 8 - from % 8, dy = to / 8 - from / 8;
        int adx = Math.abs(dx), ady = Math.abs(dy);
        switch (type) {
            case PAWN:
                return adx == 1 && dy == (board[from] >> 3 == 0 ? -1 : 1);
            case KNIGHT:
                return adx * ady == 2;
            case KING:
                return Math.max(adx, ady) == 1;
        }
        boolean straight = (dx == 0) != (dy == 0), diagonal = adx == ady && adx != 0;
        if (type == ROOK ? !straight : type == BISHOP ? !diagonal : !straight && !diagonal) {
            return false;
        }
        int step = Integer.signum(dy) * 8 + Integer.signum(dx);
        for (int i = from + step; i != to; i += step) {
            if (board[i] != 0) return false;
        }
        return true;
    }
}
