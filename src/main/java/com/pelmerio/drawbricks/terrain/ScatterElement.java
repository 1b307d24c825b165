/*
 * Holds the per-element settings of one scatter item: an id, what it may do (rotate, scale), two
 * colors, an amount and an elevation, the last four editable in place.
 */
package com.pelmerio.drawbricks.terrain;

public class ScatterElement {
    public final String name;
    public final int id;
    public final boolean canRotate;
    public final boolean canScale;
    public int primaryColor;
    public int secondaryColor;
    public final float maxSlope = 36;
    /**
     * Both are fractions set by the list sliders as value / 100, so a slider at 50 gives 0.5.
     */
    public float amount = 0;
    public float elevation = 1;

    public ScatterElement(String name, int id, boolean canRotate, boolean canScale) {
        // Shorter constructors fill in default colors and forward down the chain to the full one.
        this(name, id, canRotate, canScale, 0xFF77A234);
    }

    public ScatterElement(String name, int id, boolean canRotate, boolean canScale, int primaryColor) {
        this(name, id, canRotate, canScale, primaryColor, 0xFF8F4524);
    }

    public ScatterElement(String name, int id, boolean canRotate, boolean canScale, int primaryColor, int secondaryColor) {
        this.name = name;
        this.id = id;
        this.canRotate = canRotate;
        this.canScale = canScale;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }
}
