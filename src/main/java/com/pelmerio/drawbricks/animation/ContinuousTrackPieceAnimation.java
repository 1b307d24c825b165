/*
 * Drives a continuous-track piece from the physics wheels assigned to it. Each frame it averages
 * the wheels' rotation deltas, turns every attached gear by that amount, and advances a path
 * offset that the piece uses to pose the skinned mesh's bones. flip is fixed at construction from
 * the mesh's orientation and applied to the average. onDestroy poses the bones back at offset 0.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.piece.ContinuousTrackPiece;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class ContinuousTrackPieceAnimation extends PieceAnimation {
    public final PieceView pieceView;
    private final ArrayList<Object3D> gears;
    private final ArrayList<VehicleWheel> wheels;
    private final byte flip;
    private float elapsedTime = 0;

    public ContinuousTrackPieceAnimation(PieceView pieceView) {
        gears = new ArrayList<>();
        wheels = new ArrayList<>(3);
        this.pieceView = pieceView;
        // The mesh's local +X axis is rotated into its current orientation. An unrotated mesh
        // gives x = 1 and so flip = -1, while a mesh turned 180° about Y gives x = -1 and flip =
        // 1.
        Vector3 vector3 = new Vector3(1, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        flip = (byte) (vector3.x > 0 ? -1 : 1);
    }

    public void addWheel(VehicleWheel vehicleWheel) {
        wheels.add(vehicleWheel);
    }

    public void addGear(Object3D gear) {
        gears.add(gear);
    }

    private float getAvgDeltaRotation() {
        float avgDeltaRotation = 0;
        for (VehicleWheel wheel : wheels) {
            avgDeltaRotation += wheel.getDeltaRotation();
        }
        // Wheel rotations are summed and divided by the number of wheels; e.g. two wheels at 0.3
        // give 0.6 / 2 = 0.3. With no wheels the track does not move.
        avgDeltaRotation = wheels.isEmpty() ? 0 : flip * avgDeltaRotation / wheels.size();
        return avgDeltaRotation;
    }

    @Override
    public void update(float deltaTime) {
        ContinuousTrackPiece piece = (ContinuousTrackPiece) pieceView.piece;
        float avgDeltaRotation = getAvgDeltaRotation();
        // The offset grows by rotation times frame time, so it tracks wheel motion and not wall
        // time. Gears are turned by the unscaled per-frame average.
        elapsedTime += avgDeltaRotation * deltaTime;
        if (!gears.isEmpty()) {
            for (Object3D gear : gears) {
                gear.rotateX(avgDeltaRotation);
            }
        }
        piece.followPath(((SkinnedMesh) pieceView.viewMesh).getBones(), elapsedTime);
    }

    @Override
    public void onDestroy() {
        ContinuousTrackPiece piece = (ContinuousTrackPiece) pieceView.piece;
        // Offset 0 is applied before the stored value is reset, so the bones return to their
        // starting pose.
        piece.followPath(((SkinnedMesh) pieceView.viewMesh).getBones(), 0);
        elapsedTime = 0;
    }
}
