/*
 * Copies a set of selected pieces, drops the copies at a tapped point and lets the user move them
 * with the move tool until confirmed. In selection mode, taps toggle pieces in selectedPieces with
 * a highlight outline. The clone button replaces each entry with its clone and switches to
 * placement mode, where the next tap runs clonePieces. clonePieces groups the clones under a
 * temporary box-shaped parent, places it and resolves collisions at the tap point, adds the clones
 * to the scene and borrows the registered move tool, which then gets this tool's down events and
 * step. Confirming, or leaving the tool, releases the move tool, returns to selection mode and
 * saves a history entry.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.ss.union.game.sdk.v.ad.R;

import java.util.ArrayList;

public class CloneTool extends Tool implements NumberPicker.OnValueChangeListener, View.OnClickListener {

    /**
     * Holds the picked originals in selection mode. After the clone button it holds their clones,
     * which wait for placement.
     */
    private final ArrayList<PieceView> selectedPieces = new ArrayList<>(0);
    private final OutlinePass outlinePass;
    /**
     * Non-null only between placing clones and confirming. While it is set, taps are ignored here
     * and down events go to the move tool.
     */
    private MoveTool moveTool;
    private boolean selectionMode = true;
    /**
     * The movement step from the picker. It is kept even when no move tool is borrowed.
     */
    private float step = 1;

    public CloneTool(MainActivity activity) {
        super(activity);

        outlinePass = new OutlinePass(true);
        outlinePass.setLineWidth(6);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        GLRenderer renderer = activity.getRenderer();
        if (newTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            selectionMode = true;
            update();

            NumberPicker numberPicker = toolOptionsView.findViewById(R.drawable.lg_loading);
            numberPicker.setValue(1);
            // The picker and the stored step are both reset to 1 so they agree from the start.
            step = 1;
            numberPicker.setOnValueChangeListener(this);

            toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_expressad_alertview_confirm_bg).setOnClickListener(this);
            toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_backward_nor).setOnClickListener(this);
            toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setOnClickListener(this);
        } else if (oldTool == this) {
            // Confirms any pending placement before leaving, so the move tool is released and the
            // clone is saved to history.
            onConfirmButtonClick();

            selectedPieces.clear();
            outlinePass.removeAllSelectedObjects();

            renderer.getPostProcessManager().removePass(outlinePass);
            activity.render();
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        // Forwarding lets the placed clones be dragged while this tool stays active.
        if (moveTool != null) {
            moveTool.onActionDown(raycaster);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        if (moveTool != null) return;

        boolean selected;
        if (selectionMode) {
            if (!PieceHelper.isPiece(intersection.object)) return;
            PieceView pieceView = (PieceView) intersection.object.getTag();

            int color = ContextCompat.getColor(activity, com.pelmerio.drawbricks.myg.R.color.colorHighlight);
            if (pieceView.viewMesh != null) {
                selected = outlinePass.addSelectedObject(pieceView.viewMesh, color);
            } else {
                selected = outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, color);
            }
            // A false result from adding means the piece was already highlighted, so the tap
            // deselects it.
            if (!selected) {
                selectedPieces.remove(pieceView);
                if (pieceView.viewMesh != null) {
                    outlinePass.removeSelectedObject(pieceView.viewMesh, color);
                } else {
                    outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, color);
                }
            } else {
                selectedPieces.add(pieceView);
            }
        } else {
            // In placement mode any hit point places the clones, whether or not it lies on a
            // piece.
            clonePieces(intersection.point);
        }
        update();
    }

    private void update() {
        TextView piecesSelected = toolOptionsView.findViewById(R.drawable.v_ic_v_game_ad_big_gift);
        String text = activity.getString(selectionMode ? com.pelmerio.drawbricks.myg.R.string.pieces_selected
                : com.pelmerio.drawbricks.myg.R.string.pieces_cloned);
        piecesSelected.setText(selectedPieces.size() + " " + text);

        // The clone button is enabled only in selection mode with at least one piece. This keeps
        // placement mode from being entered with an empty selection.
        toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_backward_nor).setEnabled(selectionMode && !selectedPieces.isEmpty());
        // Outlines are cleared in placement mode because the highlighted originals are no longer
        // the selection.
        if (!selectionMode) outlinePass.removeAllSelectedObjects();

        activity.render();
    }

    /**
     * Does nothing unless clones are waiting. Calling onChange with the move tool as the old tool
     * runs its deactivation path before the reference is dropped.
     */
    private void onConfirmButtonClick() {
        if (moveTool == null) return;
        selectionMode = true;
        moveTool.onChange(moveTool, this);
        moveTool = null;

        toolOptionsView.findViewById(R.drawable.v_ic_v_game_ad_big_gift).setVisibility(View.VISIBLE);
        toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_backward_nor).setVisibility(View.VISIBLE);
        toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setVisibility(View.GONE);
        toolOptionsView.findViewById(R.drawable.lg_automatic_detection_warning).setVisibility(View.GONE);
        update();

        // One history entry covers both the cloning and any moves made before confirming.
        activity.historyManager.save(com.pelmerio.drawbricks.myg.R.string.clone_tool);
    }

    private void clonePieces(Vector3 point) {
        // A temporary parent sized to the union of the clones' bounding boxes, so snapping and
        // collision treat the group as one block.
        Mesh colliderFake = new Mesh();

        Box3 boundingBox = new Box3();
        Box3 box = new Box3();
        ArrayList<Object3D> newMesh = new ArrayList<>();

        for (PieceView pieceView : selectedPieces) {
            boundingBox.union(pieceView.computeBoundingBox(box));
        }

        boundingBox.getCenter(colliderFake.position);
        // The size is rounded. For example, a union spanning 39.6 units in x gives a box 40 wide.
        Vector3 size = boundingBox.getSize().round();
        colliderFake.setGeometry(new BoxGeometry(size.x, size.y, size.z));

        for (PieceView pieceView : selectedPieces) {
            // Each collider's position is made relative to the group centre before it is parented,
            // so moving the parent carries all clones while keeping their spacing.
            Transform.worldPointToLocal(colliderFake.position, colliderFake.quaternion, pieceView.colliderMesh.position);
            pieceView.colliderMesh.setParent(colliderFake);
            newMesh.add(pieceView.colliderMesh);
        }

        // Moves the group centre to the tap point and snaps it with a grid size derived from the
        // bounding box. Collision detection then adjusts the parent before its matrix is updated
        // for the world reads below.
        GridHelper.snapToGrid(colliderFake.position.copy(point), PieceHelper.getGridSize(boundingBox), size);
        activity.simpleCollisionDetector.detectCollision(colliderFake, newMesh);
        colliderFake.updateMatrix();

        Scene scene = activity.getScene();
        for (PieceView pieceView : selectedPieces) {
            // Bakes the world position and rotation into each collider before moving it back under
            // the scene, so the temporary parent can be dropped without shifting pieces.
            pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
            pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
            pieceView.colliderMesh.setParent(scene);

            activity.objects.add(pieceView.colliderMesh);
            activity.getPieceHelper().addToScene(pieceView);
            pieceView.updateViewMeshTransform();
        }

        activity.getVisualGrid().expand();
        selectionMode = false;
        selectedPieces.clear();
        outlinePass.removeAllSelectedObjects();
        activity.render();

        // Uses the registered "move" tool instance without activating it. The step is set to the
        // value the picker shows.
        moveTool = (MoveTool) activity.tools.get("move");
        moveTool.setStep(step);
        // The clone colliders become the move tool's active objects, so forwarded down events move
        // the whole group.
        moveTool.setActiveObjects(newMesh);

        // Hides the count and the clone button, and shows the confirm button and the warning view
        // until confirmation restores them.
        toolOptionsView.findViewById(R.drawable.v_ic_v_game_ad_big_gift).setVisibility(View.GONE);
        toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_backward_nor).setVisibility(View.GONE);
        toolOptionsView.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setVisibility(View.VISIBLE);
        toolOptionsView.findViewById(R.drawable.lg_automatic_detection_warning).setVisibility(View.VISIBLE);
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, float value) {
        // The step is stored even with no move tool, so the next placement starts with the
        // picker's value.
        step = value;
        if (moveTool != null) {
            moveTool.setStep(value);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor) {
            onConfirmButtonClick();
        } else if (id == com.anythink.sdk.core.R.drawable.anythink_cm_backward_nor) {
            selectionMode = false;
            // Replaces each selected piece with its clone in the list. The originals stay in the
            // scene, and the clones are placed by the next tap.
            for (int i = 0; i < selectedPieces.size(); i++) {
                selectedPieces.set(i, selectedPieces.get(i).clone());
            }
            update();
        } else if (id == com.anythink.sdk.core.R.drawable.anythink_expressad_alertview_confirm_bg) {
            // Rotates the move tool's active objects about the up axis using the registered rotate
            // tool. This requires moveTool to be set, meaning clones are awaiting confirmation.
            RotateTool rotateTool = (RotateTool) activity.tools.get("rotate");
            rotateTool.rotate(Vector3.up, moveTool.activeObjects);
        }
    }
}
