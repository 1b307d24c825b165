/*
 * Implements a beacon light for vehicle creator mode. Its model geometry has a bulb in group 1,
 * whose centre height is measured once. createMaterial pairs an opaque body with a translucent,
 * reflective bulb. The dialog edits the blink mode and an optional activation group. Each vehicle
 * control keeps one shared beacon list animation, and each piece is added to or removed from it.
 * An active activation button switches those animations on or off by direction.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.animation.BeaconLightPieceAnimation;
import com.pelmerio.drawbricks.animation.BeaconLightPieceListAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

public class BeaconLightPiece extends ConfigurablePiece implements ActivationButtonListener, PieceAnimationListener {
    /**
     * NaN until the first getGeometry call measures it, so getLightOffsetY returns NaN before
     * then.
     */
    private float lightOffsetY = Float.NaN;

    public BeaconLightPiece(@NonNull PieceHelper helper) {
        super(helper);

        showContentDialogOnPieceSelection = false;
        useSettingsTool = true;
    }

    @NonNull
    @Override
    public Geometry getGeometry() {
        // Reads `cachedGeometry` after this call.
        PieceHelper.loadModelGeometry(this);

        if (Float.isNaN(lightOffsetY)) {
            Box3 box3 = new Box3();

            Vector3 vector = new Vector3();

            // Reads the per-vertex group value and bounds only the vertices in group 1, the bulb.
            // The centre y of that box becomes the light offset.
            for (int i = 0; i < cachedGeometry.vertices.count(); i++) {
                float group = cachedGeometry.groups.get(i);

                if (group == 1.0f) {
                    box3.expand(vector.fromArrayBuffer(cachedGeometry.vertices, i));
                }
            }

            lightOffsetY = box3.getCenter().y;
        }

        return cachedGeometry;
    }

    @Override
    public ContentDialog createContentDialog(@NonNull MainActivity activity, @NonNull PieceView pieceView, Runnable onConfirmAction) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.beacon_light_piece_dialog);

        // Blink mode.
        ComboBox cbBlinkMode = contentDialog.findViewById(R.id.cb_blink_mode);
        cbBlinkMode.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.steady), BlinkMode.STEADY.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.slow_blink), BlinkMode.SLOW_BLINK.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.fast_blink), BlinkMode.FAST_BLINK.value()),
        });
        // Preselects the stored mode. reset stores SLOW_BLINK (value 2).
        cbBlinkMode.setSelectedItem(values.getInt("blink_mode"));

        // Separate lights.
        CheckBox cbxGroup = contentDialog.findViewById(R.id.cbx_group);
        NumberPicker npGroup = contentDialog.findViewById(R.id.np_group);

        // The presence of the `group` key is what marks the lights as separate. Without it,
        // getActivationGroup returns 0.
        if (values.containsKey("group")) {
            npGroup.setValue(values.getInt("group", 0));

            contentDialog.findViewById(R.id.group_panel).setVisibility(View.VISIBLE);
            cbxGroup.setChecked(true);
        }

        // The listener is attached after the initial setChecked, so opening the dialog keeps the
        // stored group instead of resetting it to 1.
        cbxGroup.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                npGroup.setValue(1);

                contentDialog.findViewById(R.id.group_panel).setVisibility(View.VISIBLE);
            } else {
                contentDialog.findViewById(R.id.group_panel).setVisibility(View.GONE);
            }
        });

        // Unlike BallPiece, the dialog writes straight into `values`, but only when confirmed.
        contentDialog.setOnConfirmListener(dialog -> {
            values.put("blink_mode", cbBlinkMode.getSelectedItem().id);

            if (cbxGroup.isChecked()) {
                values.put("group", npGroup.getValue());
            } else {
                // Removing the key makes getActivationGroup return 0.
                values.remove("group");
            }

            if (onConfirmAction != null) {
                onConfirmAction.run();
            }

            return true;
        });

        return contentDialog;
    }

    @Override
    public Material createMaterial(@ColorInt int... colors) {
        // The geometry must be loaded so MultiMaterial can map its groups. This call also sets
        // `lightOffsetY`.
        Geometry geometry = getGeometry();

        // `cls[0]` colours the body and defaults to 0. `cls[1]` colours the bulb and defaults to
        // "#fdc334".
        @ColorInt int[] cls = PieceHelper.parseColors(new Object[]{0, "#fdc334"}, colors);

        MeshGouraudMaterial bulbMaterial = (MeshGouraudMaterial) super.createMaterial(cls[1]);
        bulbMaterial.setEnvironmentTexture(helper.getCubeReflectionTexture());
        bulbMaterial.setOpacity(0.9f);
        bulbMaterial.setReflectivity(0.1f);

        // Index 0 is the body and index 1 the bulb, matching the group-1 bulb vertices measured in
        // getGeometry.
        Material[] materials = new Material[]{
                super.createMaterial(cls[0]),
                bulbMaterial
        };

        return MultiMaterial.createFromGeometry(geometry, materials);
    }

    @Override
    public boolean isEnabled() {
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void reset() {
        super.reset();

        values.put("blink_mode", BlinkMode.SLOW_BLINK.value());
    }

    public float getLightOffsetY() {
        return lightOffsetY;
    }

    @Override
    public int getActivationGroup(@NonNull VehicleControlManager manager, @NonNull PieceView pieceView) {
        // Reads the configuration stored on the view, not this piece's `values`.
        ContentValues values = (ContentValues) pieceView.getAttribute("config");
        return values.containsKey("group") ? values.getInt("group") : 0;
    }

    @Override
    public void onButtonPress(@NonNull VehicleControlManager manager, @NonNull VehicleControlList vehicleControlList, @NonNull PieceView pieceView) {
        ViewHolder holder = manager.getViewHolder();

        // Acts only while the activation button is active. Direction 1 enables this view's beacon
        // animation in every vehicle control's list animation, and any other direction disables
        // it.
        if (holder.activationButton.isActive()) {
            for (VehicleControl vehicleControl : vehicleControlList.getVehicleControls()) {
                for (PieceAnimation animation : vehicleControl.pieceAnimations) {
                    if (animation instanceof BeaconLightPieceListAnimation) {
                        BeaconLightPieceAnimation pieceAnimation = ((BeaconLightPieceListAnimation) animation).getPieceAnimationFor(pieceView);

                        if (pieceAnimation != null) {
                            pieceAnimation.setEnabled(holder.activationButton.getDirection() == 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateAnimation(@NonNull VehicleControlManager manager, @NonNull VehicleControl vehicleControl, @NonNull PieceView pieceView) {
        // Each vehicle control keeps at most one list animation, created and initialised on first
        // use.
        BeaconLightPieceListAnimation listAnimation = null;

        // Check if there is a list animation in the animation list.
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                listAnimation = (BeaconLightPieceListAnimation) pieceAnimation;
                break;
            }
        }

        // If there is no list animation, create a new one and add it to the list.
        if (listAnimation == null) {
            listAnimation = new BeaconLightPieceListAnimation();
            listAnimation.setActivity(helper.getActivity());
            vehicleControl.pieceAnimations.add(listAnimation.init());
        }

        // Create animation for piece and add it to list.
        BeaconLightPieceAnimation animation = listAnimation.add(pieceView);

        // Beacons that have an activation group start disabled until the button enables them.
        if (((ActivationButtonListener) pieceView.piece).getActivationGroup(manager, pieceView) > 0) {
            animation.setEnabled(false);
        }
    }

    @Override
    public void onRemoveAnimation(@NonNull VehicleControlManager manager, @NonNull VehicleControl vehicleControl, @NonNull PieceView pieceView) {
        // Removes the view from every list animation found, not only the first.
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                ((BeaconLightPieceListAnimation) pieceAnimation).remove(pieceView);
            }
        }
    }

    public enum BlinkMode {
        STEADY,
        SLOW_BLINK,
        FAST_BLINK;

        /**
         * These are the numbers stored under `blink_mode`. The default 0 is never reached, because
         * all three constants are handled.
         */
        public int value() {
            switch (this) {
                case STEADY:
                    return 1;
                case SLOW_BLINK:
                    return 2;
                case FAST_BLINK:
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * Reverse lookup of value(). It returns null for any number other than 1, 2 or 3, for
         * example 0.
         */
        public static BlinkMode valueOf(int value) {
            for (BlinkMode mode : BlinkMode.values()) {
                if (mode.value() == value) {
                    return mode;
                }
            }
            return null;
        }
    }

}
