/*
 * Loads a saved building as a group of pieces under one container object, lets the user place it
 * and then assembles it into the scene piece by piece. The AsyncLoader callbacks onPreLoad, onLoad
 * and onPostLoad build the container, snap it to the grid and switch to PLACING. While placing,
 * taps, d-pad presses and the rotate and mirror buttons move the container, and each move runs
 * updateLocation, which detects collisions, flattens terrain and hides existing pieces in the
 * flattened area. In PLAYING, tapping a piece completes it and moves it into the scene; once none
 * remain the state becomes COMPLETED. Button clicks only queue a requestAction, which
 * update(deltaTime) carries out in the frame loop, and destroy tears everything down through a
 * second AsyncLoader run.
 */
package com.pelmerio.drawbricks.building;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.controls.SphericalControls;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.Cursor3DTool;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.util.ArrayList;
import java.util.List;

public class BuildingManager implements View.OnClickListener, AsyncLoader.OnLoadListener {
    private final MainActivity activity;
    private final Building building;
    /**
     * Collider meshes of the pieces not yet completed. completePiece moves each one from here into
     * activity.objects, and pieceCount minus this size is the progress count.
     */
    private final ArrayList<Object3D> objects = new ArrayList<>();
    /**
     * Pieces already completed in this session. destroy(true) removes them from the scene again
     * when the user cancels.
     */
    private final ArrayList<PieceView> completedPieces = new ArrayList<>();
    /**
     * Original materials of ghosted meshes, keyed by mesh id. saveOriginMaterial fills it and
     * restoreOriginMaterial drains it.
     */
    private final SparseArray<Material> originMaterials = new SparseArray<>();
    private final TouchEvent touchEvent = new TouchEvent<>();
    private final Box3 boundingBox = new Box3();
    private final Vector3 size = new Vector3();
    private final Vector3 cameraPosition = new Vector3();
    private final SphericalControls sphericalControls;
    private final MeshLambertMaterial transparentMaterial;
    /**
     * Set on touch down and cleared by every move, so update() keeps the camera aimed at the
     * container only while the user is touching it.
     */
    private boolean updateCameraRotation = false;
    private Object3D container;
    private DPadControls dPadControls;
    private View view;
    private NumberPicker npStep;
    private int pieceCount = 0;
    /**
     * Seconds accumulated while a d-pad key is held. update() repeats a move each time it reaches
     * 0.03 s.
     */
    private float moveTime = 0;
    /**
     * Snapshot of the terrain vertex array, taken the first time flattenTerrain covers a region.
     * Later flattens and a cancel copy it back, so earlier edits never pile up.
     */
    private float[] heightfieldVerts;
    private State state = State.LOADING;
    /**
     * Height in container-local space below which a remaining piece's bottom must lie for the
     * piece to be shown. createBasisMesh starts it 64 units above the building's bottom.
     */
    private float visibilityOffset;
    /**
     * Zoom level that scales the placing camera distance, kept within 1..8 by onClick.
     */
    private int currentZoom = 1;
    private final Vector3 moveOffset = new Vector3();
    /**
     * Action queued by the UI and run once by update(), then reset to NONE.
     */
    private Action requestAction = Action.NONE;

    /**
     * Limits the placing camera's pitch to 0..60 degrees. It also builds the ghost material: 30%
     * opaque, with no depth test or depth write, so unfinished pieces show through everything.
     */
    public BuildingManager(MainActivity activity, Building building) {
        this.activity = activity;
        this.building = building;

        sphericalControls = new SphericalControls(activity.getCamera());
        sphericalControls.setMinRotationX(0);
        sphericalControls.setMaxRotationX(Mathf.toRadians(60));

        transparentMaterial = new MeshLambertMaterial();
        transparentMaterial.setOpacity(0.3f);
        transparentMaterial.setDepthWrite(false);
        transparentMaterial.setDepthTest(false);
        transparentMaterial.setColor(0xcfd8dc);
    }

    /**
     * Meshes with no material are left as they are. Render order 1 draws ghosts after the normal
     * meshes. Each SkinnedMesh gets its own copy of the ghost material, while all other meshes
     * share one instance.
     */
    private void saveOriginMaterial(@NonNull Mesh mesh) {
        if (mesh.getMaterial() == null) return;

        mesh.setRenderOrder(1);
        originMaterials.put(mesh.id, mesh.getMaterial());
        mesh.setMaterial(mesh instanceof SkinnedMesh ? transparentMaterial.clone() : transparentMaterial);
    }

    /**
     * Does nothing for a mesh whose material was never saved. It also resets the render order to
     * the default of 0.
     */
    private void restoreOriginMaterial(@NonNull Mesh mesh) {
        if (!originMaterials.containsKey(mesh.id)) return;

        mesh.setRenderOrder(0);
        mesh.setMaterial(originMaterials.get(mesh.id));
        originMaterials.remove(mesh.id);
    }

    /**
     * Computes only the target position; update() then eases the camera toward it. The distance is
     * the larger of width and depth plus 800 per zoom level. For example, a 320×640 footprint at
     * zoom 2 gives 640 + 1600 = 2240.
     */
    private void updateCameraPosition() {
        sphericalControls.setHorizontalOffset(Math.max(size.x, size.z) + (currentZoom * 800));
        sphericalControls.update();
        cameraPosition.copy(container.position).add(sphericalControls.offset);
    }

    /**
     * Restores pieces that were set as invisible.
     */
    private void restoreInvisiblePieces() {
        // Only pieces this manager hid are affected: their collider is invisible and they carry
        // the "invisible" attribute.
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;

            PieceView pieceView = (PieceView) object.getTag();
            if (!pieceView.colliderMesh.isVisible() && pieceView.hasAttribute("invisible")) {
                pieceView.removeAttribute("invisible");
                pieceView.setVisible(true);
            }
        }
    }

    /**
     * Removes pieces that were previously set as invisible.
     */
    private void eraseInvisiblePieces() {
        // Loops from the end, so entries the eraser may remove from activity.objects don't cause
        // later entries to be skipped.
        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        for (int i = activity.objects.size() - 1; i >= 0; --i) {
            Object3D object = activity.objects.get(i);
            if (!PieceHelper.isPiece(object)) continue;

            PieceView pieceView = (PieceView) object.getTag();
            if (!pieceView.colliderMesh.isVisible() && pieceView.hasAttribute("invisible")) {
                eraserTool.erase(pieceView);
            }
        }
    }

    /**
     * Flattens the terrain area covered by the building. Pieces that are on the flattened area will be detected and set as invisible.
     */
    private void flattenTerrain() {
        // Also refills the size of the field boundingBox, which later steps reuse as scratch
        // space.
        boundingBox.setFromObject(container);
        Vector3 bSize = boundingBox.getSize().round();

        // Shows the pieces hidden for the previous position before the new position is checked.
        restoreInvisiblePieces();

        TerrainManager terrainManager = activity.getTerrainManager();
        float regionSize = terrainManager.getElementSize();
        // Flattening only happens when the building spans at least one terrain element in both x
        // and z.
        if (bSize.x >= regionSize && bSize.z >= regionSize) {
            HeightfieldGeometry geometry = (HeightfieldGeometry) terrainManager.getTerrainMesh().getGeometry();
            // Receives the cell index range covered by the box: x runs over [region[0], region[1])
            // and z over [region[2], region[3]).
            short[] region = new short[4];
            geometry.helper.getRegionAt(boundingBox.min.x, boundingBox.min.z, boundingBox.max.x, boundingBox.max.z, region);

            // The first call keeps the untouched heights. Every later call puts them back before
            // flattening the new spot, which undoes the previous position.
            if (heightfieldVerts == null) {
                heightfieldVerts = geometry.vertices.array().clone();
            } else {
                System.arraycopy(heightfieldVerts, 0, geometry.vertices.array(), 0, heightfieldVerts.length);
                geometry.computeVertexNormals();
            }

            geometry.vertices.setNeedsUpdate(true);

            // Gets the highest terrain point in the region covered by the building.

            float topY = geometry.helper.getMinHeight();

            // Each cell is tested at its four corner vertices, so topY ends up as the highest
            // vertex the building covers.
            for (short x = region[0]; x < region[1]; x++) {
                for (short z = region[2]; z < region[3]; z++) {
                    topY = Mathf.max(
                            topY,
                            geometry.getHeightAt(x, z),
                            geometry.getHeightAt((short) (x + 1), z),
                            geometry.getHeightAt(x, (short) (z + 1)),
                            geometry.getHeightAt((short) (x + 1), (short) (z + 1))
                    );
                }
            }

            // If the bottom of the building is above the terrain, there is nothing to flatten.

            float requiredY = boundingBox.min.y;
            // With a 1-unit tolerance, a bottom at 101 over a top of 99 returns here. The terrain
            // then keeps the original heights that were just restored.
            if (requiredY - 1 > topY) return;

            // Stores the bounding boxes of the building pieces, used to detect which terrain cells they cover.

            for (Object3D object : objects) {
                // The world box of each building piece is cached as an attribute, so the cell loop
                // below does not recompute it per cell.
                PieceView pieceView = (PieceView) object.getTag();
                pieceView.setAttribute("boundingBox", pieceView.computeBoundingBox(true));
            }

            // Flattens the terrain cells covered by the building pieces.

            List<Box3> flattenedAreas = new ArrayList<>();
            for (short x = region[0]; x < region[1]; x++) {
                for (short z = region[2]; z < region[3]; z++) {
                    // boundingBox now serves as scratch space for each cell's AABB, grown by 32.
                    // With y made unbounded, only x/z overlap counts. updateLocation recomputes
                    // the container box afterwards.
                    geometry.helper.getAABB(x, z, boundingBox).expand(32f);
                    boundingBox.min.y = -Float.MAX_VALUE;
                    boundingBox.max.y = Float.MAX_VALUE;

                    boolean intersects = false;
                    for (Object3D object : objects) {
                        Box3 pieceBoundingBox = (Box3) ((PieceView) object.getTag()).getAttribute("boundingBox");
                        if (pieceBoundingBox.intersects(boundingBox)) {
                            intersects = true;
                            break;
                        }
                    }
                    // All four corners are set to the building's bottom, so terrain is both cut
                    // down and filled up to that level. A clone is stored because the scratch box
                    // is overwritten on the next cell.
                    if (intersects) {
                        geometry.setHeightAt(x, z, requiredY);
                        geometry.setHeightAt((short) (x + 1), z, requiredY);
                        geometry.setHeightAt(x, (short) (z + 1), requiredY);
                        geometry.setHeightAt((short) (x + 1), (short) (z + 1), requiredY);
                        flattenedAreas.add(boundingBox.clone());
                    }
                }
            }

            // The temporary per-piece boxes are removed so they don't persist on the pieces.
            for (Object3D object : objects) {
                ((PieceView) object.getTag()).removeAttribute("boundingBox");
            }

            // Checks if the existing pieces intersect with the flattened areas.
            for (Object3D object : activity.objects) {
                // Existing scene pieces whose box overlaps any flattened cell column are hidden
                // and tagged. They are shown again on the next flatten or on cancel, or erased
                // when the building is finished.
                if (!PieceHelper.isPiece(object)) continue;

                PieceView pieceView = (PieceView) object.getTag();
                pieceView.computeBoundingBox(boundingBox);

                for (Box3 bBox : flattenedAreas) {
                    if (boundingBox.intersects(bBox)) {
                        pieceView.setAttribute("invisible", null);
                        pieceView.setVisible(false);
                    }
                }
            }
        }
    }

    private void updateLocation() {
        // The tag holds the centre y recorded in onLoad, so each call starts from the loaded
        // height and no vertical position from an earlier call carries over.
        container.position.y = (float) container.getTag();

        // Detect collisions with the building pieces.
        activity.simpleCollisionDetector.detectCollision(container, objects);

        // The matrix is refreshed before flattenTerrain and the view-mesh sync, which both read
        // the container's current transform.
        container.updateMatrix();

        if (activity.hasTerrain()) {
            flattenTerrain();
        }

        // Moves the separately drawn view meshes to match their colliders after the container
        // moved.
        for (Object3D object : objects) ((PieceView) object.getTag()).updateViewMeshTransform(true);

        // Recomputed because flattenTerrain overwrote boundingBox. The rounded size feeds the
        // camera distance and grid snapping.
        boundingBox.setFromObject(container);
        boundingBox.getSize(size).round();

        activity.getVisualGrid().expand(boundingBox);
    }

    private void updateMoveOffset() {
        // D-pad directions in screen terms: right is +x and up is -z, meaning away from the viewer
        // before rotation.
        moveOffset.x = dPadControls.isActionRight() ? 1 : dPadControls.isActionLeft() ? -1 : 0;
        moveOffset.z = dPadControls.isActionUp() ? -1 : dPadControls.isActionDown() ? 1 : 0;
        moveOffset.y = 0;

        Camera camera = activity.getCamera();
        float gridSize = npStep.getValue() * 32f;
        // Rotating by the camera's yaw makes "up" move away from the camera whatever way it faces.
        float angleY = camera.quaternion.getAngle(Vector3.up);
        moveOffset.applyQuaternion(new Quaternion().setFromAxisAngle(Vector3.up, angleY));
        // Scales by the step (picker value × 32) and rounds to whole steps. At step 2 (64) with a
        // 45° yaw, components of ±0.707 become ±45.25 and round to ±64, giving a diagonal move of
        // one step on each axis.
        moveOffset.multiply(gridSize).roundTo(gridSize);
        // Cleared again so the move stays horizontal after rotation and rounding.
        moveOffset.y = 0;
    }

    private void setupViews() {
        // The HUD is inflated from its stub the first time only; later buildings reuse the
        // inflated view.
        view = activity.findViewById(R.id.VBuildingHUD);
        if (view == null) {
            ViewStub stub = activity.findViewById(R.id.VSBuildingHUD);
            view = stub.inflate();
        }

        dPadControls = view.findViewById(R.id.DPadControls);
        dPadControls.setOnKeyListener(new DPadControls.OnKeyListener() {
            @Override
            public void onKeyDown(DPadControls sender) {
                // Restarting the repeat timer means a held key repeats about 0.03 s after update()
                // starts counting.
                moveTime = 0;
            }

            @Override
            public void onKeyUp(DPadControls sender) {
                // A press of 250 ms or less counts as a tap and queues one step. Longer holds are
                // handled by the repeat logic in update().
                if (sender.getTotalTime() <= 250) {
                    updateMoveOffset();
                    requestAction = Action.MOVE;
                }
            }
        });

        View button;

        button = view.findViewById(R.id.BStart);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.BRotate);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.BMirrorX);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.BZoomIn);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.BZoomOut);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.BComplete);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.BExit);
        button.setOnClickListener(this);

        view.findViewById(R.id.ITouchToStart).setVisibility(View.VISIBLE);
        view.findViewById(R.id.DPadControls).setVisibility(View.VISIBLE);

        View tvProgressInfo = view.findViewById(R.id.TVProgressInfo);
        tvProgressInfo.setVisibility(View.GONE);

        View btnComplete = view.findViewById(R.id.BComplete);
        btnComplete.setVisibility(View.GONE);

        View btnChangeCameraView = view.findViewById(R.id.BChangeCameraView);
        btnChangeCameraView.setVisibility(View.GONE);
        btnChangeCameraView.setSelected(false);

        View btnMirrorX = view.findViewById(R.id.BMirrorX);
        btnMirrorX.setVisibility(View.GONE);

        // Mirroring is offered only for the user's own buildings that aren't vehicles.
        if (building.isBelongsToUser() && !building.isVehicle()) {
            btnMirrorX.setVisibility(View.VISIBLE);
        }

        // Initialize the move step picker.
        npStep = view.findViewById(R.id.NPStep);
        // A default of 2 gives moves of 64 units (2 × 32) in updateMoveOffset.
        npStep.setValue(2);
        view.setVisibility(View.VISIBLE);

        // Buildings from other sources get a thumbnail and an info panel; the user's own don't.
        if (!building.isBelongsToUser()) {// Load building image thumbnail.
            ImageView ivTopView = view.findViewById(R.id.IVTopView);
            new FileImageLoadTask(ivTopView).load(building.getFilename());

            view.findViewById(R.id.AIBuildingInfo).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.AIBuildingInfo).setVisibility(View.GONE);
        }
    }

    private void createBasisMesh() {
        // A flat plane the size of the footprint marks the base. It is rotated from vertical to
        // lie in x/z.
        PlaneGeometry geometry = new PlaneGeometry(size.x, size.z);
        geometry.rotateX(-(float) Math.PI / 2);

        Texture texture = new Texture(activity, R.drawable.building_basis);
        texture.setWrapMode(WrapMode.REPEAT);
        // One texture repeat per 64 units, so a 320-wide footprint repeats it 5 times.
        texture.scale.set(size.x / 64, size.z / 64);

        MeshMaterial material = new MeshMaterial(texture);
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        // A negative polygon offset pulls the base toward the camera in depth, so it draws over
        // ground at the same height.
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-2);

        Mesh basisMesh = new Mesh(geometry, material);
        basisMesh.layers.set(25);
        // Placed 1 unit above the box's bottom. The first visibility threshold is set 64 above the
        // bottom, and onLoad relies on it being set here before the pieces are filtered.
        basisMesh.position.y = -size.y / 2 + 1;
        visibilityOffset = -size.y / 2 + 64;

        container.addChild(basisMesh);

        // A material-less box spanning the full size, attached as a child of the container.
        Mesh areaToFlattenMesh = new Mesh(new BoxGeometry(size.x, size.y, size.z), null);
        container.addChild(areaToFlattenMesh);

        // A local box shadowing the field, centred on the container's origin, used only for the
        // outline.
        Box3 boundingBox = new Box3().setFromSize(size.x, size.y, size.z);
        Line boxLine = new BoxHelper().create(boundingBox, ContextCompat.getColor(activity, R.color.colorAccent), 2f);
        boxLine.layers.set(27);
        boxLine.layers.set(25);
        container.addChild(boxLine);
    }

    private void resetCameraPosition() {
        OrbitControls controls = activity.getOrbitControls();
        controls.reset();

        PerspectiveCamera camera = activity.getCamera();

        // Orbit target is the bottom centre of the building.
        controls.target.set(container.position.x, container.position.y - size.y / 2, container.position.z);

        // Scale the camera distance to the building size, within limits.
        final float minLengthDistanceScale = 1.75f;
        final float maxLengthDistanceScale = 0.25f;

        // The camera keeps the default direction from SceneUtils.cameraPosition. Its distance is
        // 1.75 × the size diagonal, clamped between 0.25× the default offset and the full default
        // offset.
        final Vector3 boundingBoxMaxLength = SceneUtils.cameraPosition.clone().multiply(maxLengthDistanceScale);
        Vector3 cameraOffset = SceneUtils.cameraPosition.clone().setLength(size.length() * minLengthDistanceScale);
        cameraOffset.clamp(boundingBoxMaxLength, SceneUtils.cameraPosition);

        camera.position.copy(controls.target).add(cameraOffset);
        controls.update(true);
    }

    private void play() {
        state = State.PLAYING;

        // Playing renders on demand, unlike placing, which renders continuously.
        activity.getGLView().setRenderContinuously(false);

        resetCameraPosition();
        updateProgressInfo();

        // Update interface.
        view.findViewById(R.id.ITouchToStart).setVisibility(View.GONE);
        view.findViewById(R.id.DPadControls).setVisibility(View.GONE);

        // The user's own buildings are completed at once. Returning here skips clearing the
        // preferences and the help dialog.
        if (building.isBelongsToUser()) {// Complete pieces automatically.
            completeAllPieces();
            return;
        } else {// Show complete button and the progress info.
            view.findViewById(R.id.TVProgressInfo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.BStart).setVisibility(View.GONE);

            view.findViewById(R.id.BChangeCameraView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.BComplete).setVisibility(View.VISIBLE);
        }

        // Remove completed buildings from shared preferences.
        SharedPreferences sharedPreferences = activity.getPreferences();
        if (sharedPreferences.contains("completed_buildings")) {
            sharedPreferences.edit().remove("completed_buildings").apply();
        }

        AppHelpDialog.show(activity, "building");
        activity.render();
    }

    private void mirrorX() {
        // Axis 0 is passed to the mirror helper for every piece. updateLocation then refreshes
        // collisions, terrain and bounds.
        for (Object3D object : objects) PieceHelper.mirrorPiece((PieceView) object.getTag(), 0);
        updateLocation();
    }

    private void rotate() {
        // Rotate the container.
        container.rotateY((float) Math.PI / 2);

        boundingBox.setFromObject(container);
        boundingBox.getSize(size).round();

        // Snap the position to the grid.
        GridHelper.snapToGrid(container.position, PieceHelper.getGridSize(boundingBox), size);

        updateLocation();
    }

    private void moveTo(@NonNull Vector3 position) {
        updateCameraRotation = false;
        // Copies the tapped point into the position, then snaps the result to the grid.
        GridHelper.snapToGrid(container.position.copy(position), size);
        updateLocation();
    }

    private void move() {
        updateCameraRotation = false;

        container.position.add(moveOffset);
        // The offset is used up so a move is never applied twice.
        moveOffset.setZero();

        updateLocation();
    }

    public void onTouchEvent(@NonNull MotionEvent event) {
        // Only the controls for the current state receive the gesture; LOADING and COMPLETED pass
        // touches to neither.
        if (state == State.PLAYING) {
            activity.getOrbitControls().onTouchEvent(event);
        } else if (state == State.PLACING) {
            sphericalControls.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchEvent.update(event);
                updateCameraRotation = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                if (state == State.PLAYING) {
                    touchEvent.update(event);
                    // While playing, a tap raycasts only against the remaining pieces and
                    // completes the one hit.
                    if (touchEvent.isTap()) {
                        activity.raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
                        RaycastHit hit = activity.raycaster.intersectObjects(objects);
                        if (hit.hasHit) completePiece((Object3D) hit.object, true);
                    }
                } else if (state == State.PLACING) {
                    touchEvent.update(event);

                    // While placing, a tap must last at least 150 ms before it moves the building.
                    if (touchEvent.isTap() && touchEvent.getTotalTime() >= 150) {
                        activity.raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
                        // Layer 27 is set on the container only for this cast against the scene
                        // objects and is removed right after.
                        container.layers.set(27);
                        RaycastHit hit = activity.raycaster.intersectObjects(activity.objects);
                        container.layers.unset(27);
                        // Hits farther than 10000 units are ignored.
                        if (hit.hasHit && hit.distance <= 10000) moveTo(hit.point);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (state == State.PLACING) touchEvent.update(event);
                break;
            }
        }
    }

    /**
     * Complete a piece that has been put by the user, so it cannot be moved/removed from the scene anymore.
     *
     * @param object           Piece to complete
     * @param updateVisibility Whether to update the visibility of the remaining pieces.
     */
    private void completePiece(@NonNull Object3D object, boolean updateVisibility) {
        // Completes the piece in place: world position and rotation are written to the collider
        // before it moves from the container to the scene, so it stays where it was shown.
        PieceView pieceView = (PieceView) object.getTag();

        Scene scene = activity.getScene();

        pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
        pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
        pieceView.colliderMesh.setParent(scene);

        // For other sources' instanced pieces, the ghost view mesh is replaced by a normal one
        // added through the piece helper. Non-instanced pieces get their saved material back.
        if (pieceView.useInstancedMesh) {
            if (!building.isBelongsToUser()) {
                scene.removeChild(pieceView.viewMesh);
                pieceView.viewMesh = null;

                activity.getPieceHelper().addToScene(pieceView);
                pieceView.updateViewMeshTransform();
            }
        } else {
            restoreOriginMaterial(pieceView.viewMesh);
        }

        activity.objects.add(object);

        pieceView.setVisible(true);

        // Add the building ID to the piece.
        pieceView.setAttribute("buildingID", building.getName() + "-" + activity.getNextBuildingID());

        completedPieces.add(pieceView);
        objects.remove(object);

        // Skipped during bulk completion, where no pieces remain to reveal.
        if (updateVisibility) updateVisibilityOfObjects();

        updateProgressInfo();
    }

    private void updateProgressInfo() {
        ((TextView) view.findViewById(R.id.TVProgressInfo)).setText((pieceCount - objects.size()) + "/" + pieceCount);

        // Runs once the last piece is completed. A vehicle is registered under the same name-ID
        // string the pieces carry, and the ID counter advances.
        if (objects.isEmpty()) {
            int buildingID = activity.getNextBuildingID();

            if (building.isVehicle()) {
                ControllableVehicle vehicle = new ControllableVehicle(building.getName() + "-" + buildingID);
                vehicle.setVehicleClass(building.getVehicleClass());
                vehicle.setBuoyancyFactor(building.getBuoyancyFactor());
                activity.controllableVehicles.add(vehicle);
            }

            activity.setNextBuildingID(buildingID + 1);

            state = State.COMPLETED;

            // If the building belongs to the user, destroy the building manager directly.
            if (!building.isBelongsToUser()) {
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setIcon(R.drawable.icon_building_complete);
                dialog.setMessage(R.string.building_complete);
                dialog.setOnConfirmListener(sender -> {
                    // Teardown waits until the interstitial finishes.
                    activity.getInterstitialAdManager().show("building", 3, canceledByUser -> destroy(false));
                    return true;
                });
                dialog.show();
            } else {
                // A user-owned building is torn down right away. destroy runs through AsyncLoader,
                // so completeAllPieces still reaches its history save afterwards.
                destroy(false);
            }
        }
    }

    /**
     * Raises visibilityOffset step by step until at least one remaining piece whose bottom is below it becomes visible.
     */
    private void updateVisibilityOfObjects() {
        // Collider positions are local to the container, so the limit is 64 above the building's
        // top. For a height of 256 the offset goes from -64 to at most 192 in steps of 64.
        float maxOffsetY = size.y / 2 + 64;

        boolean hasVisible = false;
        while (visibilityOffset <= maxOffsetY) {
            for (Object3D object : objects) {
                PieceView pieceView = (PieceView) object.getTag();
                // Shows every remaining piece whose bottom lies below the threshold, not just the
                // first one found.
                if (pieceView.colliderMesh.position.y - pieceView.height / 2 < visibilityOffset) {
                    pieceView.setVisible(true);
                    hasVisible = true;
                }
            }

            // Stop once a piece is visible, otherwise raise the offset by one step.
            if (hasVisible) break;

            visibilityOffset += 64;
        }
    }

    public void update(float deltaTime) {
        // Only the placing state moves anything here. Queued actions run here, in the frame loop,
        // rather than in the click handler.
        if (state != State.PLACING) return;

        switch (requestAction) {
            case MOVE:
                move();
                requestAction = Action.NONE;
                break;
            case ROTATE:
                rotate();
                requestAction = Action.NONE;
                break;
            case MIRROR_X:
                mirrorX();
                requestAction = Action.NONE;
                break;
        }

        // Holds longer than 250 ms repeat a one-step move each time moveTime reaches 0.03 s. The
        // direction is recomputed each time, so camera turns take effect during the hold.
        if (dPadControls.isKeyDown() && dPadControls.getTotalTime() > 250) {
            if (moveTime >= 0.03f) {
                updateMoveOffset();
                move();
                moveTime = 0;
            }
            moveTime += deltaTime;
        }

        PerspectiveCamera camera = activity.getCamera();
        updateCameraPosition();
        // Moves the camera part of the way toward the target on each frame, weighted by deltaTime
        // × 16, rather than jumping there.
        camera.position.lerp(cameraPosition, deltaTime * 16);
        if (updateCameraRotation) camera.lookAt(container.position);
    }

    private void destroy(boolean canceledByUser) {
        // Teardown runs through AsyncLoader: the UI is disabled first, then scene and terrain work
        // happens in onLoad, and finally the main buttons and camera are restored.
        AsyncLoader.load(new AsyncLoader.OnLoadListener() {
            @Override
            public void onPreLoad() {
                // Setting LOADING makes onClick and update ignore further input.
                state = State.LOADING;

                activity.preloaderDialog.show();
                activity.getGLView().setRenderContinuously(false);

                view.findViewById(R.id.BExit).setOnClickListener(null);
                view.findViewById(R.id.BComplete).setOnClickListener(null);
                view.findViewById(R.id.BStart).setOnClickListener(null);
                view.findViewById(R.id.BRotate).setOnClickListener(null);
                view.findViewById(R.id.BMirrorX).setOnClickListener(null);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onLoad() {
                PieceHelper pieceHelper = activity.getPieceHelper();
                final Scene scene = activity.getScene();

                // Cancel undoes everything: hidden pieces return, the terrain goes back to the
                // snapshot, and completed pieces leave the scene and activity.objects.
                if (canceledByUser) {// Restore all changes made by the building.
                    restoreInvisiblePieces();// Restore invisible pieces.

                    // Restores the previous state of the area to be flattened.
                    if (activity.hasTerrain() && heightfieldVerts != null) {
                        TerrainManager terrainManager = activity.getTerrainManager();

                        HeightfieldGeometry geometry = (HeightfieldGeometry) terrainManager.getTerrainMesh().getGeometry();
                        System.arraycopy(heightfieldVerts, 0, geometry.vertices.array(), 0, heightfieldVerts.length);
                        geometry.computeVertexNormals();
                        geometry.vertices.setNeedsUpdate(true);
                    }

                    // Erase the pieces completed by the user.
                    for (PieceView pieceView : completedPieces) {
                        pieceHelper.removeFromScene(pieceView);
                        activity.objects.remove(pieceView.colliderMesh);
                    }

                    activity.getVisualGrid().expand();
                } else {// Erase the invisible pieces.
                    // On success, the pieces hidden under the flattened area are erased for good.
                    eraseInvisiblePieces();
                }

                completedPieces.clear();

                scene.removeChild(container);

                // Erase the pieces not yet completed.
                for (Object3D object : objects) {
                    pieceHelper.removeFromScene((PieceView) object.getTag());
                }
            }

            @Override
            public void onPostLoad() {
                // Show buttons.
                activity.setBuildingManager(null);
                activity.findViewById(R.id.BPlaceBuilding).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.BGotoBuilding).setVisibility(View.VISIBLE);
                activity.setEnableRotate(true);

                // Restore camera controls.
                if (canceledByUser) activity.getOrbitControls().reset();
                else resetCameraPosition();

                activity.render();
                activity.preloaderDialog.close();
            }
        });
    }

    private void completeAllPieces() {
        // Loops from the end because completePiece removes each entry from objects. Visibility
        // updates are skipped since every piece gets completed.
        for (int i = objects.size() - 1; i >= 0; i--) completePiece(objects.get(i), false);

        // Records the finished building in history.
        activity.historyManager.save(R.string.building);
        activity.render();
    }

    private void showLeaveDialog() {
        ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_leave_the_building, sender -> {
            destroy(true);
            return true;
        });
    }

    public void onBackPressed() {
        // Back while placing cancels, while playing asks first, and after completion finishes.
        // LOADING ignores it.
        switch (state) {
            case PLACING:
                destroy(true);
                break;
            case PLAYING:
                showLeaveDialog();
                break;
            case COMPLETED:
                destroy(false);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Input is ignored while loading or tearing down.
        if (state == State.LOADING) return;

        switch (view.getId()) {
            case R.id.BExit: {
                if (state == State.PLAYING) showLeaveDialog();
                else destroy(state != State.COMPLETED);
                break;
            }
            case R.id.BStart: {
                play();
                break;
            }
            case R.id.BComplete: {
                completeAllPieces();
                break;
            }
            case R.id.BRotate: {
                // Rotate and mirror are only queued while no d-pad key is held, so they don't
                // clash with repeated moves.
                if (!dPadControls.isKeyDown()) requestAction = Action.ROTATE;
                break;
            }
            case R.id.BMirrorX: {
                if (!dPadControls.isKeyDown()) requestAction = Action.MIRROR_X;
                break;
            }
            case R.id.BZoomIn: {
                // The zoom level moves along powers of two and is clamped to 1..8, so the extra
                // camera distance is between 800 and 6400.
                currentZoom = Mathf.clamp(Mathf.nextPowerOfTwo(currentZoom + 1), 1, 8);
                break;
            }
            case R.id.BZoomOut: {
                currentZoom = Mathf.clamp(Mathf.previousPowerOfTwo(currentZoom - 1), 1, 8);
                break;
            }
        }
    }

    @Override
    public void onPreLoad() {
        // Hides the placement buttons while the building loads.
        activity.preloaderDialog.show();
        activity.loadInterstitialAdManager();
        activity.findViewById(R.id.BPlaceBuilding).setVisibility(View.GONE);
        activity.findViewById(R.id.BGotoBuilding).setVisibility(View.GONE);
        activity.findViewById(R.id.BFlater).setVisibility(View.GONE);
        activity.setEnableRotate(true);
    }

    @Override
    public void onLoad() {
        Scene scene = activity.getScene();

        boundingBox.makeEmpty();

        PieceHelper pieceHelper = activity.getPieceHelper();

        // Load the pieces of the building.
        building.load(activity.getPieceHelper(), boundingBox, objects);
        boundingBox.getSize(size).round();

        container = new Object3D();
        boundingBox.getCenter(container.position);

        // Remembers the loaded centre height; updateLocation resets y to it on every move.
        container.setTag(container.position.y);

        // Needs size from the line above, and sets visibilityOffset before the piece loop below
        // uses it.
        createBasisMesh();
        scene.addChild(container);

        pieceCount = objects.size();

        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();

            if (building.isVehicle()) {
                // Vehicle pieces save their original transform before they are made local to the
                // container.
                pieceView.saveOriginTransform();
            }

            // Converts each collider into coordinates relative to the building's centre, so moving
            // the container moves all pieces together.
            Transform.worldPointToLocal(container.position, container.quaternion, pieceView.colliderMesh.position);
            pieceView.colliderMesh.setParent(container);

            // Other sources' pieces start as ghosts. Instanced ones get a separate ghost view
            // mesh; others keep their own mesh with the material swapped.
            if (!building.isBelongsToUser()) {
                if (pieceView.useInstancedMesh) {
                    pieceView.createViewMesh(transparentMaterial);
                    scene.addChild(pieceView.viewMesh);
                } else {
                    saveOriginMaterial(pieceView.viewMesh);
                    pieceHelper.addToScene(pieceView);
                }

                // Hide pieces that are above the visibility offset.
                pieceView.setVisible(pieceView.colliderMesh.position.y - pieceView.height / 2 < visibilityOffset);
            } else {
                pieceHelper.addToScene(pieceView);
            }
        }

        // The building starts at the origin, or at the 3D cursor when that tool is active.
        container.position.setZero();
        // Place the container in the position pointed by the 3D cursor.
        if (activity.getActiveTool() instanceof Cursor3DTool) {
            Cursor3DTool tool = (Cursor3DTool) activity.getActiveTool();
            container.position.copy(tool.getPosition());
        }

        // Set the container position exactly on the grid.
        GridHelper.snapToGrid(container.position, PieceHelper.getGridSize(boundingBox), size);

        // Starts the placing camera at a 30° pitch.
        sphericalControls.setCurrentRotationX(Mathf.toRadians(30));

        updateLocation();
        updateCameraPosition();

        // Set initial camera position.
        PerspectiveCamera camera = activity.getCamera();
        // Puts the camera at its target at once, with no easing on the first frame.
        if (camera != null) {
            camera.position.copy(cameraPosition);
            camera.lookAt(container.position);
        }
    }

    @Override
    public void onPostLoad() {
        // Select the default tool if the 3D cursor tool is active.
        if (activity.getActiveTool() instanceof Cursor3DTool) {
            activity.setDefaultToolSelected();
        }

        setupViews();

        // Set only after the views exist, because input handlers and update() use dPadControls and
        // npStep.
        state = State.PLACING;

        activity.getGLView().setRenderContinuously(true);

        // Request the preloader dialog to be closed.
        activity.setRequestClosePreloaderDialog(true);
    }

    /**
     * Actions queued by button and d-pad handlers and run by update().
     */
    private enum Action {
        NONE, MOVE, ROTATE, MIRROR_X
    }

    /**
     * Lifecycle: LOADING during load and teardown, then PLACING, PLAYING and COMPLETED.
     */
    private enum State {
        LOADING, PLACING, PLAYING, COMPLETED
    }
}
