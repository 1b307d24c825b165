package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * A float value between a minimum and a maximum, shown between a decrease and an increase button
 * that move it by one step. Only the buttons notify the listener; setValue does not, so code can
 * link pickers without loops.
 */
public class NumberPicker extends LinearLayout {
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker numberPicker, float value);
    }

    private final Button decreaseButton;
    private final Button increaseButton;
    private final TextView valueView;
    private float minValue = 0;
    private float maxValue = 100;
    private float step = 1;
    private float value;
    private OnValueChangeListener onValueChangeListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        decreaseButton = createButton(context, "\u2212", -1);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(3);
        addView(valueView);
        increaseButton = createButton(context, "+", 1);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
            minValue = a.getFloat(R.styleable.NumberPicker_minValue, minValue);
            maxValue = a.getFloat(R.styleable.NumberPicker_maxValue, maxValue);
            step = a.getFloat(R.styleable.NumberPicker_step, step);
            value = a.getFloat(R.styleable.NumberPicker_value, minValue);
            a.recycle();
        }
        setValue(value);
    }

    private Button createButton(Context context, String text, int direction) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            float oldValue = value;
            setValue(value + step * direction);
            if (value != oldValue && onValueChangeListener != null) {
                onValueChangeListener.onValueChange(this, value);
            }
        });
        // Square buttons, not the platform's wide default.
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    public float getValue() {
        return value;
    }

    /**
     * Clamps the value to the range. Values off the step grid are kept as given.
     */
    public void setValue(float value) {
        this.value = Mathf.clamp(value, minValue, maxValue);
        // Whole values show without decimals, others with at most two: 1.50 shows as 1.5.
        float rounded = Math.round(this.value * 100) / 100f;
        valueView.setText(rounded == (int) rounded ? String.valueOf((int) rounded) : String.valueOf(rounded));
        decreaseButton.setEnabled(isEnabled() && this.value > minValue);
        increaseButton.setEnabled(isEnabled() && this.value < maxValue);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public void setStep(float step) {
        this.step = step;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueView.setEnabled(enabled);
        setValue(value);
    }
}
