/*
 * Lets the user resize a configurable piece and previews the result in a 3D view inside the
 * dialog. Three number pickers hold the size along X, Y and Z, and the piece's scale mode decides
 * which pickers are shown and which are kept equal. Every value change resizes a working piece,
 * copies its new geometry into the preview mesh and refits the camera. Apply turns the picker
 * values into scale ratios against the piece's current size and passes them to the confirm
 * listener.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.ConfigurablePieceDisplay;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;

public class ScalablePieceDialog extends ContentDialog {
    private final Piece piece;
    private final PieceView pieceView;

    public ScalablePieceDialog(MainActivity activity, PieceView pieceView) {
        super(activity, R.layout.scalable_piece_dialog);
        // The preview calls setDimension on this clone() result, while the apply handler reads the
        // size it started from through pieceView.piece.
        this.piece = pieceView.piece.clone();
        this.pieceView = pieceView;
    }

    @Override
    public void create() {
        GLTextureView glTextureView = findViewById(R.id.contentView);
        Scene scene = glTextureView.getRenderer().getScene();

        // An empty geometry of the same class as the piece's, so that the update step can refill
        // it with geometry.copy on each change.
        Geometry geometry = piece.getGeometry() instanceof IndexedGeometry ? new IndexedGeometry() : new Geometry();
        Mesh mesh = new Mesh(geometry, piece.createMaterial(pieceView.colors));
        // Gives the preview the same orientation as the piece in the main scene.
        mesh.quaternion.copy(pieceView.colliderMesh.quaternion);
        scene.addChild(mesh);

        Piece.ScaleMode scaleMode = piece.getScaleMode();
        NumberPicker nucScaleX = findViewById(R.id.nucScaleX);
        NumberPicker nucScaleY = findViewById(R.id.nucScaleY);
        NumberPicker nucScaleZ = findViewById(R.id.nucScaleZ);
        Vector3 minScale = piece.getMinScale();
        Vector3 maxScale = piece.getMaxScale();

        float scaleStep = piece.getScaleStep();
        nucScaleX.setStep(scaleStep);
        nucScaleY.setStep(scaleStep);
        nucScaleZ.setStep(scaleStep);

        // With a step of one or more the lowest value is one step (a step of 1 gives a minimum of
        // 1) and minScale is ignored; below that, the piece's own minima apply.
        if (scaleStep >= 1f) {
            nucScaleX.setMinValue(scaleStep);
            nucScaleY.setMinValue(scaleStep);
            nucScaleZ.setMinValue(scaleStep);
        } else {
            nucScaleX.setMinValue(minScale.x);
            nucScaleY.setMinValue(minScale.y);
            nucScaleZ.setMinValue(minScale.z);
        }

        nucScaleX.setMaxValue(maxScale.x);
        nucScaleY.setMaxValue(maxScale.y);
        nucScaleZ.setMaxValue(maxScale.z);

        // ALL_UNIFORM shows only the X picker, HORIZONTAL_UNIFORM hides Z because X and Z move
        // together, and VERTICAL_UNIFORM hides Y because X and Y move together.
        if (scaleMode == Piece.ScaleMode.ALL_UNIFORM) {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.size);
            findViewById(R.id.tvScaleYLabel).setVisibility(View.GONE);
            findViewById(R.id.separator_scalable_dialog).setVisibility(View.GONE);
            nucScaleY.setVisibility(View.GONE);
            nucScaleZ.setVisibility(View.GONE);
        } else if (scaleMode == Piece.ScaleMode.HORIZONTAL_UNIFORM) {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.size);
            findViewById(R.id.separator_scalable_dialog).setVisibility(View.GONE);
            nucScaleZ.setVisibility(View.GONE);
        } else if (scaleMode == Piece.ScaleMode.VERTICAL_UNIFORM) {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.height);
            findViewById(R.id.tvScaleYLabel).setVisibility(View.GONE);
            nucScaleY.setVisibility(View.GONE);
        }

        ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                // The Z picker feeds the second argument and the Y picker the third, following the
                // argument order of setDimension.
                piece.setDimension(nucScaleX.getValue(), nucScaleZ.getValue(), nucScaleY.getValue());
                geometry.copy(piece.getGeometry());
                fitCameraToObject(mesh);
            }
        };

        // Keeps linked axes equal. In HORIZONTAL_UNIFORM a change on X or Z is written to both,
        // and Y stays free. In VERTICAL_UNIFORM a change on X or Y is written to both, and Z stays
        // free.
        NumberPicker.OnValueChangeListener scaleOnValueChangeListener = (numberPicker, newValue) -> {
            if (scaleMode == Piece.ScaleMode.ALL_UNIFORM) {
                nucScaleX.setValue(newValue);
                nucScaleY.setValue(newValue);
                nucScaleZ.setValue(newValue);
            } else if (scaleMode == Piece.ScaleMode.HORIZONTAL_UNIFORM && numberPicker != nucScaleY) {
                nucScaleX.setValue(newValue);
                nucScaleZ.setValue(newValue);
            } else if (scaleMode == Piece.ScaleMode.VERTICAL_UNIFORM && numberPicker != nucScaleZ) {
                nucScaleX.setValue(newValue);
                nucScaleY.setValue(newValue);
            }

            configurablePieceDisplay.update();
        };

        nucScaleX.setOnValueChangeListener(scaleOnValueChangeListener);
        nucScaleY.setOnValueChangeListener(scaleOnValueChangeListener);
        nucScaleZ.setOnValueChangeListener(scaleOnValueChangeListener);

        // Sizes are divided by 32 to get picker values, so a width of 64 shows as 2.
        nucScaleX.setValue(pieceView.width * 0.03125f);
        nucScaleY.setValue(pieceView.height * 0.03125f);
        nucScaleZ.setValue(pieceView.depth * 0.03125f);

        findViewById(R.id.applyButton).setOnClickListener(view -> {
            Vector3 scale = new Vector3();
            // Ratio of the new size to the current one: picker value 2 on a piece 32 wide gives 2
            // × 32 / 32 = 2.
            scale.x = nucScaleX.getValue() * 32f / pieceView.piece.getWidth();
            scale.y = nucScaleY.getValue() * 32f / pieceView.piece.getHeight();
            scale.z = nucScaleZ.getValue() * 32f / pieceView.piece.getDepth();

            // The dialog stays open if the listener returns false and closes when no listener is
            // set.
            if (onConfirmListener == null || onConfirmListener.onConfirm(scale)) {
                dismiss();
            }
        });

        // Renders the preview once with the starting values.
        configurablePieceDisplay.update();
    }
}
