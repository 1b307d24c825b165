/*
 * Shows a half-transparent, fixed-size cursor sprite at the point where a ray from the camera
 * meets the terrain mesh, or the visual grid's ghost mesh when there is no terrain manager. The
 * sprite joins the scene when this tool becomes active and leaves it when another tool takes over,
 * and touch move or up events move it again. Selecting a piece that carries a buildingID locks the
 * cursor at the center of that building, using the sprite's tag as the lock flag. The next update
 * clears the flag and keeps the locked position instead of raycasting. getPosition exposes the
 * live position vector, not a copy.
 */
package com.pelmerio.drawbricks.tool;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;

public class Cursor3DTool extends Tool {
    private final MainActivity activity;
    private final Sprite sprite;

    public Cursor3DTool(MainActivity activity) {
        super(activity);
        this.activity = activity;

        Texture texture = new Texture(activity, R.drawable.cursor_3d);
        SpriteMaterial material = new SpriteMaterial(texture);
        // With depth test and depth write off, and render order 1, the cursor draws over bricks
        // and terrain instead of being hidden inside them.
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setOpacity(0.5f);

        sprite = new Sprite(material);
        sprite.setWidth(20f);
        sprite.setHeight(20f);
        sprite.setFixedSize(true);
        sprite.setRenderOrder(1);
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            addToScene();
        } else if (oldTool == this) {
            removeFromScene();
        }
    }

    private void addToScene() {
        // Guards against adding the sprite twice when the tool is selected again.
        if (sprite.getParent() != null) {
            return;
        }
        activity.getScene().addChild(sprite);
        update();
        activity.render();
    }

    private void removeFromScene() {
        if (sprite.getParent() == null) {
            return;
        }
        activity.getScene().removeChild(sprite);

        // A locked cursor keeps the building center while off the scene, so on re-entry the update
        // clears the lock but does not move it.
        if (sprite.getTag() == null) {
            sprite.position.setZero();
        }
        activity.render();
    }

    public Vector3 getPosition() {
        return sprite.position;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            update();
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Only pieces can lock the cursor, and only when they carry a buildingID.
        if (!PieceHelper.isPiece(hit.object)) {
            return;
        }
        PieceView pieceView = (PieceView) hit.object.getTag();

        if (pieceView.hasAttribute("buildingID")) {
            String id = pieceView.getAttribute("buildingID").toString();
            Box3 boundingBox = new Box3();
            Box3 tempBoundingBox = new Box3();

            // Grows boundingBox with the box of every piece that shares the building id, each
            // computed into the reused temporary box.
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) {
                    continue;
                }
                PieceView pieceView_ = (PieceView) object.getTag();

                if (pieceView_.hasAttribute("buildingID") && pieceView_.getAttribute("buildingID").equals(id)) {
                    boundingBox.union(pieceView_.computeBoundingBox(tempBoundingBox));
                }
            }

            // A true tag locks the cursor at the building's center
            sprite.setTag(true);
            boundingBox.getCenter(sprite.position);
        }
    }

    private void update() {
        // The tag is null when unlocked, or the Boolean set on selection.
        boolean isLocked = sprite.getTag() != null && (boolean) sprite.getTag();

        // This clears the lock even when the sprite is off the scene, so a lock only survives
        // until the next update.
        if (sprite.getParent() == null || isLocked) {
            sprite.setTag(null);
            return;
        }
        Mesh visualGridGhostMesh = activity.getVisualGrid().ghostMesh;
        TerrainManager terrainManager = activity.getTerrainManager();
        Mesh target = terrainManager != null ? terrainManager.getTerrainMesh() : visualGridGhostMesh;

        // The sprite is hidden and moved to the origin before the raycast, so a miss leaves it
        // hidden at zero.
        sprite.setVisible(false);
        sprite.position.setZero();

        activity.raycaster.setFromCamera(activity.getCamera());
        RaycastHit<?> hit = activity.raycaster.intersectObject(target);

        if (hit.hasHit) {
            sprite.position.copy(hit.point);
            sprite.setVisible(true);
        }
    }
}
