/*
 * Configurable piston piece whose settings (maximum distance, speed, engine group) live in a
 * ContentValues edited through a dialog. load must run first to fill the values from a clone of
 * the config or from defaults. The dialog reads those values and writes them back on confirm.
 * onConfigChanged stores a copy on the piece instance and drops its own, so load must run again
 * before the next dialog. Connector collision uses a 4-unit box at one of two markers.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class PistonPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {

    private boolean useBackMarker = false;
    /**
     * Null until load, and null again after onConfigChanged; createContentDialog reads it without
     * a check.
     */
    private ContentValues values;

    public PistonPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView piece, Runnable listener) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.piston_piece_dialog);
        NumberPicker maxDistPicker = dialog.findViewById(R.id.piston_piece_dialog_max_dist);
        SeekBar speedSeekBar = dialog.findViewById(R.id.piston_piece_dialog_speed);
        NumberPicker engineGroupPicker = dialog.findViewById(R.id.piston_piece_dialog_engine_group);
        maxDistPicker.setValue(values.getFloat("max_dist"));
        speedSeekBar.setValue(values.getInt("speed"));
        engineGroupPicker.setValue(values.getInt("group"));
        // The values change only here, on confirm, after which the optional listener runs.
        dialog.setOnConfirmListener(button -> {
            values.put("max_dist", maxDistPicker.getValue());
            values.put("speed", speedSeekBar.getValue());
            values.put("group", engineGroupPicker.getValue());
            if (listener != null) listener.run();
            return true;
        });
        return dialog;
    }

    /**
     * Used when load gets a null config: distance 6 as a float, speed 50 and engine group 1,
     * matching the getFloat and getInt calls the dialog makes.
     */
    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("max_dist", 6f);
        values.put("speed", 50);
        values.put("group", 1);
        return values;
    }

    @Override
    public void load(ContentValues config) {
        // Works on a clone, so dialog edits reach the instance only through onConfigChanged.
        values = config != null ? config.clone() : getDefaultValues();
    }

    @Override
    public boolean isEnabled() {
        // Enabled only while the activity is in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void onConfigChanged(PieceView instance) {
        instance.setAttribute("config", values.clone());
        // Clearing values ends the edit; a later dialog needs another load.
        values = null;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // Uses "Back" after setUseBackMarker(true), otherwise "Connector". Returns null when the
        // model has no such marker.
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) return null;
        Vector3 position = marker.getCenter();
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), position.x, position.y, position.z);
        return new PolyhedronShape[] { new PolyhedronShape(builder) };
    }

    @Override
    public Mesh createMesh(Material material) {
        Mesh mesh = super.createMesh(material);
        // Turns off frustum culling for this mesh, so the renderer does not drop it based on its
        // bounds.
        mesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        return mesh;
    }

    @Override
    public void setUseBackMarker(boolean value) {
        useBackMarker = value;
    }

    @Override
    public boolean isUseFrontPiece() {
        return false;
    }
}
