/*
 * Draws a quarter-circle gauge: a thick background arc and, inside it, a thinner progress arc
 * whose sweep is proportional to currentValue, clamped to 0..1. The arc rectangle is twice the
 * view's size, so only its top-left quarter, the sweep from 180 to 270 degrees, falls inside the
 * view. Stroke sizes, the rectangle and the start inset are computed on the first draw with a
 * non-zero size and then reused.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.drawbricks.myg.R;

public class AmmoView extends View {
    private final Paint paint;

    private RectF rect;

    /**
     * Starts at 1, so the gauge is drawn full until a value is set.
     */
    private float currentValue = 1F;

    private float startAngle;
    private int strokeSize;
    private int padding;
    private int backgroundColor;
    private int progressColor;

    public AmmoView(Context context) {
        this(context, null);
    }

    public AmmoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmmoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        backgroundColor = 0xFF878787;
        progressColor = 0xFFC7C7C7;
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(float value) {
        // Values outside 0..1 are clamped; postInvalidate lets this be called off the UI thread.
        currentValue = Mathf.clamp(value, 0F, 1F);
        postInvalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stores the colour for the background arc instead of the view's background, and takes
        // effect only at the next draw because nothing is invalidated here.
        backgroundColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }

        // Cached once: later size changes don't recompute the rectangle, because it stays
        // non-null.
        if (rect == null) {
            strokeSize = getResources().getDimensionPixelSize(R.dimen.ammo_view_stroke_size);
            padding = getResources().getDimensionPixelSize(R.dimen.ammo_view_padding);

            float strokeHalf = strokeSize * 0.5F;
            // Inset by half the stroke so the thick stroke's outer edge stays inside the view.
            rect = new RectF(strokeHalf, strokeHalf, width * 2 - strokeHalf, height * 2 - strokeHalf);

            Vector2 v1 = new Vector2(width, padding * 0.5F);
            Vector2 v2 = new Vector2(padding * 0.5F, height);

            float angle = (90F - Mathf.toDegrees(v1.angleTo(v2))) * 0.5F;
            startAngle = angle;
        }

        paint.setStrokeWidth(strokeSize);
        paint.setColor(backgroundColor);
        canvas.drawArc(rect, 180F, 90F, false, paint);

        paint.setStrokeWidth(strokeSize - padding);
        paint.setColor(progressColor);
        // The progress arc is inset by startAngle at both ends, so a full value sweeps 90 -
        // 2·startAngle degrees. With startAngle 5, a value of 1 sweeps 185 to 265 degrees and 0.5
        // sweeps 40 degrees.
        canvas.drawArc(rect, 180F + startAngle, currentValue * (90F - startAngle * 2F), false, paint);
    }
}
