package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;

/**
 * A render target whose colour buffer is a cube texture; each draw goes to the active face, in GL
 * order +X, -X, +Y, -Y, +Z, -Z.
 */
public class CubeRenderTarget extends RenderTarget {
    private int activeCubeFace;

    public CubeRenderTarget(int width, int height) {
        super(width, height);
    }

    public void setActiveCubeFace(int activeCubeFace) {
        this.activeCubeFace = activeCubeFace;
    }

    @Override
    public void bind() {
        super.bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + activeCubeFace, textureId, 0);
    }

    /**
     * Allocates all six faces; the active one is attached by bind.
     */
    @Override
    protected void attachColor() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        textureId = id[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureId);
        for (int face = 0; face < 6; face++) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, getFormat().internalValue, getWidth(), getHeight(), 0,
                    getFormat().value, getFormat().dataType, null);
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
    }
}
