/*
 * Image button that draws the colour-picker icon and overlays a filled circle of the chosen inner
 * colour, ringed by a white band and an outer dark border. The circle's radius scales with the
 * view width, treating the icon as 96 units wide with a 32-unit inner circle.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.drawbricks.myg.R;

public class ColorButton extends ImageButton {
    private static final byte IMAGE_OUT_SIZE = 96;
    private static final byte INNER_CIRCLE_OUT_SIZE = 32;

    private final Paint paint;
    private int innerColor;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerColor = Color.BLACK;

        setImageResource(R.drawable.icon_color_picker);
    }

    public int getInnerColor() {
        return innerColor;
    }

    public void setInnerColor(int color) {
        innerColor = color;
        // Redraws so the new colour shows immediately.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = getWidth();
        // Before layout the width is 0, so only the icon is drawn.
        if (size == 0) {
            return;
        }

        // Scales the 32-unit circle to the actual width; at 144 pixels the radius is 144 / 96 × 32
        // / 2 = 24.
        float radius = (size / (float) IMAGE_OUT_SIZE * INNER_CIRCLE_OUT_SIZE) / 2F;

        paint.setStyle(Paint.Style.FILL);

        float center = size / 2F;

        paint.setColor(0xFF303030);
        // The dark circle extends 2 dp beyond the radius and the white one 1 dp, so each ring
        // shows as a 1 dp band around the colour.
        float totalStrokeWidth = UnitUtils.dpToPx(2F);
        canvas.drawCircle(center, center, radius + totalStrokeWidth, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(center, center, radius + totalStrokeWidth / 2F, paint);

        paint.setColor(innerColor);
        canvas.drawCircle(center, center, radius, paint);
    }
}
