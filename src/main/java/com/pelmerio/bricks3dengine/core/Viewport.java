package com.pelmerio.bricks3dengine.core;

/**
 * A rectangle of the surface in pixels, origin at the lower left as GL counts it.
 */
public class Viewport {

    // Shorts, as the screen sizes that callers keep are.
    public short x;
    public short y;
    public short width;
    public short height;

    public Viewport set(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        return this;
    }

    public Viewport copy(Viewport viewport) {
        return set(viewport.x, viewport.y, viewport.width, viewport.height);
    }

    /**
     * @return Width over height, or 1 before the size is known.
     */
    public float aspect() {
        return height == 0 ? 1 : width / (float) height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Viewport)) return false;
        Viewport v = (Viewport) o;
        return x == v.x && y == v.y && width == v.width && height == v.height;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

}
