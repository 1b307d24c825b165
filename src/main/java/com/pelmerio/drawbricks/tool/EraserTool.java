/*
 * Erases pieces, either one at a time or, when the options checkbox is ticked, every piece of the
 * clicked piece's building after the user confirms. Erasing one piece takes it out of the scene,
 * the activity's object list and the physics world, and detaches it from its vehicle. It then
 * calls the piece's onDestroy unless the vehicle creator's stage still holds it. The single-piece
 * path also expands the grid, resets the orbit controls when nothing is left and saves a history
 * step. The building path expands the grid and re-renders but saves no history step.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.StageManager;

public class EraserTool extends Tool {
    public EraserTool(MainActivity activity) {
        super(activity);
        // Enables the options panel whose CHKDeleteBuild checkbox selects building erasure.
        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            CheckBox CHKDeleteBuild = toolOptionsView.findViewById(R.id.CHKDeleteBuild);
            // Building erasure must be ticked again each time the tool is selected.
            CHKDeleteBuild.setChecked(false);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) {
            return;
        }
        PieceView pieceView = (PieceView) hit.object.getTag();

        CheckBox CHKDeleteBuild = toolOptionsView.findViewById(R.id.CHKDeleteBuild);

        if (CHKDeleteBuild.isChecked() && pieceView.hasAttribute("buildingID")) {
            ContentDialog.show(activity, ContentDialog.Type.CONFIRM,
                    R.string.do_you_want_to_erase_the_building,
                    dialogView -> {
                        // The id is read when the user confirms, not when the dialog opens.
                        String id = pieceView.getAttribute("buildingID").toString();
                        eraseByBuildingID(id);

                        return true;
                    });

        } else {
            erase(pieceView);
            activity.getVisualGrid().expand();

            if (!activity.hasObjects()) {
                activity.getOrbitControls().reset();
            }
            activity.historyManager.save(R.string.eraser_tool);
        }
    }

    public void erase(PieceView pieceView) {
        if (pieceView == null) {
            return;
        }

        // Remove from scene.
        pieceView.piece.helper.removeFromScene(pieceView);
        // Taking the collider out of activity.objects keeps later scans of that list, such as
        // eraseByBuildingID, from finding the piece again.
        activity.objects.remove(pieceView.colliderMesh);

        // Remove data and remove from physics world.
        CharacterControl characterControl = activity.getCharacterControl();

        // Physics and runtime attributes are only cleared when a character control exists.
        if (characterControl != null) {
            PhysicsManager physicsManager = characterControl.getPhysicsManager();

            if (physicsManager != null) {
                physicsManager.world.removeBody(pieceView.body);
            }
            pieceView.removeAttribute("agent");
            pieceView.removeAttribute("opened");
            pieceView.removeAttribute("animation");
            pieceView.removeAttribute("timeToDestroy");
            pieceView.removeAttribute("isWing");
            pieceView.body = null;

            // The vehicle is looked up before buildingID is removed, because the id is the lookup
            // key. In vehicle creator mode the vehicle itself is left unchanged.
            if (pieceView.isVehiclePiece()) {
                String buildingId = pieceView.getAttribute("buildingID").toString();
                ControllableVehicle controllableVehicle = activity.getControllableVehicleById(buildingId);

                if (controllableVehicle != null && !activity.isVehicleCreatorMode()) {
                    controllableVehicle.removePiece(pieceView);
                }
                pieceView.removeAttribute("buildingID");
            }
        }

        // Clear pieceView data.
        if (activity.isVehicleCreatorMode()) {
            StageManager stageManager = activity.getVehicleCreatorManager().getStageManager();

            // Pieces still listed in the stage's scenePieces skip onDestroy.
            if (stageManager == null || !stageManager.scenePieces.contains(pieceView)) {
                pieceView.piece.onDestroy(pieceView);
            }
        } else {
            pieceView.piece.onDestroy(pieceView);
        }
    }

    public void eraseByBuildingID(String buildingID) {
        // Counts down because erase takes entries out of activity.objects, and removals at or
        // above i don't shift indices still to be visited.
        for (int i = activity.objects.size() - 1; i >= 0; i--) {
            Object3D object = activity.objects.get(i);

            if (object.getTag() != null) {
                PieceView pieceView = (PieceView) object.getTag();

                if (pieceView.hasAttribute("buildingID") && pieceView.getAttribute("buildingID").toString().equals(buildingID)) {
                    erase(pieceView);
                }
            }
        }
        // Matching vehicles are cleared, then dropped from the list, walking backwards for the
        // same index reason.
        for (int i = activity.controllableVehicles.size() - 1; i >= 0; i--) {
            ControllableVehicle controllableVehicle = activity.controllableVehicles.get(i);

            if (controllableVehicle.uniqueId.equals(buildingID)) {
                controllableVehicle.clear();
                activity.controllableVehicles.remove(controllableVehicle);
            }
        }
        activity.getVisualGrid().expand();
        activity.render();
    }
}
