package com.pelmerio.bricks3dengine.core;

import android.content.res.Resources;

/**
 * Unit conversions for screen sizes.
 */
public class UnitUtils {

    /**
     * Converts density-independent pixels to pixels with the system display density.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
