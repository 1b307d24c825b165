/*
 * Draws a feedback circle at the touch point and runs a callback once a press has been held still
 * for the full 450 ms animation. A touch down restarts the animator, which grows a filled disc
 * inside a fixed ring. Moving more than 16 pixels from the down point before the animation ends
 * cancels the press. When the animation finishes with the touch still down, the view counts as
 * ready, and the stored Runnable runs once and is cleared. The view starts disabled and disables
 * itself again on release, so a caller must enable it before each gesture.
 */
package com.pelmerio.drawbricks.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Vector2;

public class TouchTimerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float strokeWidth;
    private float touchX = 0;
    private float touchY = 0;
    private float prevTouchX = 0;
    private float prevTouchY = 0;
    private boolean isTouchDown = false;
    private boolean ready = false;
    private final ValueAnimator animator = new ValueAnimator();
    private final Vector2 touchPoint = new Vector2();
    private final Object lock = new Object();
    private Runnable onReady;

    public TouchTimerView(Context context) {
        this(context, null);
    }

    public TouchTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
        setClickable(false);
        setEnabled(false);
        radius = UnitUtils.dpToPx(36);
        strokeWidth = UnitUtils.dpToPx(4);
        // The disc grows to the ring's inner edge. With a 36 dp radius and a 4 dp stroke, it stops
        // at 34 dp.
        animator.setFloatValues(0, radius - strokeWidth / 2.0f);
        animator.setDuration(450);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> invalidate());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This listener also fires when cancel() stops the animator early. The fraction is
                // then below 1, so ready stays false and onReady is not run.
                ready = animator.getAnimatedFraction() >= 1;
                if (isReady()) {
                    synchronized (lock) {
                        if (onReady != null) {
                            onReady.run();
                        }
                        onReady = null;
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isTouchDown) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x99ffffff);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(touchX, touchY, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x55ffffff);
            canvas.drawCircle(touchX, touchY, (float) animator.getAnimatedValue(), paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancel();
                touchX = prevTouchX = event.getX();
                touchY = prevTouchY = event.getY();
                isTouchDown = true;
                animator.start();
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the down position, because prevTouchX and prevTouchY
                // are only set on ACTION_DOWN. Moving from (100,100) to (110,113) gives a length
                // of about 16.4, which cancels a press that is not yet ready.
                touchPoint.set(event.getX() - prevTouchX, event.getY() - prevTouchY);
                if (isTouchDown) {
                    touchX = event.getX();
                    touchY = event.getY();
                    invalidate();
                }
                if (touchPoint.length() > 16 && !isReady()) {
                    cancel();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setEnabled(false);
                // Release clears the press, so a callback that has not run yet is dropped.
                cancel();
                break;
        }
        // Returns false in every case, so the view never reports an event as consumed.
        return false;
    }

    private void cancel() {
        touchX = -Float.MAX_VALUE;
        touchY = -Float.MAX_VALUE;
        // isTouchDown is cleared before animator.cancel(). The end listener runs during that call,
        // so it sees isReady() as false and skips onReady.
        isTouchDown = false;
        ready = false;
        synchronized (lock) {
            onReady = null;
        }
        animator.cancel();
        // Rewinding to zero makes the next press draw the disc starting from an empty radius.
        animator.setCurrentPlayTime(0);
        invalidate();
    }

    public boolean isReady() {
        return ready && isTouchDown;
    }

    /**
     * ACTION_DOWN calls cancel(), which clears onReady, so the callback has to be set after the
     * press begins. It is also cleared again after it runs once.
     */
    public void setOnReady(Runnable onReady) {
        synchronized (lock) {
            this.onReady = onReady;
        }
    }
}
