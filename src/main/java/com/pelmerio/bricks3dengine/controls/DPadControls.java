/*
 * Turns touches on an ImageView into a joystick-style direction reading and can draw a thumbstick
 * bitmap that follows the finger. Touches reach the view through onTouch: ACTION_DOWN records the
 * press time and calls update, moves call update while a press is active, and release or cancel
 * notify the listener and then call reset. update converts the touch point into deltaX and deltaY
 * in the range -1 to 1 and sets the four action flags by comparing them with deltaOffset. onDraw
 * places the bitmap from thumbstickPosition. onTouch and most getters are synchronized on the
 * view, so another thread can poll the flags while touches arrive.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * Implementation of a DPad control for screen touch.
 */
public class DPadControls extends ImageView implements View.OnTouchListener {
    private boolean isKeyDown = false;
    /**
     * Threshold, in the same units as deltaX and deltaY, that a delta must reach before a
     * direction flag turns on; the deltaOffset XML attribute can override the default 0.4.
     */
    private float deltaOffset = 0.4f;
    private float deltaX = 0.0f;
    private float deltaY = 0.0f;
    private boolean actionUp = false;
    private boolean actionDown = false;
    private boolean actionLeft = false;
    private boolean actionRight = false;
    /**
     * Press start time from SystemClock.elapsedRealtime; reset sets it back to 0.
     */
    private long startTime;

    private Bitmap thumbstickBitmap;
    /**
     * Thumbstick offset from the view centre, stored with inverted sign so that zero means
     * centred; onDraw undoes the inversion.
     */
    private final Vector2 thumbstickPosition = new Vector2();
    /**
     * Half the scaled thumbstick size; stays 0 when no positive thumbstickSize attribute is given.
     */
    private float thumbstickRadius;

    private DPadControls.OnKeyListener onKeyListener;

    public DPadControls(Context context) {
        this(context, null);
    }

    public DPadControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DPadControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setClickable(true);
        setFocusable(true);
        // The view listens to its own touches, so onTouch receives each event delivered to it.
        setOnTouchListener(this);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DPadControls);

            float thumbStickSize = a.getDimension(R.styleable.DPadControls_thumbstickSize, 0);
            Drawable thumbStickDrawable = a.getDrawable(R.styleable.DPadControls_thumbstickSrc);
            if (thumbStickDrawable != null) {
                // The drawable must be a BitmapDrawable for this cast to succeed.
                Bitmap srcBitmap = ((BitmapDrawable) thumbStickDrawable).getBitmap();
                thumbstickBitmap = srcBitmap;
                // Without a positive size, the source bitmap is used at its own size and
                // thumbstickRadius stays 0.
                if (thumbStickSize > 0) {
                    thumbstickBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) thumbStickSize, (int) thumbStickSize, true);
                    thumbstickRadius = thumbStickSize / 2;
                }
            }

            deltaOffset = a.getFloat(R.styleable.DPadControls_deltaOffset, deltaOffset);
            a.recycle();
        }
    }

    public float getDeltaOffset() {
        return deltaOffset;
    }

    public void setDeltaOffset(float deltaOffset) {
        this.deltaOffset = deltaOffset;
    }

    public OnKeyListener getOnKeyListener() {
        return onKeyListener;
    }

    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    private void update(float x, float y) {
        if (thumbstickBitmap != null) {
            // The bitmap's top-left corner is clamped to a circle of radius boundsRadius around
            // (boundsRadius, boundsRadius). That keeps the bitmap's centre within R minus its
            // radius of the view centre, where R is half the larger side.
            thumbstickPosition.set(x - thumbstickRadius, y - thumbstickRadius);

            float boundsRadius = Math.max(getWidth(), getHeight()) * 0.5f - thumbstickRadius;
            float distanceFromBounds2 = (float) (Math.pow(boundsRadius - thumbstickPosition.x, 2) +
                    Math.pow(boundsRadius - thumbstickPosition.y, 2));
            // A point outside the circle is projected back onto its edge along the same angle from
            // the centre.
            if (distanceFromBounds2 > Math.pow(boundsRadius, 2)) {
                float angle = (float) Math.atan2(thumbstickPosition.y - boundsRadius, thumbstickPosition.x - boundsRadius);
                thumbstickPosition.x = (float) (boundsRadius * Math.cos(angle) + boundsRadius);
                thumbstickPosition.y = (float) (boundsRadius * Math.sin(angle) + boundsRadius);
            }

            thumbstickPosition.set(boundsRadius - thumbstickPosition.x, boundsRadius - thumbstickPosition.y);
        }

        // The deltas use the full half-size R and the raw touch point, independent of the
        // thumbstick.
        float boundsRadius = Math.max(getWidth(), getHeight()) * 0.5f;

        float distanceFromBounds2 = (float) (Math.pow(boundsRadius - x, 2) +
                Math.pow(boundsRadius - y, 2));

        if (distanceFromBounds2 > Math.pow(boundsRadius, 2)) {
            float angle = (float) Math.atan2(y - boundsRadius, x - boundsRadius);
            x = (float) (boundsRadius * Math.cos(angle) + boundsRadius);
            y = (float) (boundsRadius * Math.sin(angle) + boundsRadius);
        }

        // This reduces to (R - x) / R, so left of centre is positive. With R = 100, x = 30 gives
        // deltaX = 0.7, x = 200 gives -1, and y = 100 gives deltaY = 0.
        deltaX = ((boundsRadius - x + boundsRadius) * 2 / (boundsRadius + boundsRadius)) + -1;
        deltaY = ((boundsRadius - y + boundsRadius) * 2 / (boundsRadius + boundsRadius)) + -1;

        // Positive deltaX means left and positive deltaY means up. With deltaOffset 0.4, deltaX
        // 0.7 sets only actionLeft, and a diagonal touch can set one horizontal and one vertical
        // flag together.
        actionLeft = deltaX >= deltaOffset;
        actionRight = deltaX <= -deltaOffset;
        actionUp = deltaY >= deltaOffset;
        actionDown = deltaY <= -deltaOffset;

        if (thumbstickBitmap != null) {
            postInvalidate();
        }
    }

    /**
     * Returns every reading to neutral after a release; the zeroed thumbstickPosition draws the
     * bitmap centred.
     */
    private void reset() {
        deltaX = 0.0f;
        deltaY = 0.0f;
        actionUp = false;
        actionDown = false;
        actionLeft = false;
        actionRight = false;
        startTime = 0;
        if (thumbstickBitmap != null) {
            thumbstickPosition.setZero();
            postInvalidate();
        }
    }

    public synchronized boolean isActionUp() {
        return actionUp;
    }

    public synchronized boolean isActionDown() {
        return actionDown;
    }

    public synchronized boolean isActionLeft() {
        return actionLeft;
    }

    public synchronized boolean isActionRight() {
        return actionRight;
    }

    public synchronized boolean isKeyDown() {
        return isKeyDown;
    }

    /**
     * Milliseconds since the current press began; after reset startTime is 0, so the result is
     * then the whole elapsed realtime.
     */
    public long getTotalTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public synchronized float getDeltaX() {
        return deltaX;
    }

    public synchronized float getDeltaY() {
        return deltaY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbstickBitmap != null) {
            float boundsRadius = Math.max(getWidth(), getHeight()) / 2.0f;
            // The stored position is boundsRadius minus the clamped corner, so R - (position +
            // thumbstickRadius) recovers that corner. A zero position draws the bitmap at (R -
            // radius, R - radius), which is centred.
            canvas.drawBitmap(thumbstickBitmap, boundsRadius - (thumbstickPosition.x + thumbstickRadius),
                    boundsRadius - (thumbstickPosition.y + thumbstickRadius), null);
        }
    }

    @Override
    public synchronized boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isKeyDown = true;
                startTime = SystemClock.elapsedRealtime();
                update(event.getX(), event.getY());
                if (onKeyListener != null) {
                    // update runs first, so the listener already sees the deltas for the
                    // touch-down point.
                    onKeyListener.onKeyDown(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves only count after an ACTION_DOWN on this view has started a press.
                if (isKeyDown) {
                    update(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                isKeyDown = false;
                // The listener is told of the release before reset, so it can still read the last
                // deltas and getTotalTime.
                if (onKeyListener != null) {
                    onKeyListener.onKeyUp(this);
                }

                reset();

                break;
            default:
                break;
        }

        // Returning true consumes every event, so the view's own onTouchEvent does not handle it.
        return true;
    }

    /**
     * Callback for press and release; each call passes this control, so one listener can serve
     * several pads.
     */
    public interface OnKeyListener {
        void onKeyDown(DPadControls dPadControls);

        void onKeyUp(DPadControls dPadControls);
    }
}
