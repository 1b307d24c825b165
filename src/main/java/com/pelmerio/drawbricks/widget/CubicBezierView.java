/*
 * The two inner control points live in one four-float array, and both drawing and touch map them
 * through the view's bounds, inset by one handle radius on every side so handles on the square's
 * edge are drawn whole. onDraw turns the array into view coordinates for the frame, the guide
 * lines, the curve and the handles. onTouchEvent picks a handle on down, then on move writes the
 * inverse mapping of the finger back into the same array and redraws. setPoints clamps values on
 * the way in and getPoints hands out a copy.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * Edits an easing curve: a cubic Bézier from (0, 0) to (1, 1) whose two control points are
 * dragged by their handles, each kept inside the unit square. y grows upwards.
 */
public class CubicBezierView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Laid out as {x1, y1, x2, y2}; dragged is 0 or 2, so a handle's y is always at dragged + 1.
     */
    private final float[] points = {0.25f, 0.1f, 0.25f, 1f};
    /**
     * Ten dp in pixels; it sets the inset of the drawing area, the handle size, both stroke widths
     * and the grab distance.
     */
    private final float handleRadius;
    /**
     * The x index in points of the handle being dragged, or -1.
     */
    private int dragged = -1;

    public CubicBezierView(Context context) {
        this(context, null);
    }

    public CubicBezierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setPoints(float x1, float y1, float x2, float y2) {
        points[0] = Mathf.clamp01(x1);
        points[1] = Mathf.clamp01(y1);
        points[2] = Mathf.clamp01(x2);
        points[3] = Mathf.clamp01(y2);
        invalidate();
    }

    /**
     * @return A new array {x1, y1, x2, y2}.
     */
    public float[] getPoints() {
        return points.clone();
    }

    private float toViewX(float x) {
        // Unit x maps linearly onto handleRadius to width - handleRadius; with width 220 and
        // radius 10, x = 0.25 lands at 10 + 0.25 * 200 = 60.
        return handleRadius + x * (getWidth() - handleRadius * 2);
    }

    private float toViewY(float y) {
        // Flipped so unit y grows upward: y = 0 lands at height - handleRadius and y = 1 at
        // handleRadius; with height 220 and radius 10, y = 0.1 gives 210 - 20 = 190.
        return getHeight() - handleRadius - y * (getHeight() - handleRadius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x0 = toViewX(0), y0 = toViewY(0), x3 = toViewX(1), y3 = toViewY(1);
        float x1 = toViewX(points[0]), y1 = toViewY(points[1]);
        float x2 = toViewX(points[2]), y2 = toViewY(points[3]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handleRadius * 0.2f);
        paint.setColor(Color.LTGRAY);
        // x3, y3 is the top-right corner and x0, y0 the bottom-left, so this outlines the unit
        // square.
        canvas.drawRect(x0, y3, x3, y0, paint);
        canvas.drawLine(x0, y0, x1, y1, paint);
        canvas.drawLine(x3, y3, x2, y2, paint);
        paint.setStrokeWidth(handleRadius * 0.4f);
        paint.setColor(0xff00bcd4);
        path.reset();
        path.moveTo(x0, y0);
        // The ends are fixed at the square's corners; only the two middle points come from the
        // array.
        path.cubicTo(x1, y1, x2, y2, x3, y3);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffff9800);
        canvas.drawCircle(x1, y1, handleRadius, paint);
        canvas.drawCircle(x2, y2, handleRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is taken, if the finger is within three radii of it.
                dragged = -1;
                // The limit starts at three radii and each closer handle lowers it, so on an exact
                // tie the first handle is kept.
                float nearest = handleRadius * 3;
                for (int i = 0; i < 4; i += 2) {
                    float distance = (float) Math.hypot(x - toViewX(points[i]), y - toViewY(points[i + 1]));
                    if (distance < nearest) {
                        nearest = distance;
                        dragged = i;
                    }
                }
                // A scrolling parent must not take over the drag.
                if (dragged >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false when no handle is near means this view is not sent the rest of
                // the gesture.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) return false;
                // Inverse of toViewX and toViewY, clamped so a finger past the frame pins the
                // handle to the edge; width 220, radius 10 and x = 250 give 1.2, kept as 1.
                points[dragged] = Mathf.clamp01((x - handleRadius) / (getWidth() - handleRadius * 2));
                points[dragged + 1] = Mathf.clamp01((getHeight() - handleRadius - y) / (getHeight() - handleRadius * 2));
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragged = -1;
                return true;
        }
    }
}
