package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.InflaterInputStream;

/**
 * A cube texture of six ETC1 faces.
 */
public class CompressedCubeTexture extends CubeTexture {
    // Size of a PKM header: magic "PKM 10", format, padded size, then the image size.
    private static final int PKM_HEADER_SIZE = 16;

    public CompressedCubeTexture() {
        setFormat(Format.ETC1);
    }

    @Override
    public CompressedTexture getTextureAt(int face) {
        return (CompressedTexture) faces[face];
    }

    /**
     * Each face set by path is a .pkm asset (one ETC1 image).
     */
    @Override
    protected Texture createFace(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return readFace(out.toByteArray(), 0, path);
        } catch (IOException e) {
            throw new RuntimeException(path, e);
        }
    }

    /**
     * Reads the PKM image at offset of bytes.
     */
    private static CompressedTexture readFace(byte[] bytes, int offset, String path) {
        if (bytes[offset] != 'P' || bytes[offset + 1] != 'K' || bytes[offset + 2] != 'M') {
            throw new RuntimeException(path + " at " + offset + " is not a PKM image");
        }
        ByteBuffer all = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        int paddedWidth = all.getShort(offset + 8) & 0xFFFF;
        int paddedHeight = all.getShort(offset + 10) & 0xFFFF;
        // ETC1 stores 4x4 blocks of 8 bytes.
        int size = (paddedWidth / 4) * (paddedHeight / 4) * 8;
        ByteBuffer data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        data.put(bytes, offset + PKM_HEADER_SIZE, size);
        ((Buffer) data).rewind();
        return new CompressedTexture(all.getShort(offset + 12) & 0xFFFF, all.getShort(offset + 14) & 0xFFFF, data);
    }

    /**
     * Loads a .pkmd asset: a zlib-deflated run of six PKM (ETC1) files, one per face in the order
     * +X, -X, +Y, -Y, +Z, -Z.
     */
    public static CubeTexture createFromDeflatedFile(Context context, String path) {
        byte[] bytes;
        try (InputStream in = new InflaterInputStream(context.getAssets().open(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(path, e);
        }
        CompressedCubeTexture texture = new CompressedCubeTexture();
        for (int i = 0, offset = 0; i < 6; i++) {
            CompressedTexture face = readFace(bytes, offset, path);
            texture.faces[i] = face;
            offset += PKM_HEADER_SIZE + face.load().capacity();
        }
        return texture;
    }
}
