/*
 * Shows a list of PNG thumbnails, loaded from a directory on disk or from an asset folder
 * depending on which constructor built the adapter, and marks one row as selected. The selection
 * index and background color live in the adapter and are applied each time a row is bound, so a
 * change only shows once rows are redrawn; setSelectedPosition requests that redraw itself,
 * setBackgroundColor does not.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.myg.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private final List<String> images;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Holds either a File or an asset folder String; getView chooses the loading path with an
     * instanceof test.
     */
    private final Object imageDir;

    private int selectedPosition = 0;
    private int backgroundColor = 0x00000000;

    public ImageAdapter(Context context, List<String> items, File imgDir) {
        this.context = context;
        this.images = items;
        this.imageDir = imgDir;
        this.inflater = LayoutInflater.from(context);
    }

    public ImageAdapter(Context context, String[] items, String assetDir) {
        this.context = context;
        // Arrays.asList gives a fixed-size list, so addItem on an adapter built with this
        // constructor throws UnsupportedOperationException.
        this.images = Arrays.asList(items);
        // The asset path is built by plain string concatenation, so this folder needs its trailing
        // separator, e.g. "frames/" + "a.png".
        this.imageDir = assetDir;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public String getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItem(String item) {
        images.add(item);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns the index of the first name equal to the argument, or -1 when none matches.
     */
    public int getItemPosition(String image) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).equals(image)) {
                return i;
            }
        }
        return -1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row's tag keeps its image view to avoid calling
        // findViewById() for it on each row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_item_1, parent, false);
            convertView.setTag(convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice));
        }

        convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_flag_cn).setSelected(position == selectedPosition);

        ImageView imageView = (ImageView) convertView.getTag();
        imageView.setBackgroundColor(backgroundColor);

        String fileName = images.get(position);
        // Names may be stored with or without the extension: "brick" becomes "brick.png", while
        // "brick.png" is left as is.
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }

        if (imageDir instanceof File) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(new File((File) imageDir, fileName).getPath()));
        } else {
            imageView.setImageBitmap(ImageUtils.getBitmapFromAsset(context, imageDir + fileName));
        }

        return convertView;
    }
}
