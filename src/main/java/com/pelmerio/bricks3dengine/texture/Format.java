package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES20;
import android.opengl.GLES30;

/**
 * Pixel formats: value is the GL pixel format, internalValue the internal format and dataType the
 * component type given to glTexImage2D. ETC1 is compressed, so only value is used for it.
 */
public enum Format {
    ALPHA8(GLES20.GL_ALPHA, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, 1),
    // Red only, so it can be a render target on GLES 3; bitmaps are packed to one byte a pixel.
    R8(GLES30.GL_RED, GLES30.GL_R8, GLES20.GL_UNSIGNED_BYTE, 1),
    RGB565(GLES20.GL_RGB, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, 2),
    RGB8(GLES20.GL_RGB, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, 3),
    RGBA8(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 4),
    FLOAT(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_FLOAT, 16),
    DEPTH(GLES20.GL_DEPTH_COMPONENT, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_INT, 4),
    ETC1(android.opengl.ETC1.ETC1_RGB8_OES, android.opengl.ETC1.ETC1_RGB8_OES, GLES20.GL_UNSIGNED_BYTE, 0);

    public final int value;
    public final int internalValue;
    public final int dataType;
    private final byte bytesPerPixel;

    Format(int value, int internalValue, int dataType, int bytesPerPixel) {
        this.value = value;
        this.internalValue = internalValue;
        this.dataType = dataType;
        this.bytesPerPixel = (byte) bytesPerPixel;
    }

    public byte bytesPerPixel() {
        return bytesPerPixel;
    }
}
