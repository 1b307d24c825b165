/*
 * Marks socket pieces whose filename starts with "socket_receptacle" as receptacles. In vehicle
 * creator mode, receptacles whose "Connector" marker is tagged "Hinge" become configurable joints.
 * Such joints show arrow gizmos through ArrowHelper on create, transform and destroy. Their
 * dialog, shared with the rotator piece, edits angle limits, motor speed, group and inversion.
 * Settings live in a private ContentValues that load fills, the dialog edits, and onConfigChanged
 * copies onto the piece view as its "config" attribute before clearing it, so load must run before
 * each dialog.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.myg.R;

public class SocketPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {
    /**
     * Set only from the filename in setFilename and read by isReceptacle and isUseSettingsTool.
     */
    private boolean receptacle = false;
    private ContentValues values;

    public SocketPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public void setFilename(String filename) {
        super.setFilename(filename);
        receptacle = filename.startsWith("socket_receptacle");
    }

    public boolean isReceptacle() {
        return receptacle;
    }

    @Override
    public boolean isEnabled() {
        MainActivity activity = helper.getActivity();
        return activity.isVehicleCreatorMode();
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // Guarded by the same test as onCreate and onTransform, so arrow removal follows the same
        // condition as arrow creation.
        if (isUseSettingsTool()) {
            ArrowHelper.destroy(pieceView);
        }
    }

    @Override
    public void onCreate(PieceView pieceView) {
        if (isUseSettingsTool()) {
            ArrowHelper.create(pieceView);
        }
    }

    @Override
    public void onTransform(PieceView pieceView) {
        if (isUseSettingsTool()) {
            ArrowHelper.update(pieceView);
        }
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        Marker marker = getMarkerByName("Connector");
        // True only for hinge receptacles edited in vehicle creator mode; a plain socket, or a
        // receptacle whose connector carries another tag, gets no arrows and no settings tool.
        return activity != null && activity.isVehicleCreatorMode() && receptacle &&
                marker.tag.equals("Hinge");
    }

    // Dialog

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable runnable) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.rotator_piece_dialog);
        SeekBar minAngle = dialog.findViewById(R.id.min_angle_seek);
        SeekBar maxAngle = dialog.findViewById(R.id.max_angle_seek);
        SeekBar speed = dialog.findViewById(R.id.motor_speed_seek);
        NumberPicker group = dialog.findViewById(R.id.group_number_picker);
        CheckBox invert = dialog.findViewById(R.id.invert_check);
        // Both angle limits are capped at 90 on their bars, while the speed bar keeps the range
        // set by the layout.
        minAngle.setMaxValue(90);
        maxAngle.setMaxValue(90);
        minAngle.setValue(values.getInt("min_angle"));
        maxAngle.setValue(values.getInt("max_angle"));
        speed.setValue(values.getInt("speed"));
        group.setValue(values.getInt("group"));
        invert.setChecked(values.getBoolean("invert"));
        // Values are written back only on confirm, and the callback runs after they are in place;
        // returning true lets the dialog close.
        dialog.setOnConfirmListener(e -> {
            values.put("min_angle", minAngle.getValue());
            values.put("max_angle", maxAngle.getValue());
            values.put("speed", speed.getValue());
            values.put("group", group.getValue());
            values.put("invert", invert.isChecked());
            if (runnable != null) {
                runnable.run();
            }
            return true;
        });
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // A null argument falls back to the rotator defaults; otherwise the values are cloned, so
        // dialog edits do not touch the caller's object until onConfigChanged publishes a copy.
        this.values = values == null ? RotatorPiece.getDefaultValues() : values.clone();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Publishes a copy as the view's config and refreshes the arrows for the new settings,
        // then drops the working values, so load has to be called again before the next dialog.
        pieceView.setAttribute("config", values.clone());
        ArrowHelper.update(pieceView);
        values = null;
    }

    // Attach

    @Override
    public boolean isUseFrontPiece() {
        return false;
    }

    @Override
    public void setUseBackMarker(boolean value) {
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        Vector3 center = getMarkerByName("Back").getCenter();
        // A 4×4×4 box is built around the origin and its vertices moved to the Back marker's
        // center, giving the single connector volume.
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), center.x, center.y, center.z);
        return new PolyhedronShape[]{new PolyhedronShape(builder)};
    }
}
