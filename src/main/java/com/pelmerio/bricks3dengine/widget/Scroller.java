package com.pelmerio.bricks3dengine.widget;

import android.os.SystemClock;

/**
 * Turns a finger's motion along one axis into an offset and a fling velocity. The offset moves by
 * one per unit pixels and never goes below its minimum; the velocity is the offset's change per second
 * over the last move, limited to maxVelocity either way.
 */
public class Scroller {
    private final char axis;
    private float unit = 1;
    private float minOffset = 0;
    private float maxVelocity = Float.MAX_VALUE;
    private float offset;
    private float velocity;
    private float lastPosition;
    private long lastTime;

    /**
     * @param axis 'X' or 'Y': the coordinate of the finger that scrolls.
     */
    public Scroller(char axis) {
        this.axis = Character.toUpperCase(axis);
    }

    public void setUnit(float unit) {
        this.unit = unit;
    }

    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    public void setMaxVelocity(float maxVelocity) {
        this.maxVelocity = maxVelocity;
    }

    /**
     * Starts a gesture at the finger's position; the velocity drops to 0.
     */
    public void beginMove(float x, float y) {
        lastPosition = axis == 'X' ? x : y;
        lastTime = SystemClock.uptimeMillis();
        velocity = 0;
    }

    public void move(float x, float y) {
        float position = axis == 'X' ? x : y;
        long time = SystemClock.uptimeMillis();
        float oldOffset = offset;
        offset = Math.max(minOffset, offset + (position - lastPosition) / unit);
        // Two moves in the same millisecond count as one, so the velocity stays finite.
        float seconds = Math.max(time - lastTime, 1) * 0.001f;
        velocity = Math.max(-maxVelocity, Math.min(maxVelocity, (offset - oldOffset) / seconds));
        lastPosition = position;
        lastTime = time;
    }

    public float getVelocity() {
        return velocity;
    }
}
