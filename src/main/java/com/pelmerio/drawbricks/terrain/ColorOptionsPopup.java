/*
 * Shows a dropdown of six color entries, five terrain layers followed by the water, each tinted
 * with its current color, and opens a color picker for whichever entry is tapped. Confirming
 * writes the color back into the matching material, runs the caller's callback, then retints the
 * entry so the list shows the new color. One picker instance is reused for every tap and is reset
 * and given a fresh confirm listener each time.
 */
package com.pelmerio.drawbricks.terrain;

import android.graphics.Color;
import android.view.View;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.material.TerrainMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ColorOptionsPopup {
    public static void show(TerrainManager terrainManager, View anchorView, Runnable onSelectListener) {
        AppCompatActivity activity = terrainManager.getActivity();
        ListPopupWindow popupWindow = new ListPopupWindow(activity);
        popupWindow.setAnchorView(anchorView);
        popupWindow.setContentWidth((int) UnitUtils.dpToPx(180));

        TerrainMaterial terrainMaterial = terrainManager.getTerrainMaterial();
        WaterMaterial waterMaterial = terrainManager.getWaterMaterial();

        List<MenuAdapter.MenuItem> data = new ArrayList<>();
        // Layers 0 to 4 are listed in order, so a row's list position is also the layer index
        // passed to setLayerColor later.
        for (int i = 0; i < 5; i++) {
            String title = activity.getString(R.string.color) + " " + (i + 1);
            int resId = ImageUtils.getImageResourceId(activity, "icon_layer_" + (i + 1));
            data.add(new MenuAdapter.MenuItem(title, resId, null, terrainMaterial.getLayerAt(i).color));
        }
        // The last entry holds the water color
        int waterColor = waterMaterial != null ? waterMaterial.getColor() : Color.WHITE;
        // After the five layers data.size() is 5, so this entry is numbered 6.
        data.add(new MenuAdapter.MenuItem(activity.getString(R.string.color) + " " + (data.size() + 1), R.drawable.icon_water, null, waterColor));

        MenuAdapter adapter = new MenuAdapter(activity, data.toArray(new MenuAdapter.MenuItem[0]));
        ColorPicker colorPicker = new ColorPicker(activity);
        colorPicker.setUseColorHistory(false);
        // The listener captures position, so the confirm callback knows which row it edits even
        // though the picker is shared.
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            MenuAdapter.MenuItem menuItem = adapter.getItem(position);
            // Clears state left by the previous entry before seeding the picker with this row's
            // color.
            colorPicker.reset();
            colorPicker.setCurrentColor(menuItem.tint);
            colorPicker.setOnConfirmListener(color -> {
                // The water check depends on the water entry being appended last; adding rows
                // after it would send a layer color to the water.
                if (position == adapter.getCount() - 1) {
                    if (waterMaterial != null) waterMaterial.setColor(color);
                } else {
                    terrainMaterial.setLayerColor(position, color);
                    // Layer 0 also recolors the ground mesh's material, and layer 3 is copied into
                    // layer 5 so both always share one color.
                    if (position == 0) {
                        terrainManager.getGroundMesh().getMaterial().setColor(color);
                    } else if (position == 3) {
                        terrainMaterial.setLayerColor(5, color);
                    }
                }
                if (onSelectListener != null) onSelectListener.run();
                menuItem.tint = color;
                adapter.notifyDataSetChanged();
            });
            colorPicker.show();
        });

        popupWindow.setAdapter(adapter);
        popupWindow.show();
    }
}
