/*
 * Sets values on NumberPicker and SeekBar outside their ranges and checks that they are clamped.
 * It also makes user-style changes, button clicks and a progress change flagged as from the user,
 * and checks that only these reach the listener. Programmatic setValue and limit changes add
 * nothing to changes.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * NumberPicker and SeekBar: values stay in range, and user changes reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Gathers every value passed to a change listener, which lets the tests show that programmatic
     * changes report nothing.
     */
    private final List<Float> changes = new ArrayList<>();

    @Test
    public void numberPickerStepsWithinItsRange() {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0.5f);
        picker.setMaxValue(4);
        picker.setStep(1.5f);
        picker.setOnValueChangeListener((numberPicker, value) -> changes.add(value));
        picker.setValue(9);
        // 9 is above the maximum 4, so it clamps to 4.
        assertEquals(4, picker.getValue(), 0);

        picker.setValue(2);
        // Children: decrease button, value, increase button.
        picker.getChildAt(2).performClick();
        picker.getChildAt(2).performClick();
        picker.getChildAt(0).performClick();
        assertEquals(List.of(3.5f, 4f, 2.5f), changes);
        picker.setMaxValue(1);
        // Lowering the maximum to 1 pulls the current 2.5 down with it.
        assertEquals(1, picker.getValue(), 0);
    }

    @Test
    public void seekBarSnapsUserMovesToStepsWithinItsRange() {
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMinValue(5);
        seekBar.setMaxValue(100);
        seekBar.setStep(5);
        seekBar.setOnValueChangeListener((bar, value) -> changes.add(value));
        seekBar.setValue(250);
        // 250 clamps to the maximum 100.
        assertEquals(100, seekBar.getValue(), 0);

        android.widget.SeekBar bar = (android.widget.SeekBar) seekBar.getChildAt(0);
        bar.setProgress(3);
        // Setting progress directly is not reported; only a change marked as from the user is.
        assertEquals(List.of(), changes);
        seekBar.onProgressChanged(bar, 3, true);
        // Progress counts steps up from the minimum, so 5 + 3 * 5 is 20.
        assertEquals(List.of(20f), changes);
        assertEquals(20, seekBar.getValue(), 0);
    }
}
