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
        ByteBuffer all = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        int offset = 0;
        for (int face = 0; face < 6; face++) {
            if (bytes[offset] != 'P' || bytes[offset + 1] != 'K' || bytes[offset + 2] != 'M') {
                throw new RuntimeException(path + ": face " + face + " is not a PKM image");
            }
            int paddedWidth = all.getShort(offset + 8) & 0xFFFF;
            int paddedHeight = all.getShort(offset + 10) & 0xFFFF;
            int width = all.getShort(offset + 12) & 0xFFFF;
            int height = all.getShort(offset + 14) & 0xFFFF;
            // ETC1 stores 4x4 blocks of 8 bytes.
            int size = (paddedWidth / 4) * (paddedHeight / 4) * 8;
            ByteBuffer data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            data.put(bytes, offset + PKM_HEADER_SIZE, size);
            ((Buffer) data).rewind();
            texture.faces[face] = new CompressedTexture(width, height, data);
            offset += PKM_HEADER_SIZE + size;
        }
        return texture;
    }
}
