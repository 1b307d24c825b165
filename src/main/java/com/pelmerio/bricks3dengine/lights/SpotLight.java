package com.pelmerio.bricks3dengine.lights;

/**
 * Light from its position limited to a cone toward the origin, fading out at distance. angle is
 * the cone's half angle in radians; the outer penumbra fraction of it fades out.
 */
public class SpotLight extends Light {
    private float distance = Float.POSITIVE_INFINITY;
    private float angle = (float) Math.PI / 3;
    private float penumbra;

    public SpotLight(int color, float intensity) {
        super(color, intensity);
    }

    public float getDistance() {
        return distance;
    }

    public float getAngle() {
        return angle;
    }

    public float getPenumbra() {
        return penumbra;
    }
}
