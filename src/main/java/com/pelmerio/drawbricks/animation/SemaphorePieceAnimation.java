/*
 * Drives the three lights of each semaphore piece by setting entries 1 to 3 of the piece's
 * multi-material to either its default material or a colored one. Each piece keeps its own cycle
 * time, which advances every frame, while the material pass is throttled to once per 0.1 of
 * accumulated delta. Timings and colors come from the piece's config attribute, or from the
 * semaphore defaults when it has none. onDestroy puts every tracked light back to the default
 * material.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SemaphorePiece;

import java.util.ArrayList;

public class SemaphorePieceAnimation extends PieceListAnimation {
    private final ArrayList<PieceView> pieces = new ArrayList<>();
    private final SparseArray<Material> materials = new SparseArray<>();
    /**
     * Per-piece cycle time keyed by collider mesh id; a missing entry reads as 0, so a newly added
     * piece starts a fresh cycle.
     */
    private final SparseArray<Float> elapsedTimes = new SparseArray<>();
    /**
     * Starts at the threshold so the very first update already sets the lights.
     */
    private float updateTime = 0.1f;
    private final ContentValues defaultConfig = SemaphorePiece.getDefaultValues();

    @Override
    public Boolean add(PieceView pieceView) {
        return pieces.add(pieceView);
    }

    @Override
    public void remove(PieceView pieceView) {
        pieces.remove(pieceView);
    }

    @Override
    public void update(float delta) {
        for (PieceView pieceView : this.pieces) {
            int id = pieceView.colliderMesh.id;
            float elapsed = this.elapsedTimes.get(id, 0f);
            byte finishedCount = 0;
            if (this.updateTime >= 0.1f) {
                MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
                SemaphorePiece piece = (SemaphorePiece) pieceView.piece;
                ContentValues attribute = pieceView.hasAttribute("config") ?
                        (ContentValues) pieceView.getAttribute("config") : this.defaultConfig;
                Material defaultMaterial = piece.getDefaultMaterial();
                for (byte i = 1; i <= 3; i++) {
                    multiMaterial.set(i, defaultMaterial);
                    int delay = attribute.getInt("delay" + i);
                    // A light is lit while delay <= elapsed <= delay + duration. For example,
                    // delay 2 and duration 3 keep it lit from elapsed 2 through 5, and it counts
                    // as finished only after 5.
                    boolean finished = elapsed > delay + attribute.getInt("duration" + i);
                    if (elapsed >= delay && !finished) {
                        int color = attribute.getInt("color" + i);
                        // Materials are cached by color value and shared by every piece and light
                        // that uses that color.
                        Material material = this.materials.get(color);
                        if (material == null) {
                            material = new MeshMaterial(color);
                            this.materials.put(color, material);
                        }
                        multiMaterial.set(i, material);
                    }
                    if (finished) finishedCount++;
                }
            }
            // once all three lights have finished, the cycle restarts
            elapsed = (finishedCount < 3 ? elapsed : 0f) + delta;
            this.elapsedTimes.put(id, elapsed);
        }
        // Drops back to delta after a material pass and otherwise accumulates, so the next pass
        // comes once 0.1 has built up again.
        this.updateTime = (this.updateTime >= 0.1f ? 0f : this.updateTime) + delta;
    }

    @Override
    public void onDestroy() {
        for (PieceView pieceView : this.pieces) {
            MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
            SemaphorePiece piece = (SemaphorePiece) pieceView.piece;
            Material defaultMaterial = piece.getDefaultMaterial();
            multiMaterial.set(1, defaultMaterial);
            multiMaterial.set(2, defaultMaterial);
            multiMaterial.set(3, defaultMaterial);
        }
        this.pieces.clear();
    }
}
