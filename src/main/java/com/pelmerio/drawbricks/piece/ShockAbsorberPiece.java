/*
 * Makes a configurable piece with one connector box and two integer settings, stiffness and
 * damping. load fills a working copy from saved values or from the defaults 100 and 60. The dialog
 * writes into that copy when it is confirmed. onConfigChanged passes a clone to the view's
 * "config" attribute and clears the copy.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class ShockAbsorberPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {
    /**
     * Chooses the marker that getConnectorShapes uses: "Back" when true, "Connector" otherwise.
     */
    private boolean useBackMarker = false;
    private ContentValues values;

    public ShockAbsorberPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        // A missing marker yields null rather than an empty array.
        if (marker == null) {
            return null;
        }
        Vector3 center = marker.getCenter();
        // The vertices of a 4 by 4 by 4 box are shifted by the marker center, giving a one-element
        // shape array.
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), center.x, center.y, center.z);
        PolyhedronShape shape = new PolyhedronShape(builder);
        return new PolyhedronShape[]{shape};
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable action) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.shock_absorber_piece_dialog);
        SeekBar seekBarStiffness = dialog.findViewById(R.drawable.notification_tile_bg);
        SeekBar seekBardamping = dialog.findViewById(R.drawable.lg_selector_real_name_submit);
        seekBarStiffness.setValue(values.getInt("stiffness"));
        seekBardamping.setValue(values.getInt("damping"));
        // The working copy changes only here, when the dialog is confirmed.
        dialog.setOnConfirmListener(view -> {
            values.put("stiffness", seekBarStiffness.getValue());
            values.put("damping", seekBardamping.getValue());
            if (action != null) action.run();
            return true;
        });
        return dialog;
    }

    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("stiffness", 100);
        values.put("damping", 60);
        return values;
    }

    @Override
    public void load(ContentValues values) {
        // Cloning keeps edits off the caller's object; a null input falls back to the defaults.
        this.values = values == null ? getDefaultValues() : values.clone();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        // After this the dialog cannot run until load is called again, since it reads values.
        values = null;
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
