/*
 * Base for animations that drive a group of piece views. Its defaults hold nothing: add returns
 * null, remove does nothing, init returns the same instance and isEmpty reports true.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceView;

public abstract class PieceListAnimation extends PieceAnimation {
    protected MainActivity activity;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public Object add(PieceView pieceView) { return null; }

    public void remove(PieceView pieceView) {}

    public PieceListAnimation init() {
        return this;
    }

    public boolean isEmpty() {
        return true;
    }
}
