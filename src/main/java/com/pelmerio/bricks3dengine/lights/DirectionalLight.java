package com.pelmerio.bricks3dengine.lights;

/**
 * Parallel light, as from the sun, shining from its position toward the origin.
 */
public class DirectionalLight extends Light {

    public DirectionalLight(int color, float intensity) {
        super(color, intensity);
    }
}
