/*
 * A thruster piece for vehicles. It keeps four settings in a ContentValues (power, accel, decel
 * and activation group), edits them in a dialog, and joins a thruster animation that is shared per
 * vehicle control. load must run before createContentDialog, because the dialog reads the values
 * field directly. onConfigChanged copies the values into the piece view's "config" attribute and
 * then clears the field, so load is needed again before the next dialog. getActivationGroup reads
 * the group back from that attribute.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.animation.ThrusterPieceAnimation;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public class ThrusterPiece extends ModelPiece implements ActivationButtonListener, BaseConfigurablePiece, PieceAnimationListener {
    private ContentValues values;

    public ThrusterPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isUseSettingsTool() {
        // The settings tool is offered only when an activity exists and is in vehicle creator
        // mode.
        MainActivity activity = helper.getActivity();
        return activity != null && activity.isVehicleCreatorMode();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onChange) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.thruster_piece_dialog);

        SeekBar powerBar = dialog.findViewById(com.jbstudio.dndroid.R.drawable.notification_bg_low_pressed);
        SeekBar accelBar = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_rl_input_normal);
        SeekBar decelBar = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_shape_bg_white_border_1_radius_8);

        // Power is shown × 10 on the bar and divided by 10 on confirm, so the default power of 5
        // appears as 50 and a bar value of 35 is stored as 3.5.
        powerBar.setValue(values.getFloat("power") * 10);
        accelBar.setValue(values.getInt("accel"));
        decelBar.setValue(values.getInt("decel"));

        NumberPicker groupPicker = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_detection_right_extend_bg);
        groupPicker.setValue(values.getInt("group"));

        dialog.setOnConfirmListener(view -> {
            values.put("power", powerBar.getValue() / 10f);
            values.put("accel", (int) accelBar.getValue());
            values.put("decel", (int) decelBar.getValue());
            values.put("group", groupPicker.getValue());

            if (onChange != null) {
                onChange.run();
            }
            return true;
        });

        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // Without saved values, defaults are used: power 5, accel 100, decel 0, group 1.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("power", 5f);
            this.values.put("accel", 100);
            this.values.put("decel", 0);
            this.values.put("group", 1);
        } else {
            // The values are cloned, so confirming the dialog writes into this piece's copy and
            // not into the caller's object.
            this.values = values.clone();
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // A clone is stored, so the attribute is separate from the field, which is then set to
        // null.
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    @Override
    public void onCreate(PieceView pieceView) {
        super.onCreate(pieceView);
        // Unique ID
        if (!pieceView.hasAttribute("uid")) {
            // The uid is set only once; a piece view that already has one keeps it across onCreate
            // calls.
            pieceView.setAttribute("uid", StringUtils.randomShortUUID());
        }
    }

    @Override
    public void onCreateAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
        // All thrusters of one vehicle control share a single ThrusterPieceAnimation. The first
        // thruster creates it and registers it after init, and later thrusters find it in the
        // list.
        PieceListAnimation pieceAnimation = null;
        for (PieceAnimation animation : vehicleControl.pieceAnimations) {
            if (animation instanceof ThrusterPieceAnimation) {
                pieceAnimation = (ThrusterPieceAnimation) animation;
                break;
            }
        }
        if (pieceAnimation == null) {
            pieceAnimation = new ThrusterPieceAnimation(vehicleControl);
            vehicleControl.pieceAnimations.add(pieceAnimation.init());
        }

        pieceAnimation.add(pieceView);

        // Each thruster added registers the thruster sound and asks for the explosion particle
        // emitters.
        vehicleControlManager.soundHandler.addSound("thruster_piece", "sounds/thruster_piece.ogg", true);
        vehicleControlManager.characterControl.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    public void onRemoveAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            // Removes this view from every thruster animation in the list, not only the first one
            // found.
            if (pieceAnimation instanceof ThrusterPieceAnimation) {
                ((ThrusterPieceAnimation) pieceAnimation).remove(pieceView);
            }
        }
    }

    @Override
    public int getActivationGroup(VehicleControlManager vehicleControlManager, PieceView pieceView) {
        // Falls back to group 1, the same value load uses as its default, when no config was
        // saved.
        return pieceView.hasAttribute("config") ? ((ContentValues)pieceView.getAttribute("config")).getInt("group") : 1;
    }

    @Override
    public void onButtonPress(VehicleControlManager vehicleControlManager, VehicleControlList vehicleControlList, PieceView pieceView) {

    }
}
