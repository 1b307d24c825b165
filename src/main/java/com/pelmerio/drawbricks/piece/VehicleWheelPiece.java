/*
 * Represents a wheel piece that is configured through a dialog holding a power slider and an
 * engine picker. It uses the same staging as the engine: load copies values, and onConfigChanged
 * commits them to the view's "config" attribute. calculateEngineForce uses the linked engine's
 * force when the group contains that engine, and otherwise falls back to the wheel's own power and
 * engineForce. The settings tool is offered only while the vehicle creator's current class is a
 * land vehicle.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehiclePieceGroup;
import com.pelmerio.drawbricks.vehiclecreator.PieceChooser;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

public class VehicleWheelPiece extends VehiclePiece implements BaseConfigurablePiece {
    private byte power = 1;
    /**
     * Default is 100, a quarter of the engine's default of 400.
     */
    private short engineForce = 100;

    /**
     * Staged config; createContentDialog reads it, so load must run before the dialog is built.
     */
    private ContentValues values;

    public VehicleWheelPiece(PieceHelper helper) {
        super(helper);
    }

    public byte getPower() {
        return power;
    }

    public void setPower(byte power) {
        this.power = (byte) Mathf.clamp(power, 0, 10);
    }

    public void setEngineForce(short engineForce) {
        this.engineForce = engineForce;
    }

    public boolean isTrainWheel() {
        String filenameWithoutExtension = getFilenameWithoutExtension();
        return filenameWithoutExtension.equals("vehicle_wheel10") || filenameWithoutExtension.equals("vehicle_wheel13");
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        VehicleCreatorManager vehicleCreatorManager = activity != null ? activity.getVehicleCreatorManager() : null;
        // Returns false when there is no activity or vehicle creator manager.
        return vehicleCreatorManager != null && vehicleCreatorManager.getCurrentVehicleClass().isLandVehicle();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onComplete) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.vehicle_wheel_piece_dialog);
        SeekBar seekBar = dialog.findViewById(R.id.seekbar);
        // The slider shows power × 10, so a stored 1 appears as 10; load always seeds "power" when
        // no config exists.
        seekBar.setValue(values.getFloat("power") * 10);
        ContentDialog.OnConfirmListener onConfirm = v -> {
            // Converts back, so a slider value of 10 stores power 1.
            values.put("power", seekBar.getValue() / 10);
            if (onComplete != null) onComplete.run();
            return true;
        };
        // Engine configuration.
        String enginePieceUid = values.getString("engine_uid", "-1");
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_help);
        // "-1" means no engine is linked. Once linked, the engine's image replaces the help icon.
        if (!enginePieceUid.equals("-1")) {
            drawable = new BitmapDrawable(activity.getResources(), VehicleEnginePiece.getImageByUID(activity, enginePieceUid));
        }
        TextView textView = dialog.findViewById(R.id.engine_button);
        // The drawable gets explicit 48dp bounds, because setCompoundDrawables draws using the
        // bounds already set.
        int size = (int) UnitUtils.dpToPx(48);
        drawable.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(null, drawable, null, null);
        textView.setOnClickListener(v -> {
            VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
            PieceChooser pieceChooser = new PieceChooser(activity);
            pieceChooser.setTextResId(R.string.select_engine);
            pieceChooser.setSelectedPieceUID(values.getString("engine_uid", "-1"));
            pieceChooser.setPieceId(2986);
            // Choosing an engine stores its uid, sets the slider to 0, and runs onConfirm, which
            // writes power 0 and calls onComplete. The linked engine then supplies the force.
            pieceChooser.init(uid -> {
                vehicleCreatorManager.setPieceChooser(null);
                values.put("engine_uid", uid);
                seekBar.setValue(0);
                onConfirm.onConfirm(null);
                return true;
            });
            vehicleCreatorManager.setPieceChooser(pieceChooser);
            // The dialog closes while the chooser is shown; the commit happens later through
            // onConfirm in the chooser callback.
            dialog.dismiss();
        });
        dialog.setOnConfirmListener(onConfirm);
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("power", (float) power);
        } else {
            this.values = values.clone();
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    public int calculateEngineForce(VehiclePieceGroup group, PieceView pieceView) {
        ContentValues values = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        // If the linked engine is in the group, its own calculation is used, including its scale,
        // and the wheel's power is ignored.
        if (values != null && values.containsKey("engine_uid")) {
            String engineUid = values.getString("engine_uid");
            for (PieceView enginePieceView : group.enginePieces) {
                if (enginePieceView.hasAttribute("uid") && enginePieceView.getAttribute("uid").equals(engineUid)) {
                    return ((VehicleEnginePiece) enginePieceView.piece).calculateEngineForce(enginePieceView);
                }
            }
        }
        // Fallback when there is no engine_uid or its engine is not in group.enginePieces. Power 1
        // gives 1/10 * 100 * 10000 = 100000.
        float power = values != null ? values.getFloat("power", this.power) : this.power;
        return Mathf.ceil((power / 10) * engineForce * VehicleEnginePiece.ENGINE_FORCE_SCALE);
    }
}
