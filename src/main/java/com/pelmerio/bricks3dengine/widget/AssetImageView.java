package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ImageUtils;

/**
 * An image view showing a bitmap from the app's assets, given by its path there.
 */
public class AssetImageView extends AppCompatImageView {
    private String imagePath;

    public AssetImageView(Context context) {
        this(context, null);
    }

    public AssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AssetImageView);
        String path = a.getString(R.styleable.AssetImageView_imagePath);
        a.recycle();
        if (path != null) setImagePath(path);
    }

    /**
     * Loads the image at path under assets/. Setting the path already shown does nothing, so
     * recycled list rows do not decode their image again.
     */
    public void setImagePath(String path) {
        if (path.equals(imagePath)) return;
        imagePath = path;
        setImageBitmap(ImageUtils.getBitmapFromAsset(getContext(), path));
    }
}
