/*
 * Custom view drawing a round gauge: a translucent filled disc, a highlight arc whose length is
 * proportional to the current speed, a background image scaled to the view, and the speed value
 * and a unit label as centered text. Sizes derived from the view are computed on the first draw
 * with a non-zero size and reused after that.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.myg.R;

public class Speedometer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int maxSpeed = 120;
    /**
     * Cached reciprocal of maxSpeed, so onDraw multiplies instead of divides; setMaxSpeed keeps
     * the two in step.
     */
    private float invMaxSpeed = 1f / 120;
    private int currentSpeed = 0;

    private String label = "KM/H";

    private Bitmap backgroundBitmap;
    private RectF arcRect;
    private RectF ovalRect;
    private float strokeWidth;
    private float scale;

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTypeface(FontUtils.getTypeface(context, "BebasNeue"));
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        this.invMaxSpeed = 1f / maxSpeed;
    }

    public float getInvMaxSpeed() {
        return invMaxSpeed;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCurrentSpeed(int currentSpeed) {
        // Only the magnitude is kept, e.g. -30 is shown as 30; postInvalidate allows the call from
        // threads other than the UI thread.
        this.currentSpeed = Math.abs(currentSpeed);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }

        if (backgroundBitmap == null) {
            float desiredSize = 192f; // Reference size the drawing is scaled from.
            // The drawing is laid out for 192 pixels and scaled by the larger side: a 384 by 384
            // view gives a scale of 2, a 384 pixel square bitmap and a 52 pixel stroke.
            scale = Math.max(width, height) / desiredSize;

            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer);
            int scaledWidth = (int) (scale * desiredSize);
            int scaledHeight = scaledWidth;
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, scaledWidth, scaledHeight, true);

            strokeWidth = 26f * scale;
            float strokeWidthHalf = strokeWidth * 0.5f;
            // Insetting by half the stroke keeps the thick arc inside the view bounds.
            arcRect = new RectF(strokeWidthHalf, strokeWidthHalf, width - strokeWidthHalf, height - strokeWidthHalf);
            ovalRect = new RectF(0, 0, width, height);
        }

        paint.setColor(0xCCCFE6EF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(ovalRect, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorHighlight));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Speed is clamped to 0..maxSpeed and mapped onto a 270 degree sweep starting at 135
        // degrees; with max 120, a speed of 60 sweeps 135 degrees and ends straight up.
        float sweepAngle = Mathf.clamp(currentSpeed, 0, maxSpeed) * invMaxSpeed * 270f;
        canvas.drawArc(arcRect, 135f, sweepAngle, false, paint);

        canvas.drawBitmap(backgroundBitmap, 0, 0, null);

        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(UnitUtils.dpToPx(24f));
        float x = width * 0.5f;
        // Ascent is negative, so subtracting half of ascent plus descent centers the digits
        // vertically on the view's middle.
        float y = 0.5f * height - (paint.descent() + paint.ascent()) * 0.5f;
        canvas.drawText(String.valueOf(currentSpeed), x, y, paint);

        paint.setTextSize(UnitUtils.dpToPx(14f));
        // The label's baseline sits 38 reference pixels above the bottom, scaled like the rest of
        // the drawing.
        y = height - scale * 38f;
        canvas.drawText(label, x, y, paint);
    }
}
