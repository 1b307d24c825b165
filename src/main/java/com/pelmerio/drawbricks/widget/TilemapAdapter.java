/*
 * Supplies a fixed list of tile thumbnails cut from one tilemap image asset, with one position
 * highlighted. Each row's view crops the 16-pixel square for its index out of the asset and shows
 * it unfiltered. setSelectedPosition moves the highlight and refreshes the list.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.myg.R;

public class TilemapAdapter extends BaseAdapter {
    private final String assetFile = "textures/tilemap.png";
    private final Context context;
    private final LayoutInflater inflater;
    private final int imageWidth;
    private int selectedPosition = 0;
    private final Rect rect = new Rect();

    public TilemapAdapter(Context context) {
        this.context = context;
        // Only the first element of the size array is kept. It sets how many tile columns fit in
        // one row of the image in getView.
        imageWidth = ImageUtils.getSize(context, assetFile)[0];
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 33;
    }

    @Override
    public Integer getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.image_list_item_2, parent, false);
            ImageView imageView = view.findViewById(R.id.imageView);
            view.setTag(imageView);
        }
        // Recycled views keep their old selection state, so it is set again on every bind.
        view.findViewById(R.id.selectionContainer).setSelected(i == selectedPosition);
        ImageView imageView = (ImageView) view.getTag();
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // Tiles are 16px cells laid out row by row across the tilemap image
        int pixelOffset = i * 16;
        // With a 64-pixel-wide image, index 5 gives offset 80. Left is then 80 % 64 = 16 and top
        // is 80 / 64 * 16 = 16, which is the second tile of the second row.
        rect.left = pixelOffset % imageWidth;
        rect.top = pixelOffset / imageWidth * 16;
        rect.right = rect.left + 16;
        rect.bottom = rect.top + 16;
        // The shared rect field is overwritten on every call and passed straight to the load.
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(context, assetFile, rect, null);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Turning off anti-aliasing, dithering and filtering makes the small tile scale up with
        // hard pixel edges instead of blurring.
        drawable.setAntiAlias(false);
        drawable.setDither(false);
        drawable.setFilterBitmap(false);
        imageView.setImageDrawable(drawable);
        return view;
    }
}
