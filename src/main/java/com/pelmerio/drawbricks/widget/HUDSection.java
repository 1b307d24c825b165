package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.pelmerio.drawbricks.R;

import java.util.Locale;

/**
 * One field of a HUD: a small label over a large value, with a multiplier beside it while that is
 * not 1 (a score's combo). The value shows as a whole number, or as m:ss seconds when the
 * valueFormat attribute is time. The setters may be called from the GL thread.
 */
public class HUDSection extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String label;
    private final boolean timeFormat;
    private volatile float value = 0;
    private volatile float multiplier = 1;

    public HUDSection(Context context) {
        this(context, null);
    }

    public HUDSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HUDSection);
        String label = a.getString(R.styleable.HUDSection_label);
        this.label = label != null ? label : "";
        timeFormat = a.getInt(R.styleable.HUDSection_valueFormat, 0) == 1;
        a.recycle();
        paint.setColor(0xffffffff);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setShadowLayer(2, 1, 1, 0xff000000);
    }

    public float getCurrentValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        postInvalidate();
    }

    public float getCurrentMultiplier() {
        return multiplier;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
        postInvalidate();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    private String formatValue() {
        if (timeFormat) {
            // Remaining seconds round up, so 0:00 shows only once the time is over.
            int seconds = (int) Math.ceil(value);
            return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
        }
        return String.valueOf(Math.round(value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(96 * density), widthMeasureSpec),
                resolveSize(Math.round(48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(height * 0.3f);
        canvas.drawText(label, 0, height * 0.3f, paint);
        paint.setTextSize(height * 0.55f);
        String text = formatValue();
        canvas.drawText(text, 0, height * 0.9f, paint);
        if (multiplier != 1) {
            float x = paint.measureText(text) + height * 0.1f;
            paint.setTextSize(height * 0.3f);
            paint.setColor(0xffffeb3b);
            canvas.drawText(String.format(Locale.ENGLISH, "x%.1f", multiplier), x, height * 0.9f, paint);
            paint.setColor(0xffffffff);
        }
    }
}
