package com.pelmerio.bricks3dengine.texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An ETC1-compressed image, uploaded as it is with glCompressedTexImage2D.
 */
public class CompressedTexture extends Texture {
    private final ByteBuffer data;

    public CompressedTexture(int width, int height, ByteBuffer data) {
        super(width, height);
        this.data = data;
        setFormat(Format.ETC1);
        setFilter(Filter.LINEAR);
    }

    /**
     * The compressed bytes, from the start.
     */
    public Buffer load() {
        return ((Buffer) data).rewind();
    }

    @Override
    public boolean isGenerateMipmaps() {
        return false;
    }
}
