/*
 * Callback that builds a ColliderShape for a given PieceView.
 */
package com.pelmerio.drawbricks.piece;

public interface CreateColliderShapeListener {
    ColliderShape createColliderShape(PieceView pieceView);
}
