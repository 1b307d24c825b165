package com.pelmerio.bricks3dengine.widget;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * One reusable touch gesture, fed with each MotionEvent (or action and point) from down to up. It
 * remembers where and when the gesture began, so it can tell a tap from a drag on release.
 *
 * @param <T> The type of the target that dispatch sets while the event is delivered to it.
 */
public class TouchEvent<T> {
    public enum Type {
        TOUCH_DOWN,
        TOUCH_MOVE,
        TOUCH_UP
    }

    /**
     * How far a point may wander from where it went down and still make a tap: 8 dp, as the
     * platform's touch slop.
     */
    private static final float TAP_SLOP = 8 * Resources.getSystem().getDisplayMetrics().density;

    public Type type = Type.TOUCH_UP;
    public float x, y;
    /**
     * The point relative to the target, set by dispatch.
     */
    public float localX, localY;
    public T target;
    private float downX, downY;
    private long downTime, eventTime;
    private boolean moved;

    public TouchEvent<T> update(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event.getX(), event.getY(), event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                move(event.getX(), event.getY(), event.getEventTime());
                break;
            default:
                move(event.getX(), event.getY(), event.getEventTime());
                type = Type.TOUCH_UP;
                break;
        }
        // A second finger makes a pinch or pan, never a tap.
        if (event.getPointerCount() > 1) moved = true;
        return this;
    }

    /**
     * @param action A MotionEvent action: ACTION_DOWN, ACTION_MOVE or ACTION_UP.
     */
    public TouchEvent<T> update(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            begin(x, y, time);
        } else {
            move(x, y, time);
            if (action != MotionEvent.ACTION_MOVE) type = Type.TOUCH_UP;
        }
        return this;
    }

    private void begin(float x, float y, long time) {
        type = Type.TOUCH_DOWN;
        this.x = downX = x;
        this.y = downY = y;
        downTime = eventTime = time;
        moved = false;
    }

    private void move(float x, float y, long time) {
        type = Type.TOUCH_MOVE;
        this.x = x;
        this.y = y;
        eventTime = time;
        // Once past the slop the gesture stays a drag, even if it comes back to where it began.
        if (Math.hypot(x - downX, y - downY) > TAP_SLOP) moved = true;
    }

    /**
     * @return True while the gesture has not moved beyond the tap slop nor used a second finger.
     */
    public boolean isTap() {
        return !moved;
    }

    /**
     * @return Milliseconds from the touch down to the latest update.
     */
    public int getTotalTime() {
        return (int) (eventTime - downTime);
    }

    public float getLocalX() {
        return localX;
    }

    public float getLocalY() {
        return localY;
    }
}
