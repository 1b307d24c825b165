/*
 * Keeps the editable settings of a piece with three numbered rows, stored under color, delay and
 * duration keys with the suffixes 1 to 3, and builds its material. load fills a working copy from
 * saved values or the defaults. createContentDialog edits that copy, but only when the dialog is
 * confirmed. onConfigChanged hands a clone to the view's "config" attribute and drops the working
 * copy. createMaterial colors the first material slot and shares one lazily made default material
 * across the other three.
 */
package com.pelmerio.drawbricks.piece;

import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.ImageViewCompat;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class SemaphorePiece extends ModelPiece implements BaseConfigurablePiece {
    /**
     * Working copy of the settings between load and onConfigChanged; it is null before the first
     * load and after each onConfigChanged.
     */
    private ContentValues values;
    /**
     * Created on the first createMaterial call and reused afterwards, so slots 1 to 3 of every
     * material from this piece share one instance.
     */
    private Material defaultMaterial;

    public SemaphorePiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * Delays and durations are whole seconds within the 0 to 30 range that the dialog's dropdowns
     * offer.
     */
    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("color1", 0XFFFF0000);
        values.put("delay1", 0);
        values.put("duration1", 6);
        values.put("color2", 0XFFFFFF00);
        values.put("delay2", 10);
        values.put("duration2", 2);
        values.put("color3", 0XFF00FF00);
        values.put("delay3", 5);
        values.put("duration3", 6);
        return values;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, final Runnable action) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.semaphore_piece_dialog);
        // Index t holds the label "t seconds" with id t, so a selected item's id is the stored
        // number of seconds, from 0 to 30.
        ComboBox.DropdownItem[] dropdownTimeItems = new ComboBox.DropdownItem[31];
        String seconds = activity.getString(R.string.seconds);
        for (int t = 0; t < dropdownTimeItems.length; t++) {
            dropdownTimeItems[t] = new ComboBox.DropdownItem(t + " " + seconds, t);
        }
        // One picker serves all three rows; each click resets it and replaces its confirm
        // listener, so a chosen color only tints the row that was clicked.
        final ColorPicker colorPicker = new ColorPicker(activity);
        colorPicker.setUseColorHistory(false);
        for (int i = 1; i <= 3; i++) {
            // Rows are looked up by resource name, so the layout needs the ids LLRow1 to LLRow3.
            int id = activity.getResources().getIdentifier("LLRow" + i, "id", activity.getPackageName());
            final LinearLayout layoutRow = dialog.findViewById(id);
            final ImageView colorView = layoutRow.findViewWithTag("color");
            // The tint holds the pending color: picker edits change only the tint, and values
            // stays untouched until the dialog is confirmed.
            ImageViewCompat.setImageTintList(colorView, ColorStateList.valueOf(values.getInt("color" + i)));
            colorView.setOnClickListener(v -> {
                colorPicker.reset();
                int currentColor = ImageViewCompat.getImageTintList(colorView).getDefaultColor();
                colorPicker.setCurrentColor(currentColor);
                colorPicker.setOnConfirmListener(color -> ImageViewCompat.setImageTintList(colorView, ColorStateList.valueOf(color)));
                colorPicker.show();
            });
            ComboBox comboBox = layoutRow.findViewWithTag("delay");
            comboBox.setItems(dropdownTimeItems);
            comboBox.setSelectedItem(values.getInt("delay" + i));
            comboBox = layoutRow.findViewWithTag("duration");
            comboBox.setItems(dropdownTimeItems);
            comboBox.setSelectedItem(values.getInt("duration" + i));
        }
        // Reads all three rows back into values, then runs the optional callback.
        dialog.setOnConfirmListener(v -> {
            for (int j = 1; j <= 3; j++) {
                int id = activity.getResources().getIdentifier("LLRow" + j, "id", activity.getPackageName());
                LinearLayout layoutRow = dialog.findViewById(id);
                ImageView colorView = layoutRow.findViewWithTag("color");
                values.put("color" + j, ImageViewCompat.getImageTintList(colorView).getDefaultColor());
                ComboBox comboBox = layoutRow.findViewWithTag("delay");
                values.put("delay" + j, comboBox.getSelectedItem().id);
                comboBox = layoutRow.findViewWithTag("duration");
                values.put("duration" + j, comboBox.getSelectedItem().id);
            }
            if (action != null) action.run();
            return true;
        });
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // Cloning keeps later dialog edits from changing the caller's ContentValues; a null input
        // gives the defaults.
        this.values = values == null ? getDefaultValues() : values.clone();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        // With the working copy cleared, createContentDialog needs a fresh load before it can run
        // again, because it reads values.
        values = null;
    }

    public Material getDefaultMaterial() {
        return defaultMaterial;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Called for its effect, so that cachedGeometry is ready before it is read below.
        getGeometry();
        if (defaultMaterial == null) defaultMaterial = super.createMaterial(0X474747);
        Material[] materials = new Material[4];
        materials[0] = super.createMaterial(colors[0]);
        // Slot 0 takes colors[0], so at least one color must be passed; slots 1 to 3 use the
        // shared default material.
        materials[1] = materials[2] = materials[3] = defaultMaterial;
        return MultiMaterial.createFromGeometry(cachedGeometry, materials);
    }
}
