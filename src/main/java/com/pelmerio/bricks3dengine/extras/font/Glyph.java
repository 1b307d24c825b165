package com.pelmerio.bricks3dengine.extras.font;

/**
 * Metrics of one character of a {@link Font}, in font units.
 */
public class Glyph {
    private final float advanceWidth;

    Glyph(float advanceWidth) {
        this.advanceWidth = advanceWidth;
    }

    /**
     * Horizontal distance from this glyph's origin to the next one's.
     */
    public float getAdvanceWidth() {
        return advanceWidth;
    }
}
