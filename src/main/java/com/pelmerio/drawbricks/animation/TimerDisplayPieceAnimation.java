/*
 * Shows a running clock on each timer display piece. One shared elapsed time counts from the first
 * update, and every 0.1 of delta each piece shows that time minus its own config delay.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TimerDisplayPiece;

import java.util.ArrayList;

public class TimerDisplayPieceAnimation extends PieceListAnimation {
    private float elapsedTime = 0;
    private float updateTime = 0.1f;
    private final ArrayList<PieceView> pieces = new ArrayList<>();

    @Override
    public Boolean add(PieceView pieceView) {
        return this.pieces.add(pieceView);
    }

    @Override
    public void remove(PieceView pieceView) {
        this.pieces.remove(pieceView);
    }

    @Override
    public void update(float delta) {
        if (this.updateTime >= 0.1f) {
            for (PieceView pieceView : this.pieces) {
                // Expects each added piece to carry a config attribute with a delay.
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                int delay = config.getInt("delay");
                // Nothing is written until a full unit past the delay. For example, delay 5 at
                // elapsed 6.3 shows the clock string for 1.3.
                if (this.elapsedTime - delay >= 1)
                    TimerDisplayPiece.setTime(pieceView, Clock.toClockString(this.elapsedTime - delay));
            }
            this.updateTime = 0;
        }
        this.elapsedTime += delta;
        this.updateTime += delta;
    }

    @Override
    public void onDestroy() {
        for (PieceView pieceView : this.pieces) {
            TimerDisplayPiece.resetColors(pieceView);
        }
        this.pieces.clear();
    }
}
