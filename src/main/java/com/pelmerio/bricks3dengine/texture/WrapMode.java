package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES20;

/**
 * How UVs outside 0..1 are sampled. REPEAT needs power-of-two sizes on GLES 2.
 */
public enum WrapMode {
    CLAMP_TO_EDGE(GLES20.GL_CLAMP_TO_EDGE),
    REPEAT(GLES20.GL_REPEAT);

    public final int value;

    WrapMode(int value) {
        this.value = value;
    }
}
