package com.pelmerio.bricks3dengine.lights;

/**
 * Light added evenly to every surface.
 */
public class AmbientLight extends Light {

    public AmbientLight(int color) {
        super(color, 1);
    }
}
