/*
 * AI aim for one rod: whether it is held, the piece-local target point, its age in seconds, and
 * the chosen player's x offset.
 */
package com.pelmerio.drawbricks.minigame.foosball;

import com.pelmerio.bricks3dengine.math.Vector3;

public class Prediction {
    protected boolean active = false;
    protected final Vector3 point = new Vector3();

    protected float since;
    protected float offsetX;

    protected void reset() {
        since = 0;
        offsetX = 0;
        active = false;
        point.setZero();
    }
}
