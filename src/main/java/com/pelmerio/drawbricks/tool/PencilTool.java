/*
 * Places new copies of the current piece where the user taps and rebuilds an existing piece with
 * new config values. onActionSelection asks transform for a snapped position and rotation, builds
 * a PieceView and registers its collider in activity.objects. It keeps the piece only when the
 * collision check or the camera frustum test allows, then adds it to the scene and saves history.
 * transform snaps onto ground heightfields by item size and, against another piece, aligns to the
 * hit face, reusing the RotateTool's last rotation when the same piece was last rotated. replace
 * erases the old view and places the new one at the old position, optionally scaled about an
 * origin.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

public class PencilTool extends Tool {
    public PencilTool(MainActivity activity) {
        super(activity);
    }

    /**
     * Tests a bounding sphere at the collider's position, with the piece's radius, against the
     * camera's view frustum; the camera matrix is updated first so the frustum matches the current
     * view.
     */
    private boolean inFrustum(PieceView pieceView) {
        Camera camera = activity.getCamera();
        camera.updateMatrix();

        Frustum frustum = new Frustum();
        frustum.setFromCamera(camera);

        Sphere sphere = new Sphere();
        sphere.center.copy(pieceView.colliderMesh.position);
        sphere.radius = pieceView.getRadius();

        return frustum.intersects(sphere);
    }

    private void transform(RaycastHit<Object3D> intersection, Vector3 position, Quaternion quaternion) {
        Piece piece = activity.getCurrentPiece();
        Vector3 itemSize = new Vector3(piece.getWidth(), piece.getHeight(), piece.getDepth());

        // The starting point is one unit out from the hit point along the surface normal.
        Vector3 newPosition = intersection.point.clone().add(intersection.normal);

        // On a heightfield only x and z are snapped, by the item size, and y is raised by half the
        // item height.
        if (intersection.object.getGeometry() instanceof HeightfieldGeometry) {
            newPosition.x = GridHelper.snapToGrid(newPosition.x, itemSize.x);
            newPosition.z = GridHelper.snapToGrid(newPosition.z, itemSize.z);
            newPosition.y += itemSize.y / 2f;
            position.copy(newPosition);
        }
        else {
            Box3 boundingBox = new Box3();

            // When the piece being placed is the one last turned with the rotate tool, the new
            // copy takes that rotation and itemSize becomes its rotated, rounded extents: a 2×1×4
            // piece turned 90° about the up axis becomes 4×1×2.
            RotateTool rotateTool = (RotateTool) activity.tools.get("rotate");
            if (rotateTool.getLastRotatedPiece() == piece) {
                quaternion.copy(rotateTool.currentQuaternion);
                boundingBox.setFromSize(itemSize).transform(Vector3.zero, quaternion);
                boundingBox.getSize(itemSize).round();
            }

            // Hits on anything that is not a piece snap the raw position to the grid by item size.
            if (!PieceHelper.isPiece(intersection.object)) {
                GridHelper.snapToGrid(
                        position.copy(newPosition),
                        itemSize
                );
            }
            else {
                PieceView pieceView = (PieceView) intersection.object.getTag();

                // boundingBox now holds the hit piece's box; its rounded size is compared with the
                // item size, and its min corner may serve as the origin below.
                Vector3 colliderSize = pieceView.computeBoundingBox(boundingBox).getSize().round();
                // The normal is rotated by the hit object's quaternion before it is matched
                // against the world axis directions.
                intersection.normal.applyQuaternion(intersection.object.quaternion);

                Quaternion targetQuaternion = new Quaternion();
                Quaternion inverseTargetQuaternion = new Quaternion();
                Vector3[] directions = new Vector3[]{
                        Vector3.up, Vector3.down, Vector3.right,
                        Vector3.left, Vector3.forward, Vector3.back
                };

                Vector3 direction = new Vector3();

                // Picks the axis direction with the largest dot product against the normal, so a
                // normal of (0.1, 0.9, 0) scores 0.9 for up and selects it; a tie keeps the
                // earlier direction in the list.
                float bestDot = -Float.MAX_VALUE;
                for (Vector3 current : directions) {
                    float dot = intersection.normal.dot(current);
                    if (dot > bestDot) {
                        direction = current;
                        bestDot = dot;
                    }
                }

                targetQuaternion.lookAt(direction);
                inverseTargetQuaternion.copy(targetQuaternion).inverse();

                // The item size expressed in the frame of that axis-aligned face, rounded, gives
                // the snap step used across the face.
                Vector3 colliderOffset = itemSize.clone()
                        .applyQuaternion(inverseTargetQuaternion).round();

                // The frame is then rebuilt from the exact normal for moving into and out of face
                // space.
                targetQuaternion.lookAt(intersection.normal);
                inverseTargetQuaternion.copy(targetQuaternion).inverse();

                // The centre of the new piece is the hit point plus half the item size along the
                // normal, written into position.
                intersection.point.add(
                        intersection.normal.clone().multiply(itemSize.clone().multiply(0.5f)),
                        position
                );

                // Within a tolerance of 1 per axis, an item the same size as the hit piece is
                // centred on it, with in-face x and y set to 0 relative to the collider's
                // position. A differently sized item is snapped in face space from the hit piece's
                // rounded min corner, using colliderOffset steps.
                boolean isSameSize = itemSize.isAlmostEquals(colliderSize, 1f);

                Vector3 origin = isSameSize ?
                        pieceView.colliderMesh.position :
                        boundingBox.min.round();

                position.sub(origin.clone()).applyQuaternion(inverseTargetQuaternion);
                position.x = !isSameSize ? GridHelper.snapToGrid(position.x, colliderOffset.x) : 0f;
                position.y = !isSameSize ? GridHelper.snapToGrid(position.y, colliderOffset.y) : 0f;
                // The position goes back to world space, is rounded and is shifted by the origin
                // again.
                position.applyQuaternion(targetQuaternion)
                        .round().add(origin);

                // A final snap uses the grid size derived from the new piece's box at that
                // position.
                boundingBox.setFromPointAndSize(position, itemSize.x, itemSize.y, itemSize.z);

                Vector3 gridSize = PieceHelper.getGridSize(boundingBox);
                GridHelper.snapToGrid(position, gridSize, itemSize);
            }
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        Piece piece = activity.getCurrentPiece();

        // Taps on character pieces place nothing.
        if (PieceHelper.isPiece(intersection.object) &&
                ((PieceView) intersection.object.getTag()).piece instanceof CharacterPiece) {
            return;
        }

        PieceHelper pieceHelper = activity.getPieceHelper();
        Vector3 position = new Vector3();
        Quaternion quaternion = new Quaternion();

        transform(intersection, position, quaternion);

        // Configurable pieces pass a clone of their current values to the new view; other pieces
        // pass null.
        ContentValues values = piece instanceof ConfigurablePiece ?
                ((ConfigurablePiece) piece).getValues().clone() : null;

        PieceView pieceView = new PieceView(
                piece,
                activity.getColors(),
                position,
                quaternion,
                values
        );

        // The collider is registered before the collision test and is taken out again in the else
        // branch when the placement is rejected.
        activity.objects.add(pieceView.colliderMesh);

        if (!activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh) ||
                inFrustum(pieceView)) {
            // Grid expansion, scene insertion, the view mesh transform, onCreate, snapping to
            // neighbours and the history entry run in that order, and only for accepted
            // placements.
            activity.getVisualGrid().expand();

            pieceHelper.addToScene(pieceView);
            pieceView.updateViewMeshTransform();
            pieceView.piece.onCreate(pieceView);
            PieceHelper.snapToClosestObject(activity, pieceView);

            activity.historyManager.save(R.string.pencil_tool);
        }
        else {
            activity.objects.remove(pieceView.colliderMesh);
        }
    }

    /**
     * Overload without an origin: the new piece takes the old piece's centre, snapped for its own
     * size.
     */
    public PieceView replace(PieceView currentPieceView, ContentValues values, Vector3 targetPosition) {
        return replace(currentPieceView, values, targetPosition, null);
    }

    /**
     * Rebuilds a piece view with new config values in place of currentPieceView, carrying over the
     * piece, colors, collider rotation and any bone attribute. With an origin, the old centre is
     * scaled about it from the old size to the new one. That result is kept when detectCollision
     * returns false; otherwise the old centre, snapped for the new size, is used.
     */
    public PieceView replace(PieceView currentPieceView, ContentValues values, Vector3 targetPosition, Vector3 origin) {
        PieceView pieceView = new PieceView(
                currentPieceView.piece,
                currentPieceView.colors,
                targetPosition != null ? targetPosition.clone() : null,
                values != null ? values.clone() : null
        );
        pieceView.colliderMesh.quaternion.copy(currentPieceView.colliderMesh.quaternion);

        if (currentPieceView.hasAttribute("bone")) {
            pieceView.setAttribute(
                    "bone",
                    currentPieceView.getAttribute("bone")
            );
        }

        Vector3 currentPosition = currentPieceView.colliderMesh.position.clone();
        // targetPosition2 is the new collider's own position vector, so copying into it moves the
        // collider.
        Vector3 targetPosition2 = pieceView.colliderMesh.position;

        Box3 boundingBox = new Box3();

        Vector3 currentSize = null;
        // Sizes are measured before the erase below; boundingBox ends up holding the new view's
        // box, which the grid snap later uses.
        if (origin != null) {
            currentSize = currentPieceView.computeBoundingBox(boundingBox)
                    .getSize().round();
        }

        Vector3 targetSize = pieceView.computeBoundingBox(boundingBox)
                .getSize().round();

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        // The old view is erased before any collision test of the new one.
        eraserTool.erase(currentPieceView);

        boolean validPosition = true;

        if (origin != null) {
            currentSize.multiply(0.03125f);

            Vector3 newPosition = new Vector3();
            // targetPosition is reused as the scratch vector for the scaled target size, so the
            // caller's vector is overwritten; both sizes are scaled by the same factor before
            // scaleAround.
            Transform.scaleAround(
                    currentPosition,
                    origin,
                    currentSize,
                    targetPosition.copy(targetSize).multiply(0.03125f),
                    newPosition
            );

            targetPosition2.copy(newPosition);

            validPosition = activity.simpleCollisionDetector
                    .detectCollision(pieceView.colliderMesh, true);
        }

        // Without an origin this branch always runs, so the new view takes the old centre snapped
        // to the grid for its own size.
        if (validPosition) {
            Vector3 gridSize = PieceHelper.getGridSize(boundingBox);
            GridHelper.snapToGrid(currentPosition, gridSize, targetSize);
            targetPosition2.copy(currentPosition);
        }

        activity.objects.add(pieceView.colliderMesh);
        activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh);

        activity.getVisualGrid().expand();

        // The view is added to the scene, placed, created and rendered in the same order as a
        // pencil placement, but no history entry is saved here.
        activity.getPieceHelper().addToScene(pieceView);

        pieceView.updateViewMeshTransform();
        pieceView.piece.onCreate(pieceView);

        activity.render();

        return pieceView;
    }
}
