package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Base64;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Bitmap helpers: decoding from assets and URIs, scaling, pixel copies, tinting and encoding.
 * Decoding failures give null.
 */
public class ImageUtils {

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        return getBitmapFromAsset(context, path, (BitmapFactory.Options) null);
    }

    public static Bitmap getBitmapFromAsset(Context context, String path, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes an asset scaled down, keeping its aspect, so its longer side is at most maxSize.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path, int maxSize) {
        return fitInto(getBitmapFromAsset(context, path), maxSize);
    }

    /**
     * Decodes only the rect region of an asset.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path, Rect rect, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(path)) {
            @SuppressWarnings("deprecation")
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            try {
                return decoder.decodeRegion(rect, options);
            } finally {
                decoder.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes an image picked by the user, scaled down so its longer side is at most maxSize.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, int maxSize) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return fitInto(BitmapFactory.decodeStream(in), maxSize);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap fitInto(Bitmap bitmap, int maxSize) {
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) return bitmap;
        Bitmap scaled = bitmap.getWidth() >= bitmap.getHeight() ? createScaledBitmap(bitmap, maxSize, 0)
                : createScaledBitmap(bitmap, 0, maxSize);
        bitmap.recycle();
        return scaled;
    }

    /**
     * Width and height of an asset image, read without decoding its pixels.
     */
    public static int[] getSize(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        getBitmapFromAsset(context, path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Size of width x height scaled to targetWidth x targetHeight; a target of 0 follows the
     * other one so the aspect is kept. Sizes are rounded.
     */
    public static int[] getScaledSize(float width, float height, float targetWidth, float targetHeight) {
        if (targetWidth <= 0) targetWidth = width * targetHeight / height;
        if (targetHeight <= 0) targetHeight = height * targetWidth / width;
        return new int[]{Math.round(targetWidth), Math.round(targetHeight)};
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        return createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales bitmap to width x height; a size of 0 follows the other one so the aspect is kept.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        int[] size = getScaledSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, size[0]), Math.max(1, size[1]), filter);
        // Android hands back the source itself when the size is unchanged; callers recycle the
        // source afterwards (ThrottleControls, resize), so the result is always a new bitmap.
        return scaled != bitmap ? scaled : bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Compressed image data in base64 (no line wraps), or null for a null bitmap.
     */
    public static String base64Encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64Decode(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void savePNG(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the width x height block at (srcX, srcY) of src to (dstX, dstY) of dst, pixels
     * replaced as they are. An immutable dst is replaced by a mutable copy, so use the returned
     * bitmap.
     */
    public static Bitmap copy(Bitmap dst, Bitmap src, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        if (!dst.isMutable()) dst = dst.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, srcX, srcY, width, height);
        dst.setPixels(pixels, 0, width, dstX, dstY, width, height);
        return dst;
    }

    /**
     * Fills bitmap with color and returns it.
     */
    public static Bitmap clear(Bitmap bitmap, int color) {
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static void setPixels(Bitmap bitmap, int x, int y, int width, int height, int color) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, color);
        bitmap.setPixels(pixels, 0, width, x, y, width, height);
    }

    /**
     * Mirrors a mutable bitmap left to right, in place.
     */
    public static void flipX(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int i = 0, j = width - 1; i < j; i++, j--) {
                int pixel = row[i];
                row[i] = row[j];
                row[j] = pixel;
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    /**
     * Mirrors a mutable bitmap top to bottom, in place.
     */
    public static void flipY(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] top = new int[width], bottom = new int[width];
        for (int i = 0, j = height - 1; i < j; i++, j--) {
            bitmap.getPixels(top, 0, width, 0, i, width, 1);
            bitmap.getPixels(bottom, 0, width, 0, j, width, 1);
            bitmap.setPixels(bottom, 0, width, 0, i, width, 1);
            bitmap.setPixels(top, 0, width, 0, j, width, 1);
        }
    }

    /**
     * Packs the pixels of an ARGB_8888 bitmap into buffer for a texture upload: 1 byte per pixel
     * is red alone, 2 is RGB565 (in the buffer's byte order), 3 is RGB. The buffer is left at
     * position 0.
     */
    public static void getPixels(Bitmap bitmap, ByteBuffer buffer, int bytesPerPixel) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        buffer.position(0);
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
            if (bytesPerPixel == 1) {
                buffer.put((byte) r);
            } else if (bytesPerPixel == 2) {
                buffer.putShort((short) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)));
            } else {
                buffer.put((byte) r).put((byte) g).put((byte) b);
            }
        }
        buffer.position(0);
    }

    /**
     * A bitmap of the pixels of a data texture, whose format gives the bytes per pixel: 1 grey,
     * 2 RGB565, 3 RGB, 4 RGBA.
     */
    public static Bitmap createBitmap(DataTexture texture) {
        int width = (int) texture.getWidth(), height = (int) texture.getHeight();
        int bytesPerPixel = texture.getFormat().bytesPerPixel();
        ByteBuffer data = ((ByteBuffer) texture.getData()).duplicate();
        data.order(((ByteBuffer) texture.getData()).order());
        data.position(0);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            if (bytesPerPixel == 1) {
                int v = data.get() & 0xFF;
                pixels[i] = Color.rgb(v, v, v);
            } else if (bytesPerPixel == 2) {
                int v = data.getShort() & 0xFFFF;
                pixels[i] = Color.rgb(((v >> 11) & 31) * 255 / 31, ((v >> 5) & 63) * 255 / 63, (v & 31) * 255 / 31);
            } else {
                int r = data.get() & 0xFF, g = data.get() & 0xFF, b = data.get() & 0xFF;
                pixels[i] = Color.argb(bytesPerPixel == 4 ? data.get() & 0xFF : 255, r, g, b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap tint(Bitmap bitmap, int color, boolean recycle) {
        return tint(bitmap, color, recycle, Material.TextureCombine.MULTIPLY);
    }

    /**
     * A new bitmap combining bitmap with color as the materials do with a texture: MULTIPLY,
     * ADD and DIFFERENCE per channel keeping the image alpha; MIX lays the image over the color
     * by its alpha, giving an opaque result.
     *
     * @param recycle Recycle bitmap once tinted.
     */
    public static Bitmap tint(Bitmap bitmap, int color, boolean recycle, Material.TextureCombine combine) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int cr = Color.red(color), cg = Color.green(color), cb = Color.blue(color);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i], a = Color.alpha(p), r = Color.red(p), g = Color.green(p), b = Color.blue(p);
            switch (combine) {
                case ADD:
                    pixels[i] = Color.argb(a, Math.min(255, r + cr), Math.min(255, g + cg), Math.min(255, b + cb));
                    break;
                case DIFFERENCE:
                    pixels[i] = Color.argb(a, Math.abs(r - cr), Math.abs(g - cg), Math.abs(b - cb));
                    break;
                case MIX:
                    pixels[i] = Color.rgb(cr + (r - cr) * a / 255, cg + (g - cg) * a / 255, cb + (b - cb) * a / 255);
                    break;
                default:
                    pixels[i] = Color.argb(a, r * cr / 255, g * cg / 255, b * cb / 255);
            }
        }
        if (recycle) bitmap.recycle();
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A copy of base with pattern tiled over it through the blend mode.
     */
    public static Bitmap blend(Bitmap pattern, Bitmap base, PorterDuff.Mode mode) {
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        paint.setXfermode(new PorterDuffXfermode(mode));
        new Canvas(result).drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    /**
     * A bitmap of the same size holding only the pixels of bitmap inside path; the rest is
     * transparent.
     */
    public static Bitmap clip(Bitmap bitmap, Path path) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * The id of a drawable resource by name, or 0.
     */
    public static int getImageResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
