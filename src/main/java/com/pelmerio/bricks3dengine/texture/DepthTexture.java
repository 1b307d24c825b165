package com.pelmerio.bricks3dengine.texture;

/**
 * A depth buffer that can be sampled: RenderTarget attaches it in place of its depth renderbuffer,
 * and GLTextures allocates it empty. Needs GLES 3 or GL_OES_depth_texture.
 */
public class DepthTexture extends Texture {

    public DepthTexture(int width, int height) {
        super(width, height);
        setFormat(Format.DEPTH);
        setFilter(Filter.NEAREST);
    }

    @Override
    public boolean isGenerateMipmaps() {
        return false;
    }
}
