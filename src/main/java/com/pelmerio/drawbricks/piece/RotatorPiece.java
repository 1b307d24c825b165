/*
 * Configures a rotator piece that vehicle builds can use, shown only in vehicle creator mode. load
 * copies the config (or defaults) into a working set of values. The dialog edits that set, and
 * onConfigChanged publishes a copy to the view's "config" attribute and then drops the working
 * set. The working set must therefore be reloaded before the next dialog or config change. Arrow
 * helpers follow the view's create, transform and destroy callbacks, and the connector shape sits
 * at the "Connector" or "Back" marker.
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

public class RotatorPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {
    /**
     * Working copy of the config. It is set by load and is null after onConfigChanged.
     */
    private ContentValues values;
    private boolean useBackMarker = false;

    public RotatorPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, final PieceView view, Runnable callback) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.rotator_piece_dialog);
        SeekBar minAngleSeek = contentDialog.findViewById(R.id.min_angle_seek);
        SeekBar maxAngleSeek = contentDialog.findViewById(R.id.max_angle_seek);
        SeekBar motorSpeedSeek = contentDialog.findViewById(R.id.motor_speed_seek);
        NumberPicker groupNumberPicker = contentDialog.findViewById(R.id.group_number_picker);
        CheckBox invertCheck = contentDialog.findViewById(R.id.invert_check);

        // When the connector faces straight up, both angle limits can reach 180; otherwise they
        // stop at 90.
        if (isUseFrontPiece()) {
            minAngleSeek.setMaxValue(180);
            maxAngleSeek.setMaxValue(180);
        } else {
            minAngleSeek.setMaxValue(90);
            maxAngleSeek.setMaxValue(90);
        }
        minAngleSeek.setValue(values.getInt("min_angle"));
        maxAngleSeek.setValue(values.getInt("max_angle"));
        motorSpeedSeek.setValue(values.getInt("speed"));
        groupNumberPicker.setValue(values.getInt("group"));
        invertCheck.setChecked(values.getBoolean("invert"));

        contentDialog.setOnConfirmListener(o -> {
            values.put("min_angle", minAngleSeek.getValue());
            values.put("max_angle", maxAngleSeek.getValue());
            values.put("speed", motorSpeedSeek.getValue());
            values.put("group", groupNumberPicker.getValue());
            values.put("invert", invertCheck.isChecked());
            if (callback != null) {
                callback.run();
            }
            return true;
        });
        return contentDialog;
    }

    public static ContentValues getDefaultValues() {
        final ContentValues values = new ContentValues();
        values.put("min_angle", 90);
        values.put("max_angle", 90);
        values.put("speed", 50);
        values.put("group", 1);
        values.put("invert", false);
        return values;
    }

    @Override
    public void load(ContentValues values) {
        // Cloning keeps dialog edits from touching the caller's values until onConfigChanged
        // publishes them.
        this.values = values != null ? values.clone() : getDefaultValues();
    }

    @Override
    public boolean isEnabled() {
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void onDestroy(PieceView view) {
        ArrowHelper.destroy(view);
    }

    @Override
    public void onCreate(PieceView view) {
        ArrowHelper.create(view);
    }

    @Override
    public void onTransform(PieceView view) {
        ArrowHelper.update(view);
    }

    @Override
    public void onConfigChanged(PieceView view) {
        // Publishes a clone, so the view's stored config stays separate from any later working
        // copy.
        view.setAttribute("config", values.clone());
        ArrowHelper.update(view);
        values = null;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // The back marker is used only after setUseBackMarker(true). A missing marker yields null
        // rather than a shape.
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }
        Vector3 markerOrigin = marker.getCenter();
        // A 4×4×4 box is built and its vertices are moved to the marker's center, giving a small
        // cube at the connection point.
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), markerOrigin.x, markerOrigin.y, markerOrigin.z);
        return new PolyhedronShape[]{new PolyhedronShape(builder)};
    }

    @Override
    public boolean isUseFrontPiece() {
        Marker connector = getMarkerByName("Connector");
        // The connector counts as front-facing when its direction is approximately +Y.
        return connector.getDirection().isAlmostEquals(Vector3.up);
    }

    @Override
    public void setUseBackMarker(boolean useBackMarker) {
        this.useBackMarker = useBackMarker;
    }
}
