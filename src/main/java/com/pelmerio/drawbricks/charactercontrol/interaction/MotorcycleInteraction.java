/*
 * Puts the character on a motorcycle piece and takes it off again, seating the rider at the
 * motorcycle's own origin. start saves the character mesh's position and rotation, poses the mesh
 * as a child of the motorcycle's view mesh, aims the camera ray test at the motorcycle body and
 * switches to third person. cancel restores the collider transform, ray target, character and
 * camera mode. requestStart raises the manager's interacting flag, so a later click requests
 * cancel.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class MotorcycleInteraction extends Interaction {
    private TargetCamera.CameraMode originCameraMode;
    private Vector3 originPosition;
    private Quaternion originQuaternion;

    public MotorcycleInteraction(InteractionManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        manager.characterControl.hideCharacter();

        if (originPosition == null) {
            originPosition = new Vector3();
        }
        if (originQuaternion == null) {
            originQuaternion = new Quaternion();
        }

        ControllableCharacter controllableCharacter = manager.characterControl.controllableCharacter;

        // Saved before the mesh is zeroed below; cancel writes these values back onto the collider
        // mesh.
        originPosition.copy(controllableCharacter.mesh.position);
        originQuaternion.copy(controllableCharacter.mesh.quaternion);

        controllableCharacter.setEquipmentVisible(Equipment.Section.HAND_R, false);
        // Zero position and identity rotation, taken relative to the motorcycle's view mesh once
        // the mesh is parented to it, put the rider at its origin.
        controllableCharacter.mesh.position.setZero();
        controllableCharacter.mesh.quaternion.identity();
        controllableCharacter.mesh.pose("sit_on_motorcycle");
        activePiece.viewMesh.addChild(controllableCharacter.mesh);
        controllableCharacter.mesh.setVisible(true);
        // The collider mesh takes the seated world transform so it moves with the rider.
        controllableCharacter.mesh.getWorldPosition(controllableCharacter.pieceView.colliderMesh.position);
        controllableCharacter.mesh.getWorldQuaternion(controllableCharacter.pieceView.colliderMesh.quaternion);

        manager.characterControl.characterCamera.getCameraRayTest().setTargetBody(activePiece.body);

        originCameraMode = manager.characterControl.characterCamera.getCameraMode();
        manager.characterControl.setCameraMode(TargetCamera.CameraMode.THIRD_PERSON);
    }

    @Override
    protected void cancel() {
        ControllableCharacter controllableCharacter = manager.characterControl.controllableCharacter;

        manager.characterControl.characterCamera.getCameraRayTest().setTargetBody(controllableCharacter.pieceView.body);

        controllableCharacter.pieceView.colliderMesh.position.copy(originPosition);
        controllableCharacter.pieceView.colliderMesh.quaternion.copy(originQuaternion);

        controllableCharacter.pieceView.updateViewMeshTransform();

        manager.characterControl.showCharacter();
        manager.characterControl.setCameraMode(originCameraMode);
    }

    @Override
    protected synchronized void requestStart(PieceView activePiece) {
        super.requestStart(activePiece);

        manager.interacting = true;
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean clearAttributes) {
        // cancel is called directly, not through requestCancel, so the rider is taken off at once.
        if (manager.interacting) {
            cancel();
        }
    }
}
