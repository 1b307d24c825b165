/*
 * List of text-style previews built from a JSON array, with one row marked as the current
 * selection. Each bound row starts a loader that renders a sample caption with TextStyler and
 * caches the bitmap inside the style object under "bitmap", so later binds reuse it. Style objects
 * are locked while read, the same lock the loader holds while adding the cached bitmap, and a
 * recycled row interrupts the loader it started before so a stale preview is not applied.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.drawbricks.app.TextStyler;
import com.pelmerio.drawbricks.myg.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextStyleAdapter extends BaseAdapter {

    private final JSONArray data;
    private final String label;
    private final LayoutInflater inflater;

    private int selectedPosition = 0;

    public TextStyleAdapter(Context context, JSONArray data) {
        this.data = data;
        this.label = context.getString(R.string.style);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            return data.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null when the entry is not a JSON object, so getSelectedItem can return null
        // too.
        return null;
    }

    @Override
    public long getItemId(int position) {
        try {
            JSONObject item = data.getJSONObject(position);
            synchronized (item) {
                return item.getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Falls back to 0 when the entry or its "id" is missing.
        return 0;
    }

    public JSONObject getSelectedItem() {
        return getItem(selectedPosition);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getItemPosition(int id) {
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                synchronized (item) {
                    if (item.getInt("id") == id) {
                        return i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns the index of the first style with this id, or -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_style_list_item, null);
            convertView.setTag(convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice));
        }

        ImageView imageView = (ImageView) convertView.getTag();
        convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_flag_cn).setSelected(position == selectedPosition);

        // The image view's tag holds the loader started when the row was last bound; interrupting
        // it makes its onPostLoad discard the result.
        if (imageView.getTag() != null) {
            ((BitmapWorkerTask) imageView.getTag()).interrupt();
            imageView.setTag(null);
        }

        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        imageView.setTag(task);

        try {
            task.load(data.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class BitmapWorkerTask extends AsyncLoader<JSONObject, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        public Bitmap onLoad(JSONObject... params) {
            try {
                JSONObject style = params[0];
                synchronized (style) {
                    if (!style.has("bitmap")) {
                        // Renders a 196 by 98 preview captioned with the style label and the id,
                        // e.g. id 5 gives the label followed by " 5"; the check and put run under
                        // the lock, so two loaders for one style do not both render it.
                        style.put("bitmap", TextStyler.createBitmap(label + " " + style.getInt("id"), style, 196, 98, 0));
                    }
                    return (Bitmap) style.get("bitmap");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostLoad(Bitmap bitmap) {
            // An interrupted load's bitmap is ignored, which keeps a recycled row from showing the
            // preview of its old position.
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
