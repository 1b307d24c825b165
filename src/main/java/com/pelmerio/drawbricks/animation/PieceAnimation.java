/*
 * Base for piece animations: a per-frame update plus a destroy callback.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.core.EventListeners;

public abstract class PieceAnimation implements EventListeners.OnDestroyListener {
    public abstract void update(float deltaTime);
}
