package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.widget.ContentDialog;

import java.util.ArrayList;

/**
 * A dialog picking a primary colour and an optional secondary one (0 while there is none): from a
 * palette, from the colours confirmed before, or by hue, saturation and value. Tapping a swatch
 * chooses which of the two is edited. Colours come out as opaque ARGB.
 */
public class ColorPicker {
    public interface OnConfirmListener {
        void onConfirm(int color);
    }

    private static final int[] PALETTE = {
            0xffffffff, 0xffb7b7b7, 0xff757575, 0xff212121, 0xffb71c1c, 0xfff44336, 0xffff9800, 0xffffeb3b,
            0xff795548, 0xffd7ccc8, 0xfff5deb3, 0xffcddc39, 0xff4caf50, 0xff1b5e20, 0xff009688, 0xff00bcd4,
            0xff03a9f4, 0xff2196f3, 0xff0d47a1, 0xff3f51b5, 0xff673ab7, 0xff9c27b0, 0xffe91e63, 0xfff8bbd0
    };
    private static final int HISTORY_SIZE = 8;

    private final AppCompatActivity activity;
    private final ArrayList<Integer> history = new ArrayList<>();
    private final float[] hsv = new float[3];
    private ContentDialog dialog;
    private SeekBar[] sliders;
    private int primaryColor = 0xffffffff;
    private int secondaryColor = 0;
    private int shownPrimaryColor;
    private int shownSecondaryColor;
    private boolean editingSecondary = false;
    private boolean useColorHistory = true;
    private OnConfirmListener onConfirmListener;
    private Runnable onCopyColorListener;

    public ColorPicker(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the dialog on first use, so a picker can be made before its activity has a window.
     */
    public void show() {
        if (dialog == null) createDialog();
        shownPrimaryColor = primaryColor;
        shownSecondaryColor = secondaryColor;
        updateViews();
        dialog.show();
    }

    private void createDialog() {
        dialog = new ContentDialog(activity, R.layout.color_picker_dialog);
        dialog.setOnConfirmListener(button -> {
            if (useColorHistory) {
                history.remove(Integer.valueOf(primaryColor));
                history.add(0, primaryColor);
                if (history.size() > HISTORY_SIZE) history.remove(HISTORY_SIZE);
            }
            if (onConfirmListener != null) onConfirmListener.onConfirm(primaryColor);
            return true;
        });
        // Swatches write the colours as they are tapped, so Cancel puts back those the picker opened with.
        dialog.setOnCancelListener(() -> {
            primaryColor = shownPrimaryColor;
            secondaryColor = shownSecondaryColor;
        });
        dialog.findViewById(R.id.color_picker_primary).setOnClickListener(v -> {
            editingSecondary = false;
            updateViews();
        });
        dialog.findViewById(R.id.color_picker_secondary).setOnClickListener(v -> {
            // Editing an absent secondary colour starts it from the primary one.
            if (secondaryColor == 0) secondaryColor = primaryColor;
            editingSecondary = true;
            updateViews();
        });
        dialog.findViewById(R.id.color_picker_copy).setOnClickListener(v -> {
            dialog.dismiss();
            onCopyColorListener.run();
        });
        dialog.findViewById(R.id.color_picker_reset).setOnClickListener(v -> {
            reset();
            updateViews();
        });
        ViewGroup palette = dialog.findViewById(R.id.color_picker_palette);
        for (int color : PALETTE) palette.addView(createSwatch(color));
        sliders = new SeekBar[]{dialog.findViewById(R.id.color_picker_hue),
                dialog.findViewById(R.id.color_picker_saturation), dialog.findViewById(R.id.color_picker_value)};
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                hsv[0] = sliders[0].getProgress();
                hsv[1] = sliders[1].getProgress() * 0.01f;
                hsv[2] = sliders[2].getProgress() * 0.01f;
                setEditedColor(Color.HSVToColor(hsv), false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (SeekBar slider : sliders) slider.setOnSeekBarChangeListener(listener);
    }

    private View createSwatch(int color) {
        View swatch = new View(activity);
        int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
        params.setMargins(size / 16, size / 16, size / 16, size / 16);
        swatch.setLayoutParams(params);
        swatch.setBackgroundColor(color);
        swatch.setOnClickListener(v -> setEditedColor(color, true));
        return swatch;
    }

    private void setEditedColor(int color, boolean updateSliders) {
        if (editingSecondary) secondaryColor = color;
        else primaryColor = color;
        if (updateSliders) updateViews();
        else updateSwatches();
    }

    private void updateSwatches() {
        View primary = dialog.findViewById(R.id.color_picker_primary);
        View secondary = dialog.findViewById(R.id.color_picker_secondary);
        primary.setBackgroundColor(primaryColor);
        secondary.setBackgroundColor(secondaryColor);
        // The swatch being edited is shown in full, the other faded.
        primary.setAlpha(editingSecondary ? 0.4f : 1f);
        secondary.setAlpha(editingSecondary ? 1f : 0.4f);
    }

    private void updateViews() {
        if (dialog == null) return;
        updateSwatches();
        Color.colorToHSV(editingSecondary ? secondaryColor : primaryColor, hsv);
        sliders[0].setProgress(Math.round(hsv[0]));
        sliders[1].setProgress(Math.round(hsv[1] * 100));
        sliders[2].setProgress(Math.round(hsv[2] * 100));
        dialog.findViewById(R.id.color_picker_copy).setVisibility(onCopyColorListener != null ? View.VISIBLE : View.GONE);
        LinearLayout historyLayout = dialog.findViewById(R.id.color_picker_history);
        historyLayout.removeAllViews();
        historyLayout.setVisibility(useColorHistory ? View.VISIBLE : View.GONE);
        for (int color : history) historyLayout.addView(createSwatch(color));
    }

    /**
     * @return The primary colour.
     */
    public int getCurrentColor() {
        return primaryColor;
    }

    /**
     * Sets the primary colour (made opaque) and edits it.
     */
    public void setCurrentColor(int color) {
        primaryColor = 0xff000000 | color;
        editingSecondary = false;
        updateViews();
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * @param color The colour, made opaque, or 0 for none.
     */
    public void setSecondaryColor(int color) {
        secondaryColor = color != 0 ? 0xff000000 | color : 0;
        updateViews();
    }

    /**
     * Drops the secondary colour and goes back to editing the primary one.
     */
    public void reset() {
        secondaryColor = 0;
        editingSecondary = false;
        updateViews();
    }

    /**
     * With history off, confirmed colours are neither shown nor remembered.
     */
    public void setUseColorHistory(boolean useColorHistory) {
        this.useColorHistory = useColorHistory;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    /**
     * Shows a button that closes the picker and runs listener, which lets the user take the colour
     * from the scene instead.
     */
    public void setOnCopyColorListener(Runnable onCopyColorListener) {
        this.onCopyColorListener = onCopyColorListener;
    }
}
