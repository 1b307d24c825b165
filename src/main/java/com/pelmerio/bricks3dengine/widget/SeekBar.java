/*
 * Wraps the platform seek bar, whose progress counts whole steps from minValue. Changing the range
 * or step runs updateRange, which resets the bar's maximum and then reapplies the current value.
 * setValue maps a value to progress, and onProgressChanged maps user progress back to a value.
 * Both refresh the text label.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * A slider over a float range in steps, with the value and its suffix shown beside it. Dragging
 * notifies the listener; setValue does not.
 */
public class SeekBar extends LinearLayout implements android.widget.SeekBar.OnSeekBarChangeListener {
    public interface OnValueChangeListener {
        void onValueChange(SeekBar seekBar, float value);
    }

    private final android.widget.SeekBar seekBar;
    private final TextView valueView;
    private float minValue = 0;
    private float maxValue = 100;
    private float step = 1;
    /**
     * The value is stored exactly as clamped, not snapped to a step, so getValue can return a
     * value that lies between two thumb positions.
     */
    private float value;
    private String suffix = "";
    private OnValueChangeListener onValueChangeListener;

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new android.widget.SeekBar(context);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueView = new TextView(context);
        valueView.setMinEms(3);
        valueView.setGravity(Gravity.END);
        addView(valueView);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBar);
            minValue = a.getFloat(R.styleable.SeekBar_minValue, minValue);
            maxValue = a.getFloat(R.styleable.SeekBar_maxValue, maxValue);
            step = a.getFloat(R.styleable.SeekBar_step, step);
            value = a.getFloat(R.styleable.SeekBar_value, minValue);
            String suffix = a.getString(R.styleable.SeekBar_suffix);
            if (suffix != null) this.suffix = suffix;
            a.recycle();
        }
        // This runs after the attributes are read, so the bar's maximum and the thumb match them.
        // Without attributes the value starts at 0 and is clamped to the range.
        updateRange();
        seekBar.setOnSeekBarChangeListener(this);
    }

    public float getValue() {
        return value;
    }

    /**
     * Clamps the value to the range; the thumb goes to the nearest step.
     */
    public void setValue(float value) {
        this.value = Mathf.clamp(value, minValue, maxValue);
        // The progress is rounded, while the value is left as given. For example, with min 0, max
        // 10 and step 0.5 the maximum is 20; a value of 3.3 gives round(6.6) = 7, so the thumb
        // sits at 3.5 but getValue still returns 3.3.
        seekBar.setProgress(Math.round((this.value - minValue) / step));
        updateText();
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        updateRange();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        updateRange();
    }

    public void setStep(float step) {
        this.step = step;
        updateRange();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        updateText();
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    private void updateRange() {
        // The platform bar counts whole steps from minValue.
        seekBar.setMax(Math.round((maxValue - minValue) / step));
        setValue(value);
    }

    private void updateText() {
        // Values are rounded to two decimals: 3.0 shows as "3" and 2.456 as "2.46", followed by
        // the suffix.
        float rounded = Math.round(value * 100) / 100f;
        valueView.setText((rounded == (int) rounded ? String.valueOf((int) rounded) : String.valueOf(rounded)) + suffix);
    }

    @Override
    public void onProgressChanged(android.widget.SeekBar bar, int progress, boolean fromUser) {
        // setProgress from setValue arrives here with fromUser false, so changes made in code
        // never reach the listener.
        if (!fromUser) return;
        // Clamping covers a last step rounded past the maximum. With min 0, max 10 and step 4, the
        // bar's maximum is round(2.5) = 3, so progress 3 gives 12, which is clamped to 10.
        value = Mathf.clamp(minValue + progress * step, minValue, maxValue);
        updateText();
        if (onValueChangeListener != null) onValueChangeListener.onValueChange(this, value);
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar bar) {
    }
}
