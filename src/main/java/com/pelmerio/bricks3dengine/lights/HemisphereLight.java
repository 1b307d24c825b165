package com.pelmerio.bricks3dengine.lights;

/**
 * Surfaces facing the light's position get the upper color, those facing away the lower one, and
 * a blend in between.
 */
public class HemisphereLight extends Light {
    private int lowerColor;

    public HemisphereLight(int upperColor, int lowerColor, float intensity) {
        super(upperColor, intensity);
        this.lowerColor = lowerColor;
    }

    public int getUpperColor() {
        return color;
    }

    public int getLowerColor() {
        return lowerColor;
    }
}
