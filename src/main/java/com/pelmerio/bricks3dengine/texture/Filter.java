package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES20;

/**
 * Texture sampling filters, holding their GL values. Only the mipmap filter lets GL build and read
 * mipmaps, and it is valid as a minification filter only.
 */
public enum Filter {
    NEAREST(GLES20.GL_NEAREST),
    LINEAR(GLES20.GL_LINEAR),
    LINEAR_MIPMAP_LINEAR(GLES20.GL_LINEAR_MIPMAP_LINEAR);

    public final int value;

    Filter(int value) {
        this.value = value;
    }

    public boolean canGenerateMipmaps() {
        return this == LINEAR_MIPMAP_LINEAR;
    }
}
