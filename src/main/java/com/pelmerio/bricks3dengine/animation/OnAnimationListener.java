package com.pelmerio.bricks3dengine.animation;

/**
 * Callbacks of a ValueAnimation. Each has an empty default, so listeners override only what they
 * need.
 */
public interface OnAnimationListener {
    default void onAnimationStart() {
    }

    /**
     * @param factor The eased progress, from 0 to 1.
     */
    default void onAnimationUpdate(float factor) {
    }

    /**
     * Called once when the animation runs to its end; stop() does not call it.
     */
    default void onAnimationEnd() {
    }
}
