/*
 * Groups one BeaconLightPieceAnimation per piece view, and all of them share one sprite texture.
 * init() must run before add(), because add passes that texture; init loads it from activity, a
 * field this class inherits. update forwards the frame time to each animation, and onDestroy
 * destroys each animation and then the shared texture.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class BeaconLightPieceListAnimation extends PieceListAnimation {
    private final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>();
    private Texture texture;

    @Override
    public BeaconLightPieceListAnimation init() {
        texture = new Texture(activity, R.drawable.beacon_light_sprite);
        // NEAREST filtering samples the sprite texture without blending neighbouring texels.
        texture.setFilter(Filter.NEAREST);
        return this;
    }

    @Override
    public BeaconLightPieceAnimation add(PieceView pieceView) {
        BeaconLightPieceAnimation animation = new BeaconLightPieceAnimation(pieceView, texture);
        pieceAnimations.add(animation);
        return animation;
    }

    @Override
    public void remove(PieceView pieceView) {
        // Scans from the end and drops only the first match found. Only the list entry is removed;
        // the animation's onDestroy is not called here.
        for (int i = pieceAnimations.size() - 1; i >= 0; i--) {
            BeaconLightPieceAnimation pieceAnimation = (BeaconLightPieceAnimation) pieceAnimations.get(i);
            if (pieceAnimation.pieceView == pieceView) {
                pieceAnimations.remove(pieceAnimation);
                break;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return pieceAnimations.isEmpty();
    }

    @Override
    public void update(float deltaTime) {
        for (PieceAnimation animation : pieceAnimations) {
            animation.update(deltaTime);
        }
    }

    /**
     * Matches by identity and returns null when the view has no animation.
     */
    public BeaconLightPieceAnimation getPieceAnimationFor(PieceView pieceView) {
        for (PieceAnimation animation : pieceAnimations) {
            BeaconLightPieceAnimation pieceAnimation = (BeaconLightPieceAnimation) animation;
            if (pieceAnimation.pieceView == pieceView) {
                return pieceAnimation;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        for (PieceAnimation animation : pieceAnimations) {
            animation.onDestroy();
        }
        texture.onDestroy();
    }
}
