/*
 * Places a tappable target sprite above each character piece and each minigame piece, and starts
 * character control when one is tapped or when such a piece is selected directly. onChange creates
 * the buttons on activation and removes them on deactivation. onActionUp raycasts against the
 * buttons only and maps a hit back to its piece through the sprite's tag.
 * startCharacterControlMode removes the buttons and hands a ControllableCharacter to the activity.
 * For a minigame piece, a fresh view of a built-in character piece is created to play it.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class CharacterControlTool extends Tool {

    private final MainActivity activity;
    /**
     * The button sprites currently in the scene, each tagged with the PieceView it stands for.
     */
    private final ArrayList<Object3D> targetButtons = new ArrayList<>(0);
    /**
     * Loaded on the first call and reused on later activations.
     */
    private Texture targetButtonTexture;

    public CharacterControlTool(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    private void removeTargetButtons() {
        for (Object3D targetButton : targetButtons) {
            targetButton.remove();
        }
        targetButtons.clear();
        activity.render();
    }

    public void createTargetButtons() {
        // Clears the list without detaching earlier sprites from the scene, so removeTargetButtons
        // is expected to have run since the last call.
        targetButtons.clear();

        if (targetButtonTexture == null)
            targetButtonTexture = new Texture(activity, R.drawable.target_button_2);
        // One material is shared by all the button sprites.
        SpriteMaterial targetButtonMaterial = new SpriteMaterial(targetButtonTexture);
        targetButtonMaterial.setDepthTest(false);
        targetButtonMaterial.setPremultipliedAlpha(true);

        Scene scene = activity.getScene();
        Vector3 v = new Vector3();

        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.piece instanceof CharacterPiece || pieceView.piece.getInteractionMode() == Interaction.Mode.MINIGAME) {
                Sprite targetButtonSprite = new Sprite(targetButtonMaterial);
                targetButtonSprite.setTag(pieceView);
                targetButtonSprite.setWidth(32);
                targetButtonSprite.setHeight(32);
                // Rotates the up axis by the piece's rotation and scales it by the piece's size,
                // giving the piece's extent along its own up direction. The button sits half that
                // length plus 24 above the centre. For example, an unrotated piece of height 40
                // gives (0,40,0) and a button 20+24=44 above the piece's y.
                v.set(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
                v.set(v.x * pieceView.width, v.y * pieceView.height, v.z * pieceView.depth);
                targetButtonSprite.position.copy(pieceView.colliderMesh.position).y += v.length() * 0.5f + 24;
                scene.addChild(targetButtonSprite);
                targetButtons.add(targetButtonSprite);
            }
        }
        activity.render();
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            AppHelpDialog.show(activity, "character_control");
            createTargetButtons();
        } else if (oldTool == this) {
            removeTargetButtons();
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only the button sprites are tested, not the pieces themselves.
        if (!targetButtons.isEmpty()) {
            RaycastHit<Object3D> intersection = raycaster.intersectObjects(targetButtons);
            if (intersection.hasHit) {
                PieceView pieceView = (PieceView) intersection.object.getTag();
                startCharacterControlMode(pieceView);
                cancelActionSelection = true;
            }
        }
    }

    /**
     * A piece that is neither a character nor a minigame does nothing, and the buttons stay in
     * place.
     */
    public void startCharacterControlMode(PieceView pieceView) {
        if (pieceView.piece instanceof CharacterPiece) {
            removeTargetButtons();
            ControllableCharacter controllableCharacter = new ControllableCharacter(pieceView);
            activity.setControllableCharacter(controllableCharacter);
            activity.setCharacterControlMode(true);
        } else if (pieceView.piece.getInteractionMode() == Interaction.Mode.MINIGAME) {
            removeTargetButtons();
            PieceHelper pieceHelper = activity.getPieceHelper();
            // The player for a minigame is a new, standalone view of the piece named character-1_1
            // using the activity's colours. It is passed to ControllableCharacter together with
            // the minigame piece.
            PieceView characterView = new PieceView(pieceHelper.getPieceByName("character-1_1"), activity.getColors(), null, null, null);
            ControllableCharacter controllableCharacter = new ControllableCharacter(characterView, pieceView);
            activity.setControllableCharacter(controllableCharacter);
            activity.setCharacterControlMode(true);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        if (!PieceHelper.isPiece(intersection.object)) return;
        PieceView pieceView = (PieceView) intersection.object.getTag();
        startCharacterControlMode(pieceView);
    }
}
