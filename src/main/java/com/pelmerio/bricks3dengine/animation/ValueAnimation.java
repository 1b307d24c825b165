package com.pelmerio.bricks3dengine.animation;

/**
 * Eases a number from a start value to an end value over a duration given in milliseconds, while
 * update is fed seconds. The listener hears the start, every update and the end.
 */
public class ValueAnimation<T> extends Animation {
    private T startValue, endValue;
    private Easing easing;
    private OnAnimationListener listener;
    private float factor;

    public ValueAnimation() {
        super(null, 0, new AnimationObject[0]);
    }

    public void setStartValue(T startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(T endValue) {
        this.endValue = endValue;
    }

    /**
     * Null runs linearly.
     */
    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    public void setDuration(float milliseconds) {
        duration = milliseconds / 1000f;
    }

    public OnAnimationListener getOnAnimationListener() {
        return listener;
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        this.listener = listener;
    }

    /**
     * The start value eased toward the end value by the time reached. Both values must be
     * numbers.
     */
    @SuppressWarnings("unchecked")
    public T getCurrentValue() {
        float start = ((Number) startValue).floatValue();
        return (T) Float.valueOf(start + (((Number) endValue).floatValue() - start) * factor);
    }

    @Override
    protected void onStart() {
        factor = easing != null ? easing.getInterpolation(elapsedTime) : elapsedTime;
        if (listener != null) listener.onAnimationStart();
    }

    @Override
    protected void onUpdate() {
        factor = easing != null ? easing.getInterpolation(elapsedTime) : elapsedTime;
        if (listener != null) listener.onAnimationUpdate(factor);
    }

    @Override
    protected void onEnd() {
        if (listener != null) listener.onAnimationEnd();
    }
}
