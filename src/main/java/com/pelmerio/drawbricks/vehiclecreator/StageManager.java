/*
 * Runs a test drive of the built vehicle on a stage as an AsyncLoader listener. onPreLoad shows
 * the preloader (skipped for temporary tests) and reads the stage's settings. onLoad then gathers
 * every piece in the scene into one ControllableVehicle, opens the stage file, applies sky and
 * world size, and moves the vehicle onto a flag marker. onPostLoad adds a hidden character and
 * switches to character control. The order matters: the user's pieces are tagged isUserVehicle
 * before the stage file is opened, so any piece without that attribute is treated as a stage
 * piece, and scenePieces keeps the user's pieces so restoreAllPiecesToScene can put them back when
 * the test ends.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.AerialVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageManager implements AsyncLoader.OnLoadListener {

    private final MainActivity activity;
    protected StageInfo stageInfo;

    /**
     * Start transform filled by setVehicleStartPosition from the chosen flag. It keeps its initial
     * value when no stage flag has the chosen id.
     */
    public final Vector3 startPosition = new Vector3();
    public final Quaternion startQuaternion = new Quaternion();

    /**
     * The user's pieces as found at load time, in scene order. This is the only list
     * restoreAllPiecesToScene works from.
     */
    public final ArrayList<PieceView> scenePieces = new ArrayList<>();
    private ControllableVehicle controllableVehicle;

    public StageManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Picks a flag id from the vehicle class, falls back to number-1 when the stage lacks that
     * flag, then sets startPosition and startQuaternion and erases every stage flag. For example,
     * an aerial vehicle with a main rotor uses number-2 if present, a sea vehicle on a stage
     * without number-3 uses number-1, and an aerial vehicle without a main rotor always uses
     * number-1.
     */
    private void setVehicleStartPosition(ControllableVehicle controllableVehicle) {
        // The AABB must be current because its center is used below to offset the start position.
        controllableVehicle.computeAABB();

        ArrayList<PieceView> stickerFlagPieces = new ArrayList<>();
        boolean vehicleHasMainRotor = false;

        for (Object3D child : activity.objects) {
            if (!PieceHelper.isPiece(child)) continue;

            PieceView pieceView = (PieceView) child.getTag();

            // Only flags from the stage count; flags that are part of the user's own vehicle are
            // ignored.
            if (!pieceView.hasAttribute("isUserVehicle")) {
                if (pieceView.piece.getType().equals("sticker-flag")) {
                    stickerFlagPieces.add(pieceView);
                }
            }

            // Only the user's pieces decide whether the vehicle has a main rotor.
            if (pieceView.hasAttribute("isUserVehicle") && pieceView.piece instanceof AerialVehicleEnginePiece) {
                AerialVehicleEnginePiece aerialVehicleEnginePiece = (AerialVehicleEnginePiece) pieceView.piece;
                if (aerialVehicleEnginePiece.getCategory() == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                    vehicleHasMainRotor = true;
                }
            }
        }

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");

        VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
        VehicleClass vehicleClass = vehicleCreatorManager.getCurrentVehicleClass();
        String flagPieceId = "number-1";

        if (vehicleClass.isAerialVehicle() && vehicleHasMainRotor) {
            flagPieceId = "number-2";
        } else if (vehicleClass.isSeaVehicle()) {
            flagPieceId = "number-3";
        }

        // number-1 is never checked for existence; if it is missing too, the start transform is
        // left unchanged.
        if (!flagPieceId.equals("number-1")) {
            boolean foundFlagPiece = false;

            for (PieceView pieceView : stickerFlagPieces) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                if (config.getString("id").equals(flagPieceId)) {
                    foundFlagPiece = true;
                    break;
                }
            }

            if (!foundFlagPiece) {
                flagPieceId = "number-1";
            }
        }

        Vector3 aabbCenter = new Vector3();
        controllableVehicle.aabb.getCenter(aabbCenter);
        // Zeroing y means only the horizontal offset of the vehicle's center is compensated.
        aabbCenter.y = 0;

        // If several flags share the chosen id, the one earliest in the list is processed last and
        // wins. Every flag is erased whether chosen or not.
        for (int i = stickerFlagPieces.size() - 1; i >= 0; i--) {
            PieceView pieceView = stickerFlagPieces.get(i);

            ContentValues config = (ContentValues) pieceView.getAttribute("config");
            String id = config.getString("id");

            if (id.equals(flagPieceId)) {
                startPosition.copy(pieceView.colliderMesh.position);
                // Half the flag's height is taken off its collider center, giving the point at the
                // flag's base.
                startPosition.y -= pieceView.height / 2;

                // The flag's local +X axis, rotated into world space, is the direction the vehicle
                // will face.
                Vector3 forward = new Vector3(1, 0, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
                startQuaternion.lookAt(forward);

                // The rotated AABB center is subtracted so that the vehicle's center, not its
                // origin, lands on the flag. With center (2,0,0), no rotation and flag base
                // (10,0,5), the start is (8,0,5).
                startPosition.sub(aabbCenter.clone().applyQuaternion(startQuaternion));
            }

            eraserTool.erase(pieceView);
        }
    }

    /**
     * Places piece character-1_1 at the vehicle's AABB size in x and z with y 0. For a size of
     * (4,2,6) it goes to (4,0,6). It is registered in objects and in the scene with its view mesh
     * hidden, then wrapped in a ControllableCharacter. This needs controllableVehicle from onLoad.
     */
    private void startCharacterControlMode() {
        PieceHelper pieceHelper = activity.getPieceHelper();
        Piece piece = pieceHelper.getPieceByName("character-1_1");
        Vector3 position = new Vector3(1, 0, 1).multiply(controllableVehicle.aabb.getSize());
        PieceView pieceViewCharacter = new PieceView(piece, activity.getColors(), position, null, null);
        activity.objects.add(pieceViewCharacter.colliderMesh);
        pieceHelper.addToScene(pieceViewCharacter);
        pieceViewCharacter.updateViewMeshTransform();
        pieceViewCharacter.viewMesh.setVisible(false);
        ControllableCharacter controllableCharacter = new ControllableCharacter(pieceViewCharacter);
        activity.setControllableCharacter(controllableCharacter);
        activity.setCharacterControlMode(true);
    }

    @Override
    public void onPreLoad() {
        VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
        if (!vehicleCreatorManager.isTemporaryTest()) {
            activity.preloaderDialog.show();
        }
        // The stage settings are read here, so onLoad can use stageInfo.
        stageInfo = new StageInfo(activity, vehicleCreatorManager.getStageId());
    }

    @Override
    public void onLoad() {
        VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();

        // A fresh vehicle with a fixed id is made on each load.
        controllableVehicle = new ControllableVehicle("user-vehicle-1");

        // Every piece present at this point becomes part of the user vehicle. saveOriginTransform
        // records the transform that restoreAllPiecesToScene returns to.
        for (Object3D child : activity.objects) {
            if (!PieceHelper.isPiece(child)) continue;

            PieceView pieceView = (PieceView) child.getTag();
            pieceView.setAttribute("isUserVehicle", true);
            pieceView.saveOriginTransform(true);
            controllableVehicle.addPiece(pieceView);
            scenePieces.add(pieceView);
        }

        try {
            // The stage file is looked up by stage id. A JSON error is only printed, and loading
            // goes on with just the user's pieces.
            activity.fileManager.open(new JSONObject(FileUtils.readString(activity, "stages/" + vehicleCreatorManager.getStageId() + ".brk")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();

        if (stageInfo.randomSky) {
            String[] skies = new String[3];
            skies[0] = "sky-1";
            skies[1] = "sky-2";
            skies[2] = "sky-3";
            sceneThemeHelper.setCurrentSceneTheme(skies[Mathf.randomInt(0, 2)]);
        }

        // Stages without terrain get the previous grid back instead of the creator grid.
        if (!activity.hasTerrain()) {
            vehicleCreatorManager.setOldVisualGrid();
        }

        // A size of 0, the default when the entry has none, leaves the world size alone.
        if (stageInfo.size > 0) {
            activity.setWorldSize(stageInfo.size);
        }

        sceneThemeHelper.requestUpdate();

        controllableVehicle.setVehicleClass(vehicleCreatorManager.getCurrentVehicleClass().className);
        controllableVehicle.setBuoyancyFactor(vehicleCreatorManager.getBuoyancyFactor());
        activity.controllableVehicles.add(controllableVehicle);

        // This must follow the stage file's opening because the flags come from that file.
        setVehicleStartPosition(controllableVehicle);
    }

    @Override
    public void onPostLoad() {
        startCharacterControlMode();
    }

    /**
     * Returns each saved piece to its origin transform, drops the test-only attributes, and adds
     * it back to objects and the scene before calling onCreate. The caller clears the activity
     * first, so pieces are not added twice.
     */
    protected void restoreAllPiecesToScene() {
        PieceHelper pieceHelper = activity.getPieceHelper();

        for (PieceView pieceView : scenePieces) {
            pieceView.restoreOriginTransform();
            pieceView.removeAttribute("originPos");
            pieceView.removeAttribute("originRot");
            pieceView.removeAttribute("isUserVehicle");

            // This re-links the collider to its PieceView, so getTag lookups such as the one in
            // onLoad find the view again.
            pieceView.colliderMesh.setTag(pieceView);
            activity.objects.add(pieceView.colliderMesh);

            pieceHelper.addToScene(pieceView);
            pieceView.piece.onCreate(pieceView);
        }
    }

    /**
     * Stage settings read from the bundled stages JSON array by id. Without a matching entry,
     * randomSky stays false, size stays 0 and the camera vectors keep their initial values.
     */
    public static class StageInfo {
        public final boolean randomSky;
        public final int size;
        public final Vector3 cameraPosition = new Vector3();
        public final Vector3 cameraRotation = new Vector3();

        public StageInfo(Context context, String id) {
            // Locals are used because the final fields must be assigned once, after the try block.
            // If a later key such as camera is missing, the values already read are still kept.
            boolean randomSky = false;
            int size = 0;

            try {
                JSONArray jsonArray = new JSONArray(FileUtils.readString(context, R.raw.stages));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject.getString("id").equals(id)) {
                        randomSky = jsonObject.optBoolean("randomSky");
                        size = jsonObject.optInt("size", 0);

                        JSONObject cameraObject = jsonObject.getJSONObject("camera");
                        JSONArray cameraRotJsonArray = cameraObject.getJSONArray("rot");

                        // Rotation is stored in degrees as integers and converted to radians, so
                        // [90,0,0] becomes (π/2,0,0).
                        cameraRotation.set(
                                Mathf.toRadians(cameraRotJsonArray.getInt(0)),
                                Mathf.toRadians(cameraRotJsonArray.getInt(1)),
                                Mathf.toRadians(cameraRotJsonArray.getInt(2))
                        );

                        cameraPosition.fromJSONArray(cameraObject.getJSONArray("pos"));

                        // Only the first entry with a matching id is used.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.randomSky = randomSky;
            this.size = size;
        }
    }

}
