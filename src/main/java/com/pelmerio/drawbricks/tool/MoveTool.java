/*
 * Moves the active pieces, either in fixed steps through six direction buttons or by dragging a
 * single piece across the other pieces with grid snapping. A button move is tried one object at a
 * time and applied only if none of them collides. A drag keeps a grab offset recorded on
 * touch-down from a horizontal plane at the piece's bottom. The "building" checkbox widens the
 * selection to every piece sharing a buildingID, or to every piece in vehicle-creator mode, and
 * enables centring the whole set on the origin. Single-piece moves end by snapping to the closest
 * object; button moves, drag releases and centring save a history step.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;
import android.widget.ImageButton;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class MoveTool extends TransformControlsTool implements NumberPicker.OnValueChangeListener {
    /**
     * Shared by two paths: the move vector in onButtonClick, and the grab offset between hit point
     * and piece position while dragging.
     */
    private final Vector3 offset = new Vector3();
    /**
     * Rounded bounding-box size captured on touch-down and passed to grid snapping during the
     * drag.
     */
    private final Vector3 size = new Vector3();
    /**
     * Multiplier from the number picker; a step of 1 means 32 units.
     */
    private float step = 1f;

    public MoveTool(MainActivity activity) {
        super(activity, new Button[]{
                new Button(Side.FORWARD, R.drawable.transform_controls_move_xz),
                new Button(Side.BACK, R.drawable.transform_controls_move_xz),
                new Button(Side.LEFT, R.drawable.transform_controls_move_xz),
                new Button(Side.RIGHT, R.drawable.transform_controls_move_xz),
                new Button(Side.UP, R.drawable.transform_controls_move_y),
                new Button(Side.DOWN, R.drawable.transform_controls_move_y),
        });

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldValue, Tool newValue) {
        super.onChange(oldValue, newValue);
        // Nothing below can run without an options view.
        if (toolOptionsView == null) return;

        if (newValue == this) {
            // Every activation starts again at a step of 1, and the picker is set to match.
            step = 1f;
            final NumberPicker spinner = toolOptionsView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_loading);
            spinner.setValue(step);
            spinner.setOnValueChangeListener(this);

            final ImageButton centerButton = toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_backward_disabled);
            final CheckBox buildingCheckBox = toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_bg_feedback_textview_normal);
            buildingCheckBox.setChecked(false);
            // When checked in vehicle-creator mode, all pieces become active at once. When checked
            // outside that mode, nothing happens until a tap in onActionSelection. When unchecked,
            // the controls are destroyed and centring is disabled.
            buildingCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && activity.isVehicleCreatorMode()) {
                    final ArrayList<Object3D> objects = new ArrayList<>();
                    for (Object3D object : activity.objects) {
                        if (PieceHelper.isPiece(object))
                            objects.add(object);
                    }
                    if (objects.isEmpty()) {
                        AppUtils.setButtonEnabled(centerButton, false);
                        destroy();
                        return;
                    }
                    setActiveObjects(objects);
                    AppUtils.setButtonEnabled(centerButton, true);

                } else if (!isChecked) {
                    AppUtils.setButtonEnabled(centerButton, false);
                    destroy();
                }
                activity.render();
            });

            // Centring starts disabled and is enabled only after a vehicle-mode bulk selection.
            AppUtils.setButtonEnabled(centerButton, false);
            centerButton.setOnClickListener(view -> centerBuilding());
        }
    }

    @Override
    protected void onButtonClick(Button button) {
        // Distance scales the step: dist = ceil(distance / 32000) and length = step * 32 * dist.
        // With the camera 40000 away and step 1, dist is 2 and the move is 64 units.
        int dist = Mathf.ceil(midpoint().distanceTo(activity.getCamera().position) / 32000);
        float length = step * 32f * dist;
        offset.copy(button.side.getDirection()).multiply(length);

        // All moving objects are hidden first so the collision test for one object does not hit
        // the others that move with it.
        for (Object3D active : activeObjects)
            active.setVisible(false);

        boolean collision = false;
        Vector3 originPosition = new Vector3();

        // Each object is shown alone at its shifted position, tested, hidden again and restored;
        // the loop stops at the first collision.
        for (Object3D active : activeObjects) {
            originPosition.copy(active.position);
            active.position.add(offset);
            active.setVisible(true);
            collision = activity.simpleCollisionDetector
                    .detectCollision(active, true);
            active.setVisible(false);
            active.position.copy(originPosition);
            if (collision) break;
        }
        for (Object3D active : activeObjects)
            active.setVisible(true);

        // The move is all-or-nothing: positions change only if every object passed.
        if (!collision) {
            for (Object3D active : activeObjects) {
                active.position.add(offset);
                PieceView pieceView = (PieceView) active.getTag();
                pieceView.piece.onTransform(pieceView);
            }
        }

        if (activeObjects.size() == 1) {
            PieceView pieceView = (PieceView) activeObjects.get(0).getTag();
            PieceHelper.snapToClosestObject(activity, pieceView);
        }

        activity.historyManager.save(R.string.move_tool);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!isCanTransformObject(hit.object))
            return;

        if (isActiveObject(hit.object))
            return;

        CheckBox buildingCheckBox = toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_bg_feedback_textview_normal);
        // Selecting a whole building from a tap needs the checkbox checked and does not apply in
        // vehicle-creator mode, where the checkbox listener already selected everything.
        if (!buildingCheckBox.isChecked() || activity.isVehicleCreatorMode()) {
            setActiveObject(hit.object);
            return;
        }

        // Remove the highlight before selecting the entire building
        activity.removeObjectHighlight();

        PieceView pieceView = (PieceView) hit.object.getTag();
        // A piece without a buildingID is moved on its own even when the checkbox is checked.
        if (pieceView.hasAttribute("buildingID")) {
            final String buildingId = pieceView.getAttribute("buildingID").toString();
            final ArrayList<Object3D> objects = new ArrayList<>();
            for (Object3D object : activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    PieceView pv = (PieceView) object.getTag();
                    if (pv.hasAttribute("buildingID") && pv.getAttribute("buildingID").equals(buildingId))
                        objects.add(object);
                }
            }
            setActiveObjects(objects);
        } else {
            setActiveObject(hit.object);
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        super.onActionDown(raycaster);
        // Only a single active piece can be dragged; with several, the touch is left to the base
        // class.
        Object3D snapObject = null;
        if (activeObjects != null) {
            if (activeObjects.size() == 1)
                snapObject = activeObjects.get(0);
        }

        if (snapObject != null) {
            RaycastHit<Object3D> hit = raycaster.intersectObject(snapObject);
            if (hit.hasHit) {
                if (!isCanTransformObject(snapObject)) return;

                PieceView pieceView = (PieceView) snapObject.getTag();
                Box3 box = pieceView.computeBoundingBox();
                box.getSize(size).round();

                Vector3 position = snapObject.position;
                // Horizontal plane at the piece's bottom. offset = hitPoint - position keeps the
                // grabbed point under the finger, and turning orbit controls off marks the drag as
                // active for onActionMove.
                Plane plane = new Plane(Vector3.up, new Vector3(0, box.min.y, 0));
                offset.setZero();

                Vector3 hitPoint = new Vector3();
                if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, hitPoint)
                        != null) {
                    offset.copy(hitPoint).sub(position);
                    // disable camera orbit control
                    enableOrbitControls = false;
                }
            }
        }
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        Object3D snapObject = null;
        if (activeObjects != null) {
            if (activeObjects.size() == 1)
                snapObject = activeObjects.get(0);
        }

        if (!enableOrbitControls && snapObject != null) {
            // exclude the dragged object from the raycast so only the other pieces are hit
            snapObject.layers.set(27);
            RaycastHit<Object3D> hit = raycaster.intersectObjects(activity.objects);
            snapObject.layers.unset(27);

            if (hit.hasHit) {
                PieceView pieceView = (PieceView) snapObject.getTag();
                Vector3 position = snapObject.position;
                Vector3 hitPoint = hit.point;
                // New position = hit point - grab offset + one unit up, then aligned to a grid of
                // step * 32 units using the piece's size.
                position.subVectors(hitPoint, offset).add(Vector3.up);
                // Restricts the drag along the grid
                GridHelper.snapToGrid(position, step * 32f, size);

                // Collision is resolved before the piece is told it moved and before its view mesh
                // follows.
                activity.simpleCollisionDetector.detectCollision(snapObject);
                pieceView.piece.onTransform(pieceView);
                // Expands the visual grid in case the position is outside the area
                activity.getVisualGrid().expand();
                // Applies the transform to the view mesh
                pieceView.updateViewMeshTransform();
                // The transform buttons stay hidden while the drag runs.
                hide();
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        super.onActionUp(raycaster);

        Object3D obj = null;
        if (activeObjects != null) {
            if (activeObjects.size() == 1)
                obj = activeObjects.get(0);
        }

        if (obj != null) {
            PieceView pieceView = (PieceView) obj.getTag();
            // Only a single-piece drag snaps to the closest object and saves history on release.
            PieceHelper.snapToClosestObject(activity, pieceView);
            activity.historyManager.save(R.string.move_tool);
        }
    }

    /**
     * Center entire building to zero point.
     */
    private void centerBuilding() {
        if (activeObjects.isEmpty()) return;

        // The building box is the union of the bounds of all active pieces, and its centre becomes
        // the pivot.
        Box3 buildingBox = new Box3();
        Box3 bounds = new Box3();
        for (Object3D object3D : activeObjects) {
            if (!PieceHelper.isPiece(object3D))
                continue;
            PieceView pieceView = (PieceView) object3D.getTag();
            buildingBox.union(pieceView.computeBoundingBox(bounds));
        }

        Object3D pivotEmptyObject = new Object3D();
        buildingBox.getCenter(pivotEmptyObject.position);
        Vector3 pivotSize = buildingBox.getSize().round();

        SparseArray<Vector3> savePositions = new SparseArray<>();
        // Every piece in the scene is re-parented to the pivot, not only the active ones.
        // Converting its position to pivot-local first keeps its world position the same.
        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D))
                continue;
            savePositions.put(object3D.id, object3D.position.clone());
            Transform.worldPointToLocal(pivotEmptyObject.position, pivotEmptyObject.quaternion, object3D.position);
            object3D.setParent(pivotEmptyObject);
        }

        // The pivot moves to the origin raised by half the height, so for a box 96 high it sits at
        // y 48 and the bottom rests at 0, before grid snapping.
        pivotEmptyObject.position.set(0, pivotSize.y / 2f, 0);
        GridHelper.snapToGrid(pivotEmptyObject.position,
                PieceHelper.getGridSize(buildingBox), pivotSize);
        pivotEmptyObject.updateMatrix();
        Scene scene = activity.getScene();
        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D))
                continue;
            // World position and rotation are baked back in before each piece returns to the
            // scene, so the pivot's move is kept.
            object3D.getWorldPosition(object3D.position);
            object3D.getWorldQuaternion(object3D.quaternion);
            object3D.setParent(scene);
            PieceView pieceView = (PieceView) object3D.getTag();
            pieceView.updateViewMeshTransform();
        }
        activity.getVisualGrid().expand();
        update();
        activity.render();

        activity.historyManager.save(R.string.move_tool);
    }

    public float getStep() {
        return step;
    }

    public void setStep(float step) {
        this.step = step;
    }

    @Override
    public void onValueChange(NumberPicker picker, float value) {
        // The picker updates the step at once; it is used by both button moves and drag snapping.
        this.step = value;
    }
}
