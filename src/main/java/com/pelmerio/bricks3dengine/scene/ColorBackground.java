/*
 * A mutable holder: the colour can be given when it is built or changed later with the setter.
 */
package com.pelmerio.bricks3dengine.scene;

/**
 * A plain RGB color, black by default.
 */
public class ColorBackground extends Background {
    private int color;

    public ColorBackground() {
    }

    public ColorBackground(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
