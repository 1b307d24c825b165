/*
 * Runs a temporary piece-picking mode. Every piece except those with pieceId is turned
 * translucent, and the user taps pieces to select one by its uid attribute. setPieceId,
 * setTextResId and optionally setSelectedPieceUID are called before init, and exit undoes what
 * init changed. The selected uid, or "-1" when none is selected, is passed to the callback, which
 * can refuse and keep the mode open.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.ss.union.game.sdk.v.ad.R;

public class PieceChooser {

    private final MainActivity activity;
    private View view;
    /**
     * pieceId marks the pieces left unchanged, and textResId is the HUD prompt text.
     */
    private int pieceId, textResId;
    /**
     * "-1" means nothing is selected.
     */
    private String selectedPieceUID = "-1";
    private Callback<String> callback;
    /**
     * Original materials of non-instanced meshes, keyed by mesh id, restored on exit.
     */
    private final SparseArray<Material> originMaterials = new SparseArray<>();
    private final MeshLambertMaterial transparentMaterial;

    public PieceChooser(MainActivity activity) {
        this.activity = activity;
        // One shared translucent material. It has no depth write and no depth test, so these
        // pieces are drawn over the others.
        transparentMaterial = new MeshLambertMaterial();
        transparentMaterial.setOpacity(0.4f);
        transparentMaterial.setDepthWrite(false);
        transparentMaterial.setDepthTest(false);
        transparentMaterial.setColor(0xCFD8DC);
    }

    /**
     * init and exit filter pieces the same way, so pieceId must not change between them or some
     * pieces will not be restored.
     */
    public void init(Callback<String> callback) {
        this.callback = callback;
        activity.findViewById(R.drawable.lg_automatic_detection_pass).setVisibility(View.GONE);
        activity.findViewById(R.drawable.lg_automatic_detection_un_handle).setVisibility(View.GONE);
        activity.findViewById(R.drawable.lg_automatic_detection_fail).setVisibility(View.GONE);
        activity.setDefaultToolSelected();
        activity.setActiveTool(null);
        view = activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_end_close_shape_oval);
        if (view == null) {
            final ViewStub viewStub = activity.findViewById(com.pelmerio.drawbricks.myg.R.id.VSPieceChooserHUD);
            view = viewStub.inflate();
        }
        final Scene scene = activity.getScene();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.piece.getId() == pieceId) {
                continue;
            }
            // Sets layer 27 on the collider; exit unsets it.
            pieceView.colliderMesh.layers.set(27);
            // Instanced pieces are hidden and given their own temporary translucent mesh. The
            // others have their material swapped.
            if (pieceView.useInstancedMesh) {
                pieceView.setVisible(false);
                // Create simple mesh
                pieceView.createViewMesh(transparentMaterial);
                scene.addChild(pieceView.viewMesh);
            } else {
                saveOriginMaterial(pieceView.viewMesh);
            }
        }
        ((TextView) view.findViewById(com.pelmerio.drawbricks.myg.R.id.TextView)).setText(textResId);
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_feedback_choice_btn_bg_nor)
                .setOnClickListener(view -> exit());
        view.setVisibility(View.VISIBLE);
        // Shows any selection passed in through setSelectedPieceUID.
        update();
    }

    /**
     * Clears all highlights, then highlights the first piece whose uid matches the selection, if
     * any, and redraws.
     */
    private void update() {
        activity.removeObjectHighlight();
        if (!selectedPieceUID.equals("-1")) {
            int color = ContextCompat.getColor(activity, com.pelmerio.drawbricks.myg.R.color.colorHighlight);
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) {
                    continue;
                }
                PieceView target = (PieceView) object.getTag();
                if (target.hasAttribute("uid") && target.getAttribute("uid").equals(selectedPieceUID)) {
                    activity.setObjectHighlight(target.viewMesh, color);
                    break;
                }
            }
        }
        activity.render();
    }

    /**
     * Meshes without a material are left unchanged. Render order 1 puts the translucent meshes
     * after those at 0. Skinned meshes each get their own clone of the material, while the others
     * share one instance.
     */
    private void saveOriginMaterial(Mesh mesh) {
        if (mesh.getMaterial() == null) {
            return;
        }
        mesh.setRenderOrder(1);
        originMaterials.put(mesh.id, mesh.getMaterial());
        mesh.setMaterial(mesh instanceof SkinnedMesh ? transparentMaterial.clone() : transparentMaterial);
    }

    /**
     * Restores only meshes that were saved, so a second call for the same mesh does nothing.
     */
    private void restoreOriginMaterial(Mesh mesh) {
        if (!originMaterials.containsKey(mesh.id)) {
            return;
        }
        mesh.setRenderOrder(0);
        mesh.setMaterial(originMaterials.get(mesh.id));
        originMaterials.remove(mesh.id);
    }

    public void setPieceId(int pieceId) {
        this.pieceId = pieceId;
    }

    /**
     * Selection changes only on finger release, and only for a piece hit within 10000 units.
     * Tapping the selected piece again clears the selection: with "7" selected, tapping uid "7"
     * gives "-1" and tapping "9" gives "9".
     */
    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
            final RaycastHit hit = activity.raycaster.intersectObjects(activity.objects);
            if (hit.hasHit && hit.distance <= 10000.0f && PieceHelper.isPiece((Object3D) hit.object)) {
                final Object3D object3D = (Object3D) hit.object;
                final String UID = ((PieceView) object3D.getTag()).getAttribute("uid").toString();
                selectedPieceUID = UID.equals(this.selectedPieceUID) ? "-1" : UID;
                update();
            }
        }
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public void setSelectedPieceUID(String UID) {
        this.selectedPieceUID = UID;
    }

    /**
     * A null callback always allows exit. A callback returning false leaves every piece, the HUD
     * and the selection as they are.
     */
    public void exit() {
        if (callback != null) {
            if (!callback.call(selectedPieceUID)) {
                return;
            }
        }
        final Scene scene = activity.getScene();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.piece.getId() == pieceId) {
                continue;
            }
            pieceView.colliderMesh.layers.unset(27);
            // The temporary mesh is removed and dropped, and the original instanced piece is shown
            // again.
            if (pieceView.useInstancedMesh) {
                scene.removeChild(pieceView.viewMesh);
                pieceView.viewMesh = null;
                pieceView.setVisible(true);
            } else {
                restoreOriginMaterial(pieceView.viewMesh);
            }
        }
        activity.setDefaultToolSelected();
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_feedback_choice_btn_bg_nor)
                .setOnClickListener(null);
        activity.findViewById(R.drawable.lg_automatic_detection_pass).setVisibility(View.VISIBLE);
        activity.findViewById(R.drawable.lg_automatic_detection_un_handle).setVisibility(View.VISIBLE);
        activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_end_close_shape_oval).setVisibility(View.GONE);
        activity.removeObjectHighlight();
        activity.render();
    }

}
