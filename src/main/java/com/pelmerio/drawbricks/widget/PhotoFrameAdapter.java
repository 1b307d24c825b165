/*
 * Pages for a ViewPager, one per JSON style object in the array, each showing a frame preview
 * rendered by a loader through PhotoFramePiece.createBitmap from the style and the current photo
 * bitmap. instantiateItem inflates the page, starts a loader that holds only a weak reference to
 * its image view, and returns the page view itself, which isViewFromObject matches by identity and
 * destroyItem removes.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PhotoFramePiece;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFrameAdapter extends PagerAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final JSONArray data;
    /**
     * Read when each page's load runs, so a later change affects only loads that run afterwards.
     */
    private Bitmap photoBitmap;

    public PhotoFrameAdapter(Context context, JSONArray data) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.photo_frame_list_item, null);
        ImageView imageView = view.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice);

        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        try {
            // A style that cannot be read is logged and the page is still added, with no image
            // set.
            task.load(data.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        container.addView(view);
        return view;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        this.photoBitmap = photoBitmap;
    }

    public int getItemId(int position) {
        try {
            // Returns the style's "id" field, or -1 when the entry or field is missing.
            return data.getJSONObject(position).getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getItemPosition(Object itemId) {
        // Anything that is not an Integer id is reported as unchanged; an id maps to the index of
        // the first style carrying it, or -1 if none does.
        if (!(itemId instanceof Integer)) {
            return POSITION_UNCHANGED;
        }
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject style = data.getJSONObject(i);
                if (style.getInt("id") == (int) itemId) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    private class BitmapWorkerTask extends AsyncLoader<JSONObject, Bitmap> {
        /**
         * A weak reference lets the page view be collected while its bitmap is still being built.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        public Bitmap onLoad(JSONObject... params) {
            try {
                return PhotoFramePiece.createBitmap(context, params[0], photoBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostLoad(Bitmap bitmap) {
            // An interrupted load's result is dropped, and a null bitmap leaves the view's current
            // image in place.
            if (isInterrupted()) {
                bitmap = null;
            }

            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
