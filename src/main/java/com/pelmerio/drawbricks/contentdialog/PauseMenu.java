/*
 * Pause dialog whose Exit, Resume and Save-and-exit buttons act differently depending on whether
 * the activity is in character control mode, vehicle creator mode or neither. create wires one
 * shared click listener to the buttons once, and show reconfigures labels, visibility and
 * cancelability on every opening before pausing the character control. In character control mode
 * the dialog cannot be cancelled, so it is left through Exit or Resume, and both of those resume
 * the character control.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.myg.R;

public class PauseMenu extends CustomContentDialog {
    private final MainActivity activity;

    public PauseMenu(MainActivity activity) {
        super(activity, R.layout.pause_menu, true);
        this.activity = activity;

        create();
    }

    @Override
    public void create() {
        View.OnClickListener onClickListener = v -> {
            // The mode is read at click time rather than in create, so the same listener follows
            // mode changes between openings.
            boolean characterControlMode = activity.isCharacterControlMode();
            CharacterControl characterControl = characterControlMode ? activity.getCharacterControl() : null;

            switch (v.getId()) {
                case R.id.Exit:
                    // Exit dismisses first, then takes one path: character control is resumed with
                    // false and told of the exit, vehicle creator mode drops its manager, and
                    // otherwise the activity finishes.
                    dismiss();

                    if (characterControlMode) {
                        characterControl.resume(false);
                        characterControl.onExitButtonClick();
                    } else if (activity.isVehicleCreatorMode()) {
                        activity.setVehicleCreatorManager(null);
                    } else activity.finish();
                    break;
                case R.id.Resume:
                    if (characterControlMode) characterControl.resume(true);
                    dismiss();
                    break;
                case R.id.SaveAndExit:
                    dismiss();
                    // The activity finishes whether or not the save succeeded; only the toast
                    // depends on the result, and the preloader is closed in both cases.
                    activity.fileManager.saveAsync(result -> {
                        activity.preloaderDialog.close();

                        if (result) AppUtils.showToast(activity, R.string.successfully_saved_file);
                        activity.finish();
                    });
                    break;
            }
        };

        LinearLayout linearLayout = findViewById(R.id.ContainerView);

        // Only direct Button children of the container get the listener; any other child view is
        // skipped.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (linearLayout.getChildAt(i) instanceof Button) {
                linearLayout.getChildAt(i).setOnClickListener(onClickListener);
            }
        }

        loadAdView();
        created = true;
    }

    @Override
    public void show() {
        TextView exitButton = findViewById(R.id.Exit);
        TextView saveAndExitButton = findViewById(R.id.SaveAndExit);

        // Resets the buttons to their default state.
        exitButton.setText(R.string.exit);
        saveAndExitButton.setVisibility(View.VISIBLE);
        setCancelable(true);

        if (activity.isCharacterControlMode()) {
            setCancelable(false);
            saveAndExitButton.setVisibility(View.GONE);

            CharacterControl characterControl = activity.getCharacterControl();
            CharacterControl.State state = characterControl.getState();

            switch (state) {
                case USING_VEHICLE:
                    exitButton.setText(R.string.exit_vehicle);
                    break;
                case USING_MINIGAME:
                    exitButton.setText(R.string.exit_minigame);
                    break;
                case PLAYING:
                    exitButton.setText(R.string.exit_character);
                    break;
                // Any other character control state returns before super.show(), so the dialog
                // does not appear and the control is not paused.
                default:
                    return;
            }

            // Reached only after a label was chosen, so the control is paused only when the dialog
            // is actually about to be shown.
            characterControl.pause();
        } else if (activity.isVehicleCreatorMode()) {
            saveAndExitButton.setVisibility(View.GONE);
        }

        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.Star).setVisibility(View.GONE);
        }

        super.show();
    }
}
