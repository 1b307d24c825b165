/*
 * Binds an array of scatter elements to list rows, each with an icon, amount and elevation
 * sliders, and a color swatch. Sliders and the color picker write straight into the element
 * objects, so the array itself holds the edited settings. One color picker is created per adapter
 * and shared by every row.
 */
package com.pelmerio.drawbricks.terrain;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.AssetImageView;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.myg.R;

public class ScatterElementAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ScatterElement[] data;
    /**
     * Shared by all rows; each tap replaces its colors and confirm listener, so only the latest
     * tapped row receives the result.
     */
    private final ColorPicker colorPicker;

    public ScatterElementAdapter(AppCompatActivity activity, ScatterElement[] data) {
        inflater = LayoutInflater.from(activity);

        colorPicker = new ColorPicker(activity);
        colorPicker.setUseColorHistory(false);

        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public ScatterElement getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, since the array has no other stable key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is rebound on each call, not only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.terrain_generator_scatter_element_list_item, parent, false);
        }
        ScatterElement scatterElement = data[position];
        AssetImageView icon = convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice);
        // The icon is loaded by element id, for example id 3001 gives piece_image/3001.png.
        icon.setImagePath("piece_image/" + scatterElement.id + ".png");
        SeekBar amountSeekbar = convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_sdk_common_back);
        // The listener is replaced before setValue so that, on a recycled row, any change callback
        // writes to this element rather than the one the row showed before.
        amountSeekbar.setOnValueChangeListener((seekBar, value) -> scatterElement.amount = value / 100.0f);
        // The cast truncates, so an amount of 0.257 shows as 25.
        amountSeekbar.setValue((int) (scatterElement.amount * 100));
        SeekBar elevationSeekbar = convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_submit_loading);
        elevationSeekbar.setOnValueChangeListener((seekBar, value) -> scatterElement.elevation = value / 100.0f);
        elevationSeekbar.setValue((int) (scatterElement.elevation * 100));
        convertView.findViewById(R.id.VColor).setBackgroundColor(scatterElement.primaryColor);
        convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_real_name_input_error).setOnClickListener(view -> {
            // Seeds the picker with both colors, and on confirm reads both back from the picker
            // rather than the callback argument.
            colorPicker.setCurrentColor(scatterElement.primaryColor);
            colorPicker.setSecondaryColor(scatterElement.secondaryColor);
            colorPicker.setOnConfirmListener(tintColor -> {
                scatterElement.primaryColor = colorPicker.getPrimaryColor();
                scatterElement.secondaryColor = colorPicker.getSecondaryColor();
                // Redraws the list so the swatch picks up the new primary color.
                notifyDataSetChanged();
            });
            colorPicker.show();
        });
        return convertView;
    }
}
