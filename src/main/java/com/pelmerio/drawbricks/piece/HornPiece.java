/*
 * Configures a horn or siren piece and plays it while a vehicle is being driven. load fills the
 * values map with defaults or a clone, and the settings dialog writes to that map on confirm.
 * onConfigChanged then moves a copy into the piece view's "config" attribute and clears the map,
 * so load has to run again before the next dialog. At drive time, getActivationGroup preloads the
 * configured sound and returns its group, and onButtonPress plays it. Sounds whose id starts with
 * "horn" are one-shots; every other sound loops and is started or stopped by the button's
 * direction.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

public class HornPiece extends ModelPiece implements BaseConfigurablePiece, ActivationButtonListener {
    /**
     * Working copy of the "sound" id and the "group" number. It is null after onConfigChanged
     * until load runs again.
     */
    private ContentValues values;

    public HornPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        // The settings tool is offered only when an activity exists and it is in vehicle creator
        // mode.
        return activity != null && activity.isVehicleCreatorMode();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable callback) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.horn_piece_dialog);

        // Previews use a sound handler that belongs to this dialog alone. It is released on
        // confirm or on cancel, so preview playback ends with the dialog.
        SoundHandler soundHandler = new SoundHandler(activity);
        soundHandler.init();

        ComboBox comboBox = dialog.findViewById(R.id.combo_box);
        NumberPicker numberPicker = dialog.findViewById(R.id.number_picker);
        ImageView imageViewPlay = dialog.findViewById(R.id.image_view_play);

        numberPicker.setValue(values.getInt("group"));

        // The icon change is posted with runOnUiThread so the view is touched on the UI thread,
        // whatever thread reports the stop. The icon shows pause only while some sound is still
        // playing.
        soundHandler.setOnStopListener((sound) -> activity.runOnUiThread(() -> {
            int iconResource = soundHandler.isAnyPlaying() ? R.drawable.icon_pause : R.drawable.icon_play;
            imageViewPlay.setImageResource(iconResource);
        }));
        imageViewPlay.setOnClickListener((v) -> {
            // The state before the click decides the toggle: if anything is playing, the click
            // only stops it. Otherwise the selected id is loaded from "sounds/<id>.ogg" and
            // played, with 500 as the last argument for horns and 4000 for sirens.
            boolean toPause = soundHandler.isAnyPlaying();
            soundHandler.stopAll();
            if (!toPause) {
                String sound = comboBox.getSelectedItem().value;
                soundHandler.addSound(sound, "sounds/" + sound + ".ogg", true);
                soundHandler.play(sound, 1f, 1f, sound.startsWith("horn") ? 500 : 4000);
            }
            int iconResource = toPause ? R.drawable.icon_play : R.drawable.icon_pause;
            imageViewPlay.setImageResource(iconResource);
        });

        // Picking another item stops any preview and resets the icon to play, so the old sound
        // never keeps playing under a new selection.
        comboBox.setOnItemSelectedListener((dropdownItem) -> {
            imageViewPlay.setTag(false);
            imageViewPlay.setImageResource(R.drawable.icon_play);
            soundHandler.stopAll();
        });

        String hornPrefix = activity.getString(R.string.horn);
        String sirenPrefix = activity.getString(R.string.siren);
        comboBox.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(hornPrefix + " #1", "horn_1"),
                new ComboBox.DropdownItem(hornPrefix + " #2", "horn_2"),
                new ComboBox.DropdownItem(sirenPrefix + " #1", "siren_1"),
                new ComboBox.DropdownItem(sirenPrefix + " #2", "siren_2")
        });
        // Runs after setItems so the stored id can be matched against the list.
        comboBox.setSelectedItem(values.getString("sound"));

        // Values change only here; cancelling leaves the stored sound and group as they were.
        dialog.setOnConfirmListener((v) -> {
            values.put("sound", comboBox.getSelectedItem().value);
            values.put("group", numberPicker.getValue());

            soundHandler.onDestroy();

            if (callback != null) {
                callback.run();
            }

            return true;
        });
        dialog.setOnCancelListener(soundHandler::onDestroy);

        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // With no saved values, the piece starts as "horn_1" in group 1.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("sound", "horn_1");
            this.values.put("group", 1);
        } else {
            // Cloned so that edits in the dialog never change the caller's map.
            this.values = values.clone();
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The view keeps its own clone, and clearing the working map ties each configuration to
        // one load.
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    @Override
    public int getActivationGroup(VehicleControlManager vehicleControlManager, PieceView pieceView) {
        // A piece with no saved config reports group 0. Otherwise its sound is registered with the
        // vehicle's sound handler before the first press.
        if (pieceView.hasAttribute("config")) {
            final ContentValues values = (ContentValues) pieceView.getAttribute("config");
            final String sound = values.getString("sound");
            vehicleControlManager.soundHandler.addSound(sound, "sounds/" + sound + ".ogg", true);
            return values.getInt("group");
        }

        return 0;
    }

    @Override
    public void onButtonPress(VehicleControlManager vehicleControlManager, VehicleControlList vehicleControlList, PieceView pieceView) {
        // Relies on the "config" attribute having been set by onConfigChanged.
        ContentValues values = (ContentValues) pieceView.getAttribute("config");
        String sound = values.getString("sound");
        boolean isLooping = !sound.startsWith("horn");

        ViewHolder viewHolder = vehicleControlManager.getViewHolder();
        if (viewHolder.activationButton.isActive()) {
            // Volume comes from the squared distance between the piece's world position and the
            // camera, passed to SoundUtils.calculateVolume with 20000 and 0.1.
            pieceView.viewMesh.getWorldPosition(vehicleControlManager.tmpVector);

            float distance = vehicleControlManager.tmpVector.distanceToSq(vehicleControlManager.characterControl.cameraWorldPosition);
            float volume = SoundUtils.calculateVolume(distance, 20000f, 0.1f);
            long pressTime = viewHolder.activationButton.getTotalTime();

            // A looping sound starts on direction 1 and stops on direction -1; any other direction
            // leaves it unchanged.
            if (isLooping) {
                byte direction = viewHolder.activationButton.getDirection();
                if (direction == 1) {
                    vehicleControlManager.soundHandler.play(sound, volume);
                } else if (direction == -1) {
                    vehicleControlManager.soundHandler.stop(sound);
                }
            } else {
                // A one-shot horn replays on each active press. A total press time under 250
                // passes 300 as the last argument, and longer presses pass 0.
                vehicleControlManager.soundHandler.play(sound, volume, 1f, pressTime < 250 ? 300 : 0);
            }
        } else if (!isLooping) {
            vehicleControlManager.soundHandler.stop(values.getString("sound"));
        }
    }
}
