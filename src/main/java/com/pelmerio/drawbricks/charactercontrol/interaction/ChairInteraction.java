/*
 * Seats the character on a chair piece and stands it back up. start saves the character mesh's
 * position and rotation. It then moves the mesh to the chair's nearest marker in a sitting pose,
 * as a child of the chair's view mesh, aims the camera ray test at the chair body and switches to
 * third person. cancel restores all of this from the saved values. requestStart raises the
 * manager's interacting flag, so once the start succeeds the chair becomes the current interaction
 * and the next click requests cancel.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class ChairInteraction extends Interaction {
    private TargetCamera.CameraMode originCameraMode;
    private Vector3 originPosition;
    private Quaternion originQuaternion;

    public ChairInteraction(InteractionManager manager) {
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

        // Saved before the next lines overwrite mesh.position; the saved position is also the
        // point from which the nearest chair marker is chosen.
        originPosition.copy(controllableCharacter.mesh.position);
        originQuaternion.copy(controllableCharacter.mesh.quaternion);
        activePiece.piece.getClosestMarker(originPosition, activePiece.viewMesh).getCenter(controllableCharacter.mesh.position);

        controllableCharacter.setEquipmentVisible(Equipment.Section.HAND_R, false);
        controllableCharacter.mesh.quaternion.identity();
        controllableCharacter.mesh.pose("sit_on_chair");
        activePiece.viewMesh.addChild(controllableCharacter.mesh);
        controllableCharacter.mesh.setVisible(true);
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
    protected boolean isCanStart() {
        // Besides the base checks, the chair body must stand nearly upright: its Euler angles at
        // indices 0 and 2 must each be within 0.1 of zero, so a chair tipped to 0.3 at index 0
        // cannot be sat on.
        return super.isCanStart()
                && Math.abs(activePiece.body.quaternion.getEulerAngleAt(0)) <= 0.1f
                && Math.abs(activePiece.body.quaternion.getEulerAngleAt(2)) <= 0.1f;
    }

    @Override
    protected synchronized void requestStart(PieceView activePiece) {
        super.requestStart(activePiece);

        manager.interacting = true;
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean clearAttributes) {
        // cancel is called directly rather than through requestCancel, so the character is stood
        // up at once instead of on the next update.
        if (manager.interacting) {
            cancel();
        }
    }
}
