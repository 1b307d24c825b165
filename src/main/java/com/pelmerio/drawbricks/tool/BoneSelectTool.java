/*
 * Lets the user tag pieces with a named bone and shows every tagged piece outlined and labelled in
 * that bone's colour. When the tool becomes active, onChange adds the outline pass and wires the
 * option buttons. Taps reach onActionSelection, which toggles a piece in selectedPieces with a
 * fixed highlight outline. The assign and clear buttons write or remove the "bone" attribute on
 * the selected pieces and then call update, which runs reset and rebuilds the outlines and label
 * sprites from all scene pieces. onRender culls distant labels, and leaving the tool runs reset
 * and then removes the pass.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class BoneSelectTool extends Tool {

    /**
     * Builds a new array on every call, so each name lookup allocates the whole list. An item's id
     * doubles as the bone's outline and label colour. Some names share one value, such as LegR1
     * and LegR, so a colour alone does not identify a bone.
     */
    private static ComboBox.DropdownItem[] getDropdownItems() {
        return new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem("Head", -14774017),
                new ComboBox.DropdownItem("Body", -2354116),
                new ComboBox.DropdownItem("UpperBody", -4419697),
                new ComboBox.DropdownItem("Tail", -14513374),
                new ComboBox.DropdownItem("ShoulderL", -7722014),
                new ComboBox.DropdownItem("ShoulderR", -7077677),
                new ComboBox.DropdownItem("HandL", -40121),
                new ComboBox.DropdownItem("HandR", -12156236),
                new ComboBox.DropdownItem("ArmL", -6270419),
                new ComboBox.DropdownItem("ArmR", -29696),
                new ComboBox.DropdownItem("LegR1", -7114533),
                new ComboBox.DropdownItem("LegR", -7114533),
                new ComboBox.DropdownItem("LegL1", -60269),
                new ComboBox.DropdownItem("LegL", -60269),
                new ComboBox.DropdownItem("LegR2", -16724271),
                new ComboBox.DropdownItem("LegL2", -10185235),
                new ComboBox.DropdownItem("UpperLegR", -2448096),
                new ComboBox.DropdownItem("UpperLegR1", -2448096),
                new ComboBox.DropdownItem("UpperLegL", -16728065),
                new ComboBox.DropdownItem("UpperLegL1", -16728065),
                new ComboBox.DropdownItem("UpperLegR2", -16741493),
                new ComboBox.DropdownItem("UpperLegL2", -13726889),
                new ComboBox.DropdownItem("UpperArmL", -6632142),
                new ComboBox.DropdownItem("UpperArmR", -5192482)
        };
    }

    /**
     * Matches the name exactly and case-sensitively. It returns 0 for an unknown name and also for
     * null, since equals(null) is false for every item.
     */
    public static int getBoneColor(String name) {
        ComboBox.DropdownItem item = getDropdownItemByName(name);
        return item != null ? item.id : 0;
    }

    /**
     * Pieces picked since the last reset. Because update starts with reset, this list is emptied
     * after every assign or clear.
     */
    private final ArrayList<PieceView> selectedPieces = new ArrayList<>();
    /**
     * Label sprites currently added to the scene. reset detaches each one from the scene before
     * clearing the list.
     */
    private final ArrayList<Sprite> sprites = new ArrayList<>();
    /**
     * A single pass draws both the selection highlights and the per-bone outlines, so clearing it
     * removes both.
     */
    private final OutlinePass outlinePass;
    /**
     * When true, update hides every piece that carries a bone attribute.
     */
    private boolean hideMode = false;

    public BoneSelectTool(MainActivity activity) {
        super(activity);
        useToolOptions = true;

        outlinePass = new OutlinePass(true);
        outlinePass.setLineWidth(6);
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        GLRenderer renderer = activity.getRenderer();
        if (newTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            // The listeners and dropdown items are attached again on every activation. setItems
            // refills the dropdown from the fixed bone list.
            final ComboBox comboBox = toolOptionsView.findViewById(R.drawable.anythink_myoffer_reward_icon);
            comboBox.setDropdownHeight(250);
            comboBox.setItems(getDropdownItems());
            // Writes the chosen item's name as the bone of every selected piece. The update that
            // follows clears the selection and redraws all tagged pieces.
            toolOptionsView.findViewById(R.drawable.anythink_cm_exits_nor).setOnClickListener((view) -> {
                ComboBox.DropdownItem item = comboBox.getSelectedItem();
                for (PieceView selectedPiece : selectedPieces) {
                    selectedPiece.setAttribute("bone", item.text);
                }
                update();
            });

            // Each activation starts in show mode, and the flag and the button state are reset
            // together so they agree.
            hideMode = false;
            View hideButton = toolOptionsView.findViewById(R.drawable.anythink_cm_feedback_dialog_view_btn_bg);
            hideButton.setSelected(false);
            hideButton.setOnClickListener(view -> {
                // The new mode is the inverse of the button's current state, so each click toggles
                // it.
                hideMode = !view.isSelected();
                view.setSelected(hideMode);
                update();
            });

            // Removes the bone attribute from the selected pieces only; other tagged pieces keep
            // their outlines after update.
            toolOptionsView.findViewById(R.drawable.anythink_core_loading).setOnClickListener(view -> {
                for (PieceView selectedPiece : selectedPieces) {
                    selectedPiece.removeAttribute("bone");
                }
                update();
            });
            update();
        } else if (oldTool == this) {
            // reset runs before the pass is removed, so pieces hidden in hide mode become visible
            // again and the labels leave the scene.
            reset();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    /**
     * Paints a 128x64 rounded rectangle in the bone colour with the name on an offscreen canvas,
     * then wraps it in a 40% opaque sprite of 20x10. Depth test and depth write are off, so the
     * label draws over geometry.
     */
    public static Sprite createLabelSprite(String text, int color, Vector3 position) {
        GLCanvas canvas = new GLCanvas(128, 64);
        canvas.clear(0);
        canvas.setColor(color);
        canvas.drawRoundRect(0, 0, 128, 64, 16);
        // Uses black text on fills with lightness above 0.6 and white text otherwise, so the name
        // stays readable.
        canvas.setColor(ColorUtils.getLightness(color) > 0.6f ? 0 : 0xFFFFFF);
        canvas.drawText(text, 10);

        SpriteMaterial material = new SpriteMaterial(canvas.getRenderTarget());
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setOpacity(0.4f);

        Sprite sprite = new Sprite(material);
        sprite.position.copy(position);
        sprite.setWidth(20);
        sprite.setHeight(10);
        sprite.setFixedSize(true);

        return sprite;
    }

    /**
     * Synchronized with update and onRender so the sprites list is not changed while a frame
     * iterates over it. Only bone-tagged pieces are made visible again, because they are the only
     * ones update can hide.
     */
    private synchronized void reset() {
        outlinePass.removeAllSelectedObjects();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.hasAttribute("bone")) {
                pieceView.setVisible(true);
            }
        }
        for (Sprite sprite : sprites) {
            activity.getScene().removeChild(sprite);
        }
        sprites.clear();
        selectedPieces.clear();
        activity.render();
    }

    /**
     * Rebuilds everything from scratch on each call, so outlines and labels never pile up across
     * calls.
     */
    private synchronized void update() {
        reset();

        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.hasAttribute("bone")) {
                // Visibility is set before the name lookup. A piece with an unknown bone name is
                // therefore still hidden in hide mode, but it gets no outline or label.
                pieceView.setVisible(!hideMode);

                ComboBox.DropdownItem item = getDropdownItemByName(pieceView.getAttribute("bone").toString());
                if (item == null) continue;
                // A piece with its own view mesh is outlined directly. Otherwise it is drawn
                // inside an instanced mesh and is addressed by its sub-mesh id.
                if (pieceView.viewMesh != null) {
                    outlinePass.addSelectedObject(pieceView.viewMesh, item.id);
                } else {
                    outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, item.id);
                }

                Sprite labelSprite = createLabelSprite(item.text, item.id, pieceView.colliderMesh.position);
                sprites.add(labelSprite);
                activity.getScene().addChild(labelSprite);
            }
        }
        activity.render();
    }

    /**
     * A linear scan that returns the first exact match, or null. The names in the list are unique.
     */
    private static ComboBox.DropdownItem getDropdownItemByName(String name) {
        for (ComboBox.DropdownItem item : getDropdownItems()) {
            if (item.text.equals(name)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        if (!PieceHelper.isPiece(intersection.object)) return;

        PieceView pieceView = (PieceView) intersection.object.getTag();
        // Pieces whose collider is hidden cannot be picked.
        if (!pieceView.colliderMesh.isVisible()) return;
        boolean selected;
        if (pieceView.viewMesh != null) {
            selected = outlinePass.addSelectedObject(pieceView.viewMesh, 0xFFFF00);
        } else {
            selected = outlinePass
                    .addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
        }

        // A false result from adding is taken to mean the piece was already outlined, so the tap
        // deselects it and removes its highlight.
        if (!selected) {
            selectedPieces.remove(pieceView);
            if (pieceView.viewMesh != null) {
                outlinePass.removeSelectedObject(pieceView.viewMesh, 0xFFFF00);
            } else {
                outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId,
                        0xFFFF00);
            }
        } else {
            selectedPieces.add(pieceView);
        }
    }

    @Override
    public synchronized void onRender() {
        Camera camera = activity.getCamera();
        for (Sprite sprite : sprites) {
            // Runs every frame. For example, a label 1200 units from the camera is hidden and
            // reappears once the camera comes within 1000.
            sprite.setVisible(sprite.position.distanceTo(camera.position) <= 1000);
        }
    }
}
