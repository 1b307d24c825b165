/*
 * Runs an interactive mirror mode that makes a vehicle symmetric across a vertical plane whose
 * normal is the X axis. init computes the vehicle bounds and a plane center, sets up the HUD and a
 * striped, half-transparent plane mesh, then shows a first preview. Each preview (mirrorAsync)
 * runs collectPieces to split pieces into left and right lists around the plane, hides one side
 * and adds mirrored clones of the other, highlighting clones that collide. confirm keeps the
 * clones and erases the hidden side, while cancel erases the clones and shows everything again;
 * both end by tearing down the HUD and plane.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.ss.union.game.sdk.v.ad.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MirrorVehicle implements View.OnClickListener {

    /**
     * Owns the scene, the object list, the tools and the UI that every step below reads and
     * changes.
     */
    private final MainActivity activity;
    private View view;
    private Mesh planeMesh;
    private NumberPicker npMirrorLocation;
    /**
     * Pieces wholly left or wholly right of the plane, filled by collectPieces; a piece that
     * straddles the plane is in neither list and is never hidden or cloned.
     */
    private final ArrayList<PieceView> leftPieces = new ArrayList<>();
    private final ArrayList<PieceView> rightPieces = new ArrayList<>();
    /**
     * Clones added by the current preview; reset erases them and confirm clears the list so they
     * survive.
     */
    private final ArrayList<PieceView> mirrorPieces = new ArrayList<>();
    private final Vector3 planeCenter = new Vector3();
    private final Box3 vehicleBox = new Box3();
    /**
     * Set while a preview is being built, so that picker changes or button taps in the meantime
     * are ignored instead of starting a second preview.
     */
    private boolean running = false;

    public MirrorVehicle(MainActivity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Order matters here: computeVehicleBox must fill planeCenter before the picker range is
     * derived from it, and planeMesh must exist before mirrorAsync, because collectPieces moves
     * it.
     */
    private void init() {
        activity.findViewById(R.drawable.lg_automatic_detection_pass).setVisibility(View.GONE);
        activity.findViewById(R.drawable.lg_automatic_detection_un_handle).setVisibility(View.GONE);
        activity.findViewById(R.drawable.lg_automatic_detection_fail).setVisibility(View.GONE);
        activity.setDefaultToolSelected();
        activity.setActiveTool(null);
        view = activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_close_ec);
        // The HUD is inflated from its ViewStub only the first time; later sessions reuse the
        // inflated view.
        if (view == null) {
            ViewStub viewStub = activity.findViewById(com.pelmerio.drawbricks.myg.R.id.VSMirrorVehicleHUD);
            view = viewStub.inflate();
        }
        computeVehicleBox();
        final RadioGroup direction = view.findViewById(R.drawable.lg_real_name_edit_cursor);
        // This button is the default, matching the mirrorAsync(true) preview at the end of init.
        direction.check(R.drawable.lg_progress_bar_browser);
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setOnClickListener(this);
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_browser_unright_icon).setOnClickListener(this);
        view.findViewById(R.drawable.lg_progress_bar_browser).setOnClickListener(this);
        view.findViewById(R.drawable.lg_real_name_clear).setOnClickListener(this);
        npMirrorLocation = view.findViewById(R.drawable.lg_ffca00_10_10_0_0);
        npMirrorLocation.setOnValueChangeListener((picker, value) ->
                mirrorAsync(direction.getCheckedRadioButtonId() == R.drawable.lg_progress_bar_browser));
        // Picker values are in units of 32 world units (0.03125 is 1/32), relative to planeCenter.
        // For example, with min.x = -100 and planeCenter.x = 20, the lower bound is
        // Mathf.roundTo(-3.75, 0.5).
        npMirrorLocation.setMinValue(Mathf.roundTo((vehicleBox.min.x - planeCenter.x) * 0.03125f, 0.5f));
        npMirrorLocation.setMaxValue(Mathf.roundTo((vehicleBox.max.x - planeCenter.x) * 0.03125f, 0.5f));
        npMirrorLocation.setValue(0);
        view.setVisibility(View.VISIBLE);
        // A 128-unit margin is added so the plane extends past the vehicle on every side.
        final Vector3 boxSize = vehicleBox.getSize().add(128);
        final PlaneGeometry geometry = new PlaneGeometry(boxSize.z, boxSize.y, 2, 2);
        // Rotating by π/2 about Y turns the plane so it faces along X, the same normal
        // collectPieces uses.
        geometry.rotateY((float) Math.PI / 2);
        final Texture texture = DataTexture.createStripeTexture(12, 192, 0xFF000000, 0xFF373737);
        texture.setFlipY(false);
        texture.setFilter(Filter.NEAREST);
        texture.setWrapMode(WrapMode.REPEAT);
        // The stripe texture repeats once per 128 world units, whatever the plane size.
        texture.scale.set(boxSize.z / 128, boxSize.y / 128);
        final MeshMaterial material = new MeshMaterial(texture);
        material.setOpacity(0.5f);
        // No culling, so the plane is visible from both sides of the vehicle.
        material.setFaceCulling(Material.FaceCulling.NONE);
        planeMesh = new Mesh(geometry, material);
        activity.getScene().addChild(planeMesh);
        mirrorAsync(true);
    }

    /**
     * Fills vehicleBox from every piece and picks planeCenter. The center of the windshield and
     * cockpit model pieces is used when any exist, otherwise the center of the whole vehicle.
     */
    private void computeVehicleBox() {
        vehicleBox.makeEmpty();
        final Box3 box3 = new Box3();
        final Box3 cockpitBox = new Box3();
        boolean hasCockpit = false;
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            final PieceView pieceView = (PieceView) object.getTag();
            // computeBoundingBox fills box3, which the cockpit check below reuses for this same
            // piece.
            vehicleBox.union(pieceView.computeBoundingBox(box3));
            final String filename = pieceView.piece.getFilename();
            if (pieceView.piece instanceof ModelPiece &&
                    (filename.startsWith("windshield") || filename.startsWith("cockpit"))) {
                cockpitBox.union(box3);
                hasCockpit = true;
            }
        }
        if (hasCockpit) {
            cockpitBox.getCenter(planeCenter);
        } else {
            vehicleBox.getCenter(planeCenter);
        }
    }

    /**
     * Positions the mirror plane at planeCenter plus mirrorLocation × 32 on X and sorts pieces by
     * their X extent. For example, with the plane at x = 0: a box from -10 to 5 straddles it and
     * goes nowhere, 2..8 goes right, -8..0 goes left, and 0..0 goes nowhere.
     */
    private void collectPieces(float mirrorLocation) {
        // Undoes the previous preview before the lists are rebuilt, so stale clones and hidden
        // pieces are not left behind.
        reset();
        final Plane plane = new Plane();
        final Vector3 mirrorTranslation = planeCenter.clone().add(new Vector3(mirrorLocation * 32, 0, 0));
        plane.setFromNormalAndCoplanarPoint(Vector3.right, mirrorTranslation);
        final Box3 box3 = new Box3();
        final Vector3 vector3a = new Vector3();
        final Vector3 vector3b = new Vector3();
        leftPieces.clear();
        rightPieces.clear();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            final PieceView pieceView = (PieceView) object.getTag();
            pieceView.computeBoundingBox(box3);
            // Only X matters. The signed distance is the offset of the box edge from the plane,
            // and the 0.0001 tolerance keeps a face lying on the plane from counting as a side.
            final float sign1 = plane.distanceToPoint(vector3a.set(box3.min.x, 0, 0));
            final float sign2 = plane.distanceToPoint(vector3b.set(box3.max.x, 0, 0));
            final boolean bisect = sign1 < -0.0001f && sign2 > 0.0001f;
            if (!bisect && sign1 < -0.0001f) {
                leftPieces.add(pieceView);
            }
            if (!bisect && sign2 > 0.0001f) {
                rightPieces.add(pieceView);
            }
        }
        // The plane mesh X is later read as the mirror axis for the clones.
        planeMesh.position.copy(mirrorTranslation);
    }

    /**
     * hideLeft = true hides the left pieces and clones the right ones onto the left. The picker is
     * disabled and a preloader shown until the task re-enables them on the UI thread.
     */
    private void mirrorAsync(boolean hideLeft) {
        if (running) {
            return;
        }
        activity.simplePreloaderDialog.show();
        // The picker value is read here, before the task starts, so the task uses the value from
        // this moment.
        final float location = npMirrorLocation.getValue();
        npMirrorLocation.setEnabled(false);
        running = true;
        final MirrorVehicle vehicle = this;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            vehicle.collectPieces(location);
            // This second reset shows the pieces of the freshly collected lists again before one
            // side is hidden below.
            vehicle.reset();
            final PieceHelper pieceHelper = activity.getPieceHelper();
            final ArrayList<PieceView> hideList = hideLeft ? vehicle.leftPieces : vehicle.rightPieces;
            final ArrayList<PieceView> cloneList = hideLeft ? vehicle.rightPieces : vehicle.leftPieces;
            for (PieceView pieceView : hideList) {
                pieceView.setVisible(false);
            }
            for (PieceView pieceViewLink : cloneList) {
                final PieceView clone = PieceHelper.mirrorPiece(pieceViewLink.clone(), vehicle.planeMesh.position.x);
                // The clone collider is added to the object list before the collision test, and it
                // stays there whatever the result.
                activity.objects.add(clone.colliderMesh);
                final boolean collides = activity.simpleCollisionDetector.detectCollision(clone.colliderMesh);
                pieceHelper.addToScene(clone);
                clone.updateViewMeshTransform();
                clone.piece.onCreate(clone);
                // Clones that overlap existing pieces are highlighted red, the others white.
                final int color = collides ? Color.RED : Color.WHITE;
                if (clone.viewMesh != null) {
                    activity.setObjectHighlight(clone.viewMesh, color, false);
                } else {
                    activity.setObjectHighlight(clone.instancedMesh, clone.subMeshId, color, false);
                }
                vehicle.mirrorPieces.add(clone);
            }
            activity.runOnUiThread(() -> {
                npMirrorLocation.setEnabled(true);
                activity.simplePreloaderDialog.close();
                running = false;
            });
            activity.render();
        });
        // shutdown lets the single worker thread end once this one task is done.
        executor.shutdown();
    }

    /**
     * Erases every clone from the last preview and shows all pieces in both side lists again. The
     * lists themselves are kept, which confirm relies on.
     */
    private void reset() {
        activity.removeObjectHighlight();
        final EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        for (PieceView pieceView : mirrorPieces) {
            eraserTool.erase(pieceView);
        }
        mirrorPieces.clear();
        for (PieceView pieceView : leftPieces) {
            pieceView.setVisible(true);
        }
        for (PieceView pieceView : rightPieces) {
            pieceView.setVisible(true);
        }
    }

    /**
     * The reset here undoes whatever preview is showing. After confirm, only the remaining side is
     * re-shown and the kept clones are untouched.
     */
    public void cancel() {
        activity.getScene().removeChild(planeMesh);
        reset();
        activity.setDefaultToolSelected();
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setOnClickListener(null);
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_browser_unright_icon).setOnClickListener(null);
        view.findViewById(R.drawable.lg_progress_bar_browser).setOnClickListener(null);
        view.findViewById(R.drawable.lg_real_name_clear).setOnClickListener(null);
        activity.findViewById(R.drawable.lg_automatic_detection_pass).setVisibility(View.VISIBLE);
        activity.findViewById(R.drawable.lg_automatic_detection_un_handle).setVisibility(View.VISIBLE);
        activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_close_ec).setVisibility(View.GONE);
        activity.removeObjectHighlight();
        activity.render();
    }

    /**
     * Keeps the current preview. Clearing mirrorPieces stops cancel's reset from erasing the
     * clones. The hidden side is made visible, then erased, and its list cleared so that reset
     * does not touch it.
     */
    private void confirm() {
        activity.removeObjectHighlight();
        final RadioGroup direction = view.findViewById(R.drawable.lg_real_name_edit_cursor);
        final int directionId = direction.getCheckedRadioButtonId();
        mirrorPieces.clear();
        final EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        if (directionId == R.drawable.lg_progress_bar_browser) {
            for (PieceView pieceView : leftPieces) {
                pieceView.setVisible(true);
                eraserTool.erase(pieceView);
            }
            leftPieces.clear();
        } else if (directionId == R.drawable.lg_real_name_clear) {
            for (PieceView pieceView : rightPieces) {
                pieceView.setVisible(true);
                eraserTool.erase(pieceView);
            }
            rightPieces.clear();
        }
        cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor:
                confirm();
                break;
            case com.anythink.sdk.core.R.drawable.anythink_browser_unright_icon:
                cancel();
                break;
            case R.drawable.lg_progress_bar_browser:
                mirrorAsync(true);
                break;
            case R.drawable.lg_real_name_clear:
                mirrorAsync(false);
                break;
        }
    }

}
