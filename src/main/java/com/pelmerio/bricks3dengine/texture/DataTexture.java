package com.pelmerio.bricks3dengine.texture;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * A texture whose pixels are a buffer in its format. Rows run bottom-up as GL stores them, so
 * setPixel(x, 0, c) colours the row at v = 0. A null buffer makes GL allocate an empty texture.
 */
public class DataTexture extends Texture {
    private final Buffer data;

    public DataTexture(Buffer data, int width, int height, Format format) {
        super(width, height);
        this.data = data;
        setFormat(format);
        // Rows of 1 to 3 byte pixels need not be a multiple of 4 bytes long.
        if ((width * format.bytesPerPixel()) % 4 != 0) setUnpackAlignment(1);
        setFilter(Filter.LINEAR);
    }

    /**
     * Allocates zeroed pixels.
     */
    public DataTexture(int width, int height, Format format) {
        this(ByteBuffer.allocateDirect(width * height * format.bytesPerPixel()).order(ByteOrder.nativeOrder()), width, height, format);
    }

    public Buffer getData() {
        if (data != null) data.rewind();
        return data;
    }

    /**
     * Writes a 0xAARRGGBB colour in this texture's byte format; alpha is used by RGBA8 and ALPHA8
     * only. Call invalidate afterwards to upload the change.
     */
    public void setPixel(int x, int y, int color) {
        ByteBuffer buffer = (ByteBuffer) data;
        int i = (y * width + x) * getFormat().bytesPerPixel();
        switch (getFormat()) {
            case ALPHA8:
                buffer.put(i, (byte) Color.alpha(color));
                break;
            case R8:
                buffer.put(i, (byte) Color.red(color));
                break;
            case RGB565:
                buffer.putShort(i, (short) (((Color.red(color) >> 3) << 11) | ((Color.green(color) >> 2) << 5) | (Color.blue(color) >> 3)));
                break;
            case RGBA8:
                buffer.put(i + 3, (byte) Color.alpha(color));
                // falls through
            case RGB8:
                buffer.put(i, (byte) Color.red(color));
                buffer.put(i + 1, (byte) Color.green(color));
                buffer.put(i + 2, (byte) Color.blue(color));
                break;
            default:
                throw new UnsupportedOperationException("setPixel on " + getFormat());
        }
    }

    /**
     * Flood-fills the area of similar colour around (x, y) with color, scanline by scanline. The
     * seed's y counts from the top row, as canvas and touch coordinates do. A pixel belongs to the
     * area when each RGB channel is within tolerance of the seed's. RGB8 and RGBA8 only.
     */
    public void scanlineFill(int x, int y, int color, int tolerance) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        ByteBuffer buffer = (ByteBuffer) data;
        int bpp = getFormat().bytesPerPixel();
        y = height - 1 - y;
        int seed = (y * width + x) * bpp;
        int r = buffer.get(seed) & 0xFF, g = buffer.get(seed + 1) & 0xFF, b = buffer.get(seed + 2) & 0xFF;
        boolean[] done = new boolean[width * height];
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{x, y});
        while (!stack.isEmpty()) {
            int[] p = stack.pop();
            int left = p[0], py = p[1];
            while (left > 0 && matches(buffer, left - 1, py, bpp, r, g, b, tolerance, done)) left--;
            boolean up = false, down = false;
            for (int px = left; px < width && matches(buffer, px, py, bpp, r, g, b, tolerance, done); px++) {
                done[py * width + px] = true;
                setPixel(px, py, color);
                // Pushes one seed per run of matching pixels in the rows above and below.
                boolean m = py + 1 < height && matches(buffer, px, py + 1, bpp, r, g, b, tolerance, done);
                if (m && !up) stack.push(new int[]{px, py + 1});
                up = m;
                m = py > 0 && matches(buffer, px, py - 1, bpp, r, g, b, tolerance, done);
                if (m && !down) stack.push(new int[]{px, py - 1});
                down = m;
            }
        }
    }

    private boolean matches(ByteBuffer buffer, int x, int y, int bpp, int r, int g, int b, int tolerance, boolean[] done) {
        if (done[y * width + x]) return false;
        int i = (y * width + x) * bpp;
        return Math.abs((buffer.get(i) & 0xFF) - r) <= tolerance && Math.abs((buffer.get(i + 1) & 0xFF) - g) <= tolerance
                && Math.abs((buffer.get(i + 2) & 0xFF) - b) <= tolerance;
    }

    /**
     * A square of diagonal stripes stripeWidth pixels wide, alternating color1 and color2. It tiles
     * seamlessly when size is a multiple of twice the stripe width.
     */
    public static DataTexture createStripeTexture(int stripeWidth, int size, int color1, int color2) {
        return createStripeTexture(stripeWidth, size, color1, color2, false);
    }

    /**
     * @param alpha Keeps the colours' alpha in an RGBA8 texture instead of an opaque RGB8 one.
     */
    public static DataTexture createStripeTexture(int stripeWidth, int size, int color1, int color2, boolean alpha) {
        DataTexture texture = new DataTexture(size, size, alpha ? Format.RGBA8 : Format.RGB8);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                texture.setPixel(x, y, ((x + y) / stripeWidth) % 2 == 0 ? color1 : color2);
            }
        }
        return texture;
    }

    /**
     * A one-row RGB8 palette with one pixel per colour, sampled with NEAREST.
     */
    public static DataTexture fromColors(int[] colors) {
        return fromColors(colors.length, colors);
    }

    /**
     * A one-row palette width pixels wide; pixels past the colours stay black.
     */
    public static DataTexture fromColors(int width, int[] colors) {
        DataTexture texture = new DataTexture(width, 1, Format.RGB8);
        for (int i = 0; i < Math.min(width, colors.length); i++) {
            texture.setPixel(i, 0, colors[i]);
        }
        texture.setFilter(Filter.NEAREST);
        return texture;
    }
}
