/*
 * Recolors placed pieces with the color picker's current colors and an opacity taken from the
 * tool's slider. It recolors either the single piece that was tapped or, with the replace-all box
 * ticked, every piece whose primary color nearly matches it. onActionSelection picks the targets
 * and hands each one to paint. paint sets the colors, decides whether the opacity counts as
 * transparent and lets the piece veto the change through onPaint. It then updates the instanced
 * sub-mesh, or rewrites the raw geometry group string and rebuilds the view mesh's material. The
 * tool's options are reset each time it becomes the current tool.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.jbstudio.dndroid.R;

public class PaintBucketTool extends Tool {
    public PaintBucketTool(MainActivity activity) {
        super(activity);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool lastTool, Tool currentTool) {
        // Selecting the tool restores full opacity and single-piece mode; switching away from it
        // resets the color picker instead.
        if (currentTool == this) {
            SeekBar opacityBar = toolOptionsView.findViewById(R.id.bar_opacity);
            opacityBar.setValue(100);

            CheckBox replaceAllCheckBox = toolOptionsView.findViewById(R.id.check_replace_all);
            replaceAllCheckBox.setChecked(false);
        }
        else if (lastTool == this) {
            activity.getColorPicker().reset();
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        if (!PieceHelper.isPiece(intersection.object)) {
            return;
        }

        PieceView pieceView = (PieceView) intersection.object.getTag();

        CheckBox replaceAllCheckBox = toolOptionsView.findViewById(R.id.check_replace_all);
        if (replaceAllCheckBox.isChecked()) {
            // The clicked piece's primary color is read once before the loop, since painting
            // replaces the colors of each match and the comparison must keep using the original
            // color.
            int color = pieceView.colors[0];

            for (Object3D object : activity.objects) {
                // Objects without a PieceView tag are skipped.
                if (!(object.getTag() instanceof PieceView)) continue;
                PieceView currentPieceView = (PieceView) object.getTag();
                // Matching uses near-equality of primary colors, so slightly different shades are
                // repainted too.
                if (ColorUtils.isAlmostEquals(currentPieceView.colors[0], color)) {
                    paint(currentPieceView);
                }
            }
        }
        else {
            paint(pieceView);
        }
    }

    public void paint(PieceView pieceView) {
        pieceView.colors = activity.getColors();

        SeekBar opacityBar = toolOptionsView.findViewById(R.id.bar_opacity);
        float opacity = opacityBar.getValue() / 100f;
        boolean isTransparent;

        // Only opacities from 45 to 95 percent count as transparent. A slider value of 70 gives
        // 0.7 and a blended material, while 30 gives 0.3 and false, so the material stays opaque
        // though the alpha set below is still 0.3.
        if (opacity >= 0.45f && opacity <= 0.95f) {
            isTransparent = true;

            // Pieces that refuse transparency fall back to full opacity, and the slider is moved
            // back to 100 so the options match what was applied.
            if (!pieceView.acceptsTransparency()) {
                AppUtils.showToast(activity, com.pelmerio.drawbricks.myg.R.string.this_piece_does_not_accept_transparency);
                opacityBar.setValue(100);

                opacity = 1f;
                isTransparent = false;
            }
        }
        else {
            isTransparent = false;
        }

        // Alpha is written into the primary color only; the other colors keep whatever alpha
        // getColors supplied.
        pieceView.colors[0] = ColorUtils.setAlpha(pieceView.colors[0], opacity);

        Piece piece = pieceView.piece;
        // A false result from the piece's own onPaint ends here, leaving the new colors on the
        // view but no mesh or material updated.
        if (!piece.onPaint(pieceView, opacity, pieceView.colors)) {
            return;
        }

        // Instanced views only recolor their sub-mesh with the primary color; no material is
        // built, so the transparency settings are not applied on this path.
        if (pieceView.useInstancedMesh) {
            pieceView.instancedMesh.updateSubMesh(pieceView.subMeshId, pieceView.colors[0]);
        }
        else if (piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceView.piece;
            ContentValues values = (ContentValues) pieceView.getAttribute("config");

            if (piece instanceof RawGeometryPiece && values.containsKey("groups")) {
                // For raw geometry with color groups, a raycast against this view's mesh gives the
                // face that was hit; when it misses, the group list is left as it was.
                RaycastHit<Object3D> intersection = activity.raycaster.intersectObject(pieceView.viewMesh);
                if (intersection.hasHit) {
                    String[] groups = values.getStringArray("groups");

                    int[] indexRef = new int[1];
                    // indexRef receives the group's position in the array so the rewritten entry
                    // can replace it; a null group means the face belongs to none and the method
                    // stops without updating the material.
                    String[] group = RawGeometryPiece.getGroupByFaceIndex(groups, intersection.faceIndex, indexRef);
                    if (group == null) {
                        return;
                    }

                    group[2] = "#" + ColorUtils.toHexString(pieceView.colors[0]);
                    // Each group is a comma-joined string whose third field holds the color as #
                    // plus hex.
                    groups[indexRef[0]] = StringUtils.join(group, ',');
                    values.put("groups", groups);
                }
            }

            // The piece is loaded with this view's config only while its material is built, and
            // restoreState afterwards returns it to its earlier values, so the two calls must stay
            // paired around createMaterial.
            configurablePiece.saveState().load(values);

            Material material = configurablePiece.createMaterial(pieceView.colors);
            if (isTransparent) {
                material.setOpacity(opacity);
                material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
            }

            pieceView.viewMesh.setMaterial(material);

            configurablePiece.restoreState();
        }
        else {
            Material material = piece.createMaterial(pieceView.colors);
            if (isTransparent) {
                material.setOpacity(opacity);
                material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
            }
            pieceView.viewMesh.setMaterial(material);
        }
    }
}
