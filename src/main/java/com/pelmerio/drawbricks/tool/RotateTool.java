/*
 * Turns placed pieces in 90-degree steps and records the result. A tap on a piece first
 * straightens any off-grid Euler angle. Some piece kinds, and pieces that are already active, are
 * then turned about the vertical axis, and the on-screen buttons turn the first active piece. Each
 * single-piece turn tries successive quarter turns until one is collision-free, remembering the
 * piece and its rotation so PencilTool can give new copies the same orientation until onClear. A
 * second rotate overload turns a whole selection together about its combined bounding-box centre
 * and puts every piece back if any of them collides.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.List;

public class RotateTool extends TransformControlsTool {

    /**
     * Set together with currentQuaternion after a successful single-piece turn; both are read by
     * PencilTool and cleared in onClear.
     */
    private Piece lastRotatedPiece;
    public final Quaternion currentQuaternion = new Quaternion();

    public RotateTool(MainActivity activity) {
        super(activity, new Button[]{
                new Button(Side.LEFT, R.drawable.transform_controls_rotate_y),
                new Button(Side.RIGHT, R.drawable.transform_controls_rotate_y),
                new Button(Side.UP, R.drawable.transform_controls_rotate_z),
                new Button(Side.DOWN, R.drawable.transform_controls_rotate_z)
        });
    }

    private void rotate(Vector3 axis, Object3D object) {
        Box3 boundingBox = new Box3();

        PieceView pieceView = (PieceView) object.getTag();

        Vector3 previousPosition = object.position.clone();
        Quaternion previousQuaternion = object.quaternion.clone();
        boolean rotated = false;

        // Tries 90, 180, 270 and 360 degrees about the axis. Each failed attempt restores the
        // starting position and rotation, so every angle is measured from the original orientation
        // rather than added up, and the last attempt is the original orientation itself.
        float angle = 1.5707964f;

        for (byte i = 0; i < 4; i++, angle += 1.5707964f) {
            object.rotateOnWorldAxis(axis, angle);

            pieceView.computeBoundingBox(boundingBox);
            Vector3 size = boundingBox.getSize().round();
            Vector3 gridSize = PieceHelper.getGridSize(boundingBox);
            // After each turn the position is re-snapped using the rotated, rounded size, so a 2×4
            // footprint is snapped as 4×2.
            GridHelper.snapToGrid(object.position, gridSize, size);

            if (!activity.simpleCollisionDetector.detectCollision(object, true)) {
                currentQuaternion.copy(object.quaternion);
                lastRotatedPiece = pieceView.piece;
                rotated = true;
                break;
            }
            else {
                object.position.copy(previousPosition);
                object.quaternion.copy(previousQuaternion);
            }
        }

        // The grid and view mesh are updated even when every attempt collided; the piece is then
        // back at its starting transform and no history is saved.
        activity.getVisualGrid().expand();
        pieceView.updateViewMeshTransform();

        if (rotated) {
            pieceView.piece.onTransform(pieceView);
            activity.historyManager.save(R.string.rotate_tool);
        }
    }

    /**
     * Group rotation makes a single quarter turn or none, with no search over angles and no
     * history entry.
     */
    public void rotate(Vector3 axis, List<Object3D> objects) {
        Object3D target = new Object3D();

        Box3 globalBoundingBox = new Box3();
        Box3 pieceBoundingBox = new Box3();

        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();

            pieceView.computeBoundingBox(pieceBoundingBox);
            globalBoundingBox.union(pieceBoundingBox);
        }

        // The union of every piece's box gives the pivot: its centre becomes the position of the
        // temporary parent.
        globalBoundingBox.getCenter(target.position);

        // Original transforms are kept by index so the whole group can be put back if any piece
        // collides.
        Transform[] measurements = new Transform[objects.size()];

        for (int i = 0; i < objects.size(); i++) {
            Object3D object = objects.get(i);
            PieceView pieceView = (PieceView) object.getTag();

            measurements[i] = new Transform(
                    pieceView.colliderMesh.position,
                    pieceView.colliderMesh.quaternion
            );

            // Each collider position is rewritten relative to the pivot, and the collider is
            // hidden and parented to it, so turning the pivot turns the group.
            Transform.worldPointToLocal(
                    target.position,
                    target.quaternion,
                    pieceView.colliderMesh.position
            );

            pieceView.colliderMesh.setVisible(false);
            pieceView.colliderMesh.setParent(target);
        }

        target.rotateOnWorldAxis(axis, 1.5707964f);

        Vector3 size = globalBoundingBox.getSize().round();
        // The pivot is rounded and snapped with the group's overall size, and updateMatrix must
        // run before the children's world transforms are read so those reads include the turn.
        GridHelper.snapToGrid(target.position.round(),
                PieceHelper.getGridSize(globalBoundingBox), size);

        target.updateMatrix();

        Scene scene = activity.getScene();
        boolean restoreOriginalPositions = false;

        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();

            // The world position and rotation are written back into the collider before it is
            // reparented to the scene.
            pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
            pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);

            pieceView.colliderMesh.setParent(scene);
            // Each piece is visible only during its own collision check and is hidden again, so
            // the group's pieces stay hidden while the others are tested.
            object.setVisible(true);

            // After the first collision the remaining pieces are only moved back to the scene.
            if (!restoreOriginalPositions && activity.simpleCollisionDetector.detectCollision(object, true)) {
                restoreOriginalPositions = true;
            }

            object.setVisible(false);
        }

        for (int i = 0; i < objects.size(); i++) {
            Object3D object = objects.get(i);
            PieceView pieceView = (PieceView) object.getTag();

            // One collision sends every piece back to its stored transform; otherwise the turned
            // transforms stand.
            if (restoreOriginalPositions) {
                pieceView.colliderMesh.position.copy(measurements[i].position);
                pieceView.colliderMesh.quaternion.copy(measurements[i].quaternion);
            }

            pieceView.colliderMesh.setVisible(true);
            pieceView.updateViewMeshTransform();
        }

        activity.render();
    }

    /**
     * Any Euler angle other than 0, 90 or 180 degrees is rounded to a multiple of 90 keeping its
     * sign, so -87° becomes -90°. The piece is then re-snapped, and false is returned so that
     * click only straightens it.
     */
    private boolean isCanRotate(Object3D object) {
        // Each of the three Euler angles is checked to the nearest whole degree.
        Vector3 angles = object.quaternion.toEulerAngles();
        boolean canRotate = true;

        for (byte i = 0; i < 3; i++) {
            int degrees = (int) Math.round(Math.toDegrees(angles.getValueAt(i)));
            int absDegrees = Math.abs(degrees);

            if (absDegrees != 0 && absDegrees != 90 && absDegrees != 180) {
                angles.setValueAt(i, Mathf.toRadians((degrees < 0 ? -1 : 1) * Mathf.roundTo(absDegrees, 90)));
                canRotate = false;
            }
        }

        if (!canRotate) {
            // Straightening rebuilds the rotation from the adjusted angles and re-snaps the piece
            // with its new rounded size.
            object.quaternion.setFromEulerAngles(angles);

            PieceView pieceView = (PieceView) object.getTag();
            Box3 boundingBox = pieceView.computeBoundingBox();

            Vector3 size = boundingBox.getSize().round();
            Vector3 gridSize = PieceHelper.getGridSize(boundingBox);
            GridHelper.snapToGrid(object.position, gridSize, size);

            pieceView.updateViewMeshTransform();
        }

        return canRotate;
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        if (PieceHelper.isPiece(intersection.object)) {
            if (!isCanRotate(intersection.object)) {
                return;
            }

            PieceView pieceView = (PieceView) intersection.object.getTag();
            Piece piece = pieceView.piece;
            String pieceFileName = piece.getFilename();

            // Characters, vehicle wheels, vehicle engines and pieces whose filename starts with
            // door are turned at once about the vertical axis and skip the base class handling.
            if (piece instanceof CharacterPiece ||
                    piece instanceof VehicleWheelPiece ||
                    piece instanceof VehicleEnginePiece ||
                    (pieceFileName != null && pieceFileName.startsWith("door"))) {
                rotate(Vector3.up, intersection.object);
                return;
            }
        }

        // Other pieces are turned only when already active; the base class then handles the tap as
        // well, including taps that hit no piece.
        if (isActiveObject(intersection.object)) {
            rotate(Vector3.up, intersection.object);
        }

        super.onActionSelection(intersection);
    }

    @Override
    public void onButtonClick(Button button) {
        // Acts on the first active object, so at least one must be active; the left and right
        // buttons turn about the vertical axis, and up and down turn about the forward axis.
        Object3D object = activeObjects.get(0);

        if (button.side == Side.LEFT || button.side == Side.RIGHT) {
            rotate(Vector3.up, object);
        }
        else if (button.side == Side.UP || button.side == Side.DOWN) {
            rotate(Vector3.forward, object);
        }

        activity.getVisualGrid().expand();

        PieceView pieceView = (PieceView) object.getTag();
        pieceView.updateViewMeshTransform();
    }

    public Piece getLastRotatedPiece() {
        return lastRotatedPiece;
    }

    @Override
    public void onClear() {
        // Resetting both fields stops PencilTool from copying the last rotation into new pieces.
        currentQuaternion.identity();
        lastRotatedPiece = null;
    }
}
