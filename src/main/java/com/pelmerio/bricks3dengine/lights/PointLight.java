package com.pelmerio.bricks3dengine.lights;

/**
 * Light shining from its position in every direction, fading out at distance (never, by default).
 */
public class PointLight extends Light {
    protected float distance = Float.POSITIVE_INFINITY;

    public PointLight(int color, float intensity) {
        super(color, intensity);
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
