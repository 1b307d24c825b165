package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image of a texture: a bitmap given as is, or an asset path or drawable resource id decoded
 * when first needed. Decoded bitmaps are mutable, unscaled ARGB_8888, so the renderer can flip
 * them in place.
 */
public class ImageLoader {
    private final Context context;
    private Object source;
    private Bitmap bitmap;

    /**
     * @param source A Bitmap, an asset path (String) or a drawable resource id (Integer).
     */
    public ImageLoader(Context context, Object source) {
        this.context = context;
        setSource(source);
    }

    public ImageLoader(Bitmap bitmap) {
        this(null, bitmap);
    }

    /**
     * The bitmap, decoded on the first call after construction, setSource or release. Null when
     * the source cannot be decoded.
     */
    public synchronized Bitmap load() {
        if (bitmap == null || bitmap.isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inMutable = true;
            if (source instanceof Integer) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), (Integer) source, options);
            } else if (source instanceof String) {
                try (InputStream in = context.getAssets().open((String) source)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Frees a decoded bitmap once the texture is uploaded; load decodes it again if needed. A
     * bitmap given as the source is kept, since it could not be reloaded.
     */
    public synchronized void release() {
        if (bitmap != null && !(source instanceof Bitmap)) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public Object getSource() {
        return source;
    }

    public synchronized void setSource(Object source) {
        release();
        this.source = source;
        bitmap = source instanceof Bitmap ? (Bitmap) source : null;
    }
}
