package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FontUtils;

/**
 * A text view, used as a menu entry, that takes its typeface by font name and draws its compound
 * drawables at one given size, whatever the size of their images.
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String fontName = a.getString(R.styleable.CustomTextView_fontName);
        if (fontName != null) setTypeface(FontUtils.getTypeface(context, fontName));
        int size = a.getDimensionPixelSize(R.styleable.CustomTextView_drawableSize, 0);
        a.recycle();
        if (size > 0) {
            Drawable[] drawables = getCompoundDrawablesRelative();
            for (Drawable drawable : drawables) {
                if (drawable != null) drawable.setBounds(0, 0, size, size);
            }
            setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }
}
