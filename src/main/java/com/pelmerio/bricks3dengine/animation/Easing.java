package com.pelmerio.bricks3dengine.animation;

import android.animation.TimeInterpolator;

/**
 * Easing curves named by power and side: In starts slow, Out ends slow, InOut does both. Each maps
 * 0 to 0 and 1 to 1.
 */
public enum Easing implements TimeInterpolator {
    quadEaseIn, quadEaseOut, cubicEaseOut, cubicEaseInOut, quartEaseOut, expoEaseOut, circEaseIn, circEaseOut;

    @Override
    public float getInterpolation(float t) {
        float u = 1 - t;
        switch (this) {
            case quadEaseIn:
                return t * t;
            case quadEaseOut:
                return 1 - u * u;
            case cubicEaseOut:
                return 1 - u * u * u;
            case cubicEaseInOut:
                return t < 0.5f ? 4 * t * t * t : 1 - 4 * u * u * u;
            case quartEaseOut:
                return 1 - u * u * u * u;
            case expoEaseOut:
                return t >= 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
            case circEaseIn:
                return 1 - (float) Math.sqrt(Math.max(0, 1 - t * t));
            default:
                return (float) Math.sqrt(Math.max(0, 1 - u * u));
        }
    }
}
