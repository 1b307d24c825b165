/*
 * Loads a preview bitmap for an ImageView from a JSON document and shows it once loading ends. The
 * source is a saved file when the parameter is a FileInfo, and an app asset path otherwise. onLoad
 * scans the top-level object for an "image" field and base64-decodes it; onPostLoad puts the
 * result on the view. The view is held only weakly, so both phases check it again and do nothing
 * if it has been released.
 */
package com.pelmerio.drawbricks.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.JsonReader;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class FileImageLoadTask extends AsyncLoader<Object, Bitmap> {
    /**
     * Weak so a pending load does not keep the view alive; get() may return null in either phase.
     */
    private final WeakReference<ImageView> imageViewReference;

    public FileImageLoadTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    public Bitmap onLoad(Object... params) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null) {
            Bitmap image = null;
            JsonReader reader = null;
            try {
                // Only params[0] is read: a FileInfo is opened by its path, and anything else is
                // turned into a string and opened as an asset of the view's context.
                if (params[0] instanceof FileInfo) {
                    FileInputStream fis = new FileInputStream(((FileInfo) params[0]).path);
                    reader = new JsonReader(new InputStreamReader(fis));
                } else {
                    Context context = imageView.getContext();
                    InputStream is = context.getAssets().open(params[0].toString());
                    reader = new JsonReader(new InputStreamReader(is));
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    // A document with no "image" key returns null without error; if the key
                    // repeats, the last value wins.
                    if (reader.nextName().equals("image")) {
                        image = ImageUtils.base64Decode(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException ignored) {

                    }
            }
            return image;
        }
        return null;
    }

    @Override
    public void onPostLoad(Bitmap image) {
        if (image != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                // A view still at FIT_CENTER is switched once to CENTER_CROP with a transparent
                // background; later images skip this because the scale type has already changed.
                if (imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                }
                imageView.setImageBitmap(image);
            }
        }
    }
}
