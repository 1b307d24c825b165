/*
 * Settings dialog for a land vehicle engine. It lets the user set engine power on a seek bar and
 * choose one of five engine sounds, which can be previewed. The choices are written to the
 * inherited values map only on confirm, and getAllowedVehicleClass limits the piece to
 * "LandVehicle".
 */
package com.pelmerio.drawbricks.piece;

import android.widget.ImageView;

import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class LandVehicleEnginePiece extends VehicleEnginePiece {
    public LandVehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable callback) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.land_vehicle_engine_piece_dialog);
        SoundHandler soundHandler = new SoundHandler(activity);

        SeekBar seekBar = dialog.findViewById(R.id.seek_bar);
        // The seek bar holds power times ten: a stored power of 1.5 shows as 15, and confirm
        // divides it back, so 15 becomes 1.5.
        seekBar.setValue(values.getFloat("power") * 10);

        ComboBox comboBox = dialog.findViewById(R.id.combo_box);

        // The handler is initialised before any preview can call addSound or play.
        soundHandler.init();

        ImageView imageViewPlay = dialog.findViewById(R.id.image_view_play);
        // The view tag records whether a preview is playing. It starts false, each click flips it,
        // and a new combo selection resets it to false.
        imageViewPlay.setTag(false);
        imageViewPlay.setOnClickListener((v) -> {
            boolean toPause = (boolean) v.getTag();
            soundHandler.stopAll();
            if (!toPause) {
                String sound = comboBox.getSelectedItem().value;
                // Item values "1" to "5" map to files such as "sounds/land_vehicle_engine_3.ogg".
                soundHandler.addSound(sound, "sounds/land_vehicle_engine_" + sound + ".ogg", true);
                soundHandler.play(sound, 1f, 0.8f);
            }
            toPause = !toPause;
            int iconResource = toPause ? R.drawable.icon_pause : R.drawable.icon_play;
            v.setTag(toPause);
            imageViewPlay.setImageResource(iconResource);
        });

        comboBox.setOnItemSelectedListener((dropdownItem) -> {
            imageViewPlay.setTag(false);
            imageViewPlay.setImageResource(R.drawable.icon_play);
            soundHandler.stopAll();
        });

        String soundName = activity.getString(R.string.sound);
        comboBox.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(soundName + " #1", "1"),
                new ComboBox.DropdownItem(soundName + " #2", "2"),
                new ComboBox.DropdownItem(soundName + " #3", "3"),
                new ComboBox.DropdownItem(soundName + " #4", "4"),
                new ComboBox.DropdownItem(soundName + " #5", "5")
        });
        // An engine without a stored sound_id preselects sound "1".
        comboBox.setSelectedItem(values.getString("sound_id", "1"));

        dialog.setOnConfirmListener((v) -> {
            values.put("power", seekBar.getValue() / 10f);
            values.put("sound_id", comboBox.getSelectedItem().value);

            soundHandler.onDestroy();

            if (callback != null) {
                callback.run();
            }

            return true;
        });

        // Cancel only releases the preview handler; power and sound_id stay unchanged.
        dialog.setOnCancelListener(soundHandler::onDestroy);

        return dialog;
    }

    @Override
    public String getAllowedVehicleClass() {
        return "LandVehicle";
    }
}
