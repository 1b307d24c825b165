/*
 * Opens a settings dialog for a piece chosen either by tapping the piece or by tapping a target
 * sprite floating above it. While the tool is active, onChange keeps one sprite per configurable,
 * non-transformable piece that opts into this tool, and each sprite is tagged with its PieceView.
 * showPieceSettings picks what to show. That is the piece's own content dialog, or a scale dialog
 * that passes the chosen size to the pencil tool, or a toast when neither applies.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.ScalablePieceDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.util.ArrayList;

public class SettingsTool extends Tool {

    /**
     * Sprites placed in the scene for this tool; createTargetButtons fills the list and
     * removeTargetButtons empties it.
     */
    private final ArrayList<Object3D> targetButtons = new ArrayList<>(0);
    /**
     * Loaded on first use and reused each time the sprites are rebuilt.
     */
    private Texture targetButtonTexture;

    public SettingsTool(MainActivity activity) {
        super(activity);
    }

    private void removeTargetButtons() {
        // Each sprite is taken out of the scene before the list is cleared, then the view is
        // redrawn.
        for (Object3D button : targetButtons) {
            button.remove();
        }
        targetButtons.clear();
        activity.render();
    }

    private void createTargetButtons() {
        targetButtons.clear();
        if (targetButtonTexture == null) {
            targetButtonTexture = new Texture(activity, R.drawable.target_button_1);
        }
        // One material is shared by all sprites, and with depth testing off they draw over the
        // pieces.
        SpriteMaterial spriteMaterial = new SpriteMaterial(targetButtonTexture);
        spriteMaterial.setDepthTest(false);
        spriteMaterial.setPremultipliedAlpha(true);
        Scene scene = activity.getScene();
        Object3D button;
        PieceView pieceView;
        Vector3 size = new Vector3();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            pieceView = (PieceView) object.getTag();
            // A piece gets a sprite only if it is configurable, opts into this tool and is not
            // transformable.
            if (!(pieceView.piece instanceof BaseConfigurablePiece)
                    || pieceView.piece instanceof TransformablePiece
                    || !((BaseConfigurablePiece) pieceView.piece).isUseSettingsTool()) continue;
            button = new Sprite(spriteMaterial);
            // The tag lets onActionUp find the piece behind a tapped sprite.
            button.setTag(pieceView);
            ((Sprite) button).setWidth(32);
            ((Sprite) button).setHeight(32);
            // The piece's up axis in world space, scaled per component by its dimensions, gives
            // its extent along that axis. The sprite sits half that plus 24 above the centre, e.g.
            // an unrotated piece 96 high gets its sprite 72 above.
            size.set(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
            size.set(size.x * pieceView.width, size.y * pieceView.height, size.z * pieceView.depth);
            button.position.copy(pieceView.colliderMesh.position).y += (size.length() * .5f) + 24;
            scene.addChild(button);
            targetButtons.add(button);
        }
        activity.render();
    }


    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Entering the tool shows its help and builds the sprites; leaving removes them.
        if (newTool == this) {
            AppHelpDialog.show(activity, "settings_tool");
            createTargetButtons();
        } else if (oldTool == this) {
            removeTargetButtons();
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (!targetButtons.isEmpty()) {
            // Only the sprites are hit-tested here; on a hit the dialog opens and
            // cancelActionSelection is set for this tap.
            RaycastHit<Object3D> hit = raycaster.intersectObjects(targetButtons);
            if (hit.hasHit) {
                PieceView pieceView = (PieceView) hit.object.getTag();
                showPieceSettings(pieceView);
                cancelActionSelection = true;
            }
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        if (!PieceHelper.isPiece(raycastHit.object)) {
            return;
        }
        PieceView pieceView = (PieceView) raycastHit.object.getTag();
        showPieceSettings(pieceView);
    }

    private void showPieceSettings(PieceView pieceView) {
        // A piece that opts into this tool loads its config, or null when it has none, before
        // building its dialog; the callback reports config changes back to the piece.
        if (pieceView.piece instanceof BaseConfigurablePiece) {
            BaseConfigurablePiece piece = (BaseConfigurablePiece) pieceView.piece;
            if (piece.isUseSettingsTool()) {
                ContentValues config = pieceView.hasAttribute("config")
                        ? (ContentValues) pieceView.getAttribute("config") : null;
                piece.load(config);
                ContentDialog contentDialog = piece.createContentDialog(activity, pieceView, () -> {
                    piece.onConfigChanged(pieceView);
                });
                TextView title = contentDialog.findViewById(R.id.dialog_title);
                if (title != null) {
                    // The piece's image is shown beside the dialog title as a 38 dp square.
                    int padding = (int) UnitUtils.dpToPx(38);
                    BitmapDrawable pieceIcon = new BitmapDrawable(activity.getResources(), pieceView.piece.getImage());
                    pieceIcon.setBounds(0, 0, padding, padding);
                    title.setCompoundDrawables(pieceIcon, null, null, null);
                }
                contentDialog.show();
                return;
            }
        }
        // Scalable pieces other than model pieces get a size dialog, and its Vector3 result goes
        // to the pencil tool along with the piece's current config.
        if (pieceView.piece.getScaleMode() != null && !(pieceView.piece instanceof ModelPiece)) {
            ScalablePieceDialog scalablePieceDialog = new ScalablePieceDialog(activity, pieceView);
            scalablePieceDialog.setOnConfirmListener(result -> {
                PencilTool pencil = (PencilTool) activity.tools.get("pencil");
                pencil.replace(pieceView, pieceView.piece instanceof BaseConfigurablePiece
                        ? (ContentValues) pieceView.getAttribute("config") : null, (Vector3) result);
                return true;
            });
            scalablePieceDialog.show();
            return;
        }
        // Pieces that match neither case only get a toast.
        AppUtils.showToast(activity, R.string.this_piece_has_no_settings);
    }
}
