/*
 * Shared base for gizmo-style transform tools. It builds, on first use, a container holding one
 * textured mesh per Button side plus three circle lines; the container is centred on the active
 * objects' combined bounding box and scaled with camera distance. Selecting a piece highlights it
 * and then hides and re-shows the gizmo. A press that hits a button mesh goes to onButtonClick,
 * which subclasses override, and afterwards the pieces' view transforms and the gizmo position are
 * refreshed. Switching away from the tool clears the selection, the highlight and the gizmo.
 */
package com.pelmerio.drawbricks.tool;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TransformControlsTool extends Tool {
    /**
     * Null until the first update call builds it.
     */
    protected Object3D container;
    protected List<Object3D> activeObjects;
    protected final Button[] buttons;
    /**
     * Holds only the button meshes; this is the list raycast on press, so the circle lines are
     * never hit targets.
     */
    private final ArrayList<Object3D> objects = new ArrayList<>();
    protected boolean visible = false;
    private final float CONTROL_ARROW_OPACITY = 0.75f;

    public TransformControlsTool(final MainActivity activity, Button[] buttons) {
        super(activity);
        this.buttons = buttons;
    }

    /**
     * Beyond the one-time build, every call resets button opacity, recentres on midpoint(),
     * attaches the container to the scene if it is detached, and shows it. activeObjects must be
     * non-null because midpoint() iterates it.
     */
    public void update() {
        if (container == null) {
            // Lazy init.
            final Vector3 eye = new Vector3();
            final Quaternion q = new Quaternion();

            container = new Object3D() {
                @Override
                public void updateMatrix() {
                    Camera camera = activity.getCamera();
                    // eye becomes the unit vector from the gizmo to the camera.
                    eye.copy(camera.position).sub(position).normalize();

                    for (Object3D child : children) {
                        switch (child.getName()) {
                            case "LINE_Z":
                                // Each ring is turned about its own axis by the angle of eye in
                                // the perpendicular plane, so it keeps facing the camera as the
                                // view orbits; LINE_ZY looks straight at it.
                                q.setFromAxisAngle(Vector3.forward, (float) Math.atan2(eye.y, eye.x));
                                child.quaternion.copy(q);
                                break;
                            case "LINE_Y":
                                q.setFromAxisAngle(Vector3.up, (float) Math.atan2(eye.x, eye.z));
                                child.quaternion.copy(q);
                                break;
                            case "LINE_ZY":
                                child.lookAt(eye);
                                break;
                        }
                    }

                    // Adjust the scale of the container according to the
                    // distance the camera is from the object to be transformed.
                    float distanceFactor = position.distanceTo(camera.position) / 6.0f * 0.0125f;
                    // For example, a camera 480 units away gives 480 / 6 × 0.0125 = 1.0, i.e.
                    // unscaled.
                    scale.set(distanceFactor);

                    // Called last, so the new child rotations and the scale are included in the
                    // matrix.
                    super.updateMatrix();
                }
            };

            container.setVisible(false);

            // CREATE MESH
            PlaneGeometry geometry = new PlaneGeometry(1, 1);
            // A single unit plane, rotated once, is shared as the geometry of every button mesh.
            geometry.rotateY(3.1415927f).rotateX(1.5707964f);
            // Caches textures by drawable id, so buttons using the same image share one Texture.
            SparseArray<Texture> textures = new SparseArray<>();
            for (Button button : buttons) {
                Texture texture;
                if (button.canvas != null) {
                    texture = button.canvas.getRenderTarget();
                } else {
                    texture = null;
                }
                // A positive image id overrides any canvas render target chosen above.
                if (button.image > 0) {
                    if (!textures.containsKey(button.image)) {
                        texture = new Texture(activity, button.image);
                        texture.setFilter(Filter.LINEAR);
                        textures.put(button.image, texture);
                    } else {
                        texture = textures.get(button.image);
                    }
                }
                MeshMaterial material = new MeshMaterial(texture);
                material.setTransparent(true);
                material.setFaceCulling(Material.FaceCulling.NONE);
                // Depth testing is off so the gizmo draws over pieces that would otherwise hide
                // it.
                material.setDepthTest(false);
                button.mesh = new Mesh(geometry, material);
                button.mesh.setTag(button);
                objects.add(button.mesh);
                container.addChild(button.mesh);
                Vector3 sideNormal = button.side.getDirection();
                // Each button is 64 units wide, placed 80 units out along its side direction and
                // turned to face outward; the UP button is additionally spun 180° about the up
                // axis.
                button.mesh.scale.set(64);
                button.mesh.position.set(80).multiply(sideNormal);
                button.mesh.lookAt(sideNormal.multiply(128));
                if (button.side == Side.UP) {
                    button.mesh.rotateOnWorldAxis(Vector3.up, 3.1415927f);
                }
                button.mesh.setRenderOrder(button.side.getOrder() + 1);
            }

            // CREATE LINES
            final float radius = 64.0f;
            final float tubeRadius = 16.0f;
            createCircleLine("LINE_Z", 16630580, radius, tubeRadius);
            createCircleLine("LINE_Y", 4759488, radius, tubeRadius);
            createCircleLine("LINE_ZY", 5753054, radius, tubeRadius);
        }

        for (Button button : buttons) {
            button.mesh.getMaterial().setOpacity(CONTROL_ARROW_OPACITY);
        }

        container.position.copy(midpoint());

        if (container.getParent() == null) {
            activity.getScene().addChild(container);
        }

        container.setVisible(true);
        visible = true;
    }

    private void createCircleLine(String name, int color, float radius, float tubeRadius) {
        LineMaterial material = new LineMaterial(color, 4);
        material.setOpacity(0.75f);
        material.setDepthTest(false);
        // The name picks the circle's axis; any other name yields null points.
        ArrayList<Vector3> points = switch (name) {
            case "LINE_Z" -> CircleGeometry.generateVertices(1, Vector3.forward, 0.5f);
            case "LINE_Y" -> CircleGeometry.generateVertices(1, Vector3.up, 0.5f);
            case "LINE_ZY" -> CircleGeometry.generateVertices(1, Vector3.forward, 1);
            default -> null;
        };
        Line line = new Line(points, material);
        line.setLineStrip(true);
        line.setRenderOrder(1);
        line.setName(name);
        // 64 + 16 × 1.5 = 88 units in container space, the same for all three rings.
        float scale = (radius + tubeRadius * 1.5f);
        line.scale.set(scale);
        container.addChild(line);
    }

    /**
     * Hook for subclasses; runs before the pieces and the gizmo are refreshed on a button press.
     */
    protected void onButtonClick(Button button) {
    }

    protected void hide() {
        // The guard keeps a second hide from removing the container twice or re-rendering
        // needlessly.
        if (!visible) return;
        container.setVisible(false);
        activity.getScene().removeChild(container);
        visible = false;
        activity.render();
    }

    /**
     * Compares by identity, not equals.
     */
    public boolean isActiveObject(Object3D object) {
        if (activeObjects != null) {
            for (Object3D activeObject : activeObjects) {
                if (activeObject == object) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the selection with just this object; the piece's own view mesh is highlighted if it
     * has one, otherwise its sub-mesh in the instanced mesh is. Hiding then updating recentres the
     * gizmo on the new selection.
     */
    protected void setActiveObject(Object3D object) {
        activeObjects = Collections.singletonList(object);
        int highlightColor = ContextCompat.getColor(activity, R.color.colorAccent);
        Object3D activeObject = activeObjects.get(0);
        PieceView piece = (PieceView) activeObject.getTag();
        if (piece.viewMesh != null) {
            activity.setObjectHighlight(piece.viewMesh, highlightColor);
        } else {
            activity.setObjectHighlight(piece.instancedMesh, piece.subMeshId, highlightColor);
        }
        hide();
        update();
    }

    public void setActiveObjects(ArrayList<Object3D> objects) {
        // The caller's list is stored by reference, not copied.
        activeObjects = objects;
        int highlightColor = ContextCompat.getColor(activity, R.color.colorAccent);
        for (Object3D object : activeObjects) {
            PieceView piece = (PieceView) object.getTag();
            if (piece.viewMesh != null) {
                activity.setObjectHighlight(piece.viewMesh, highlightColor, false);
            } else {
                activity.setObjectHighlight(piece.instancedMesh, piece.subMeshId, highlightColor, false);
            }
        }
        hide();
        update();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        // Re-tapping an object that is already active does nothing, so the gizmo isn't rebuilt.
        if (isCanTransformObject(raycastHit.object) && !isActiveObject(raycastHit.object)) {
            setActiveObject(raycastHit.object);
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        if (visible && activeObjects != null) {
            RaycastHit raycastHit = raycaster.intersectObjects(objects);
            if (raycastHit.hasHit) {
                Object3D activeArrow = (Object3D) raycastHit.object;
                onButtonClick((Button) activeArrow.getTag());
                // Flags that this touch hit the gizmo, so isCanTransformObject rejects selection
                // until the flag is cleared.
                cancelActionSelection = true;

                activity.getVisualGrid().expand();
                // After the subclass has changed the pieces, their view meshes are synced and the
                // gizmo recentred. The hit button is raised to full opacity only after update(),
                // which first resets every button to 0.75.
                for (Object3D object : activeObjects) {
                    PieceView piece = (PieceView) object.getTag();
                    piece.updateViewMeshTransform();
                }
                update();

                activeArrow.getMaterial().setOpacity(1.0f);
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (visible) {
            for (Button button : buttons) {
                button.mesh.getMaterial().setOpacity(CONTROL_ARROW_OPACITY);
            }
        }
        // The gizmo is re-shown on release only for a single selection that is currently hidden.
        if (activeObjects != null && activeObjects.size() == 1) {
            if (!visible) {
                update();
            }
        }
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (oldTool == this) {
            destroy();
        }
    }

    public void destroy() {
        activeObjects = null;
        activity.removeObjectHighlight();
        hide();
    }

    protected void showErrorMessage() {
        int messageId = 0;

        // The message is chosen by the concrete subclass; any other subclass leaves the id at 0.
        if (this instanceof RotateTool) {
            messageId = R.string.you_cannot_rotate_this_piece;
        } else if (this instanceof MoveTool) {
            messageId = R.string.you_cannot_move_this_piece;
        } else if (this instanceof ScaleTool) {
            messageId = R.string.you_cannot_scale_this_piece;
        }

        AppUtils.showToast(activity, messageId);
    }

    protected boolean isCanTransformObject(Object3D object) {
        // Only pieces qualify, and a piece with a null tag counts as transformable. While
        // cancelActionSelection is set, false is returned without a message.
        if (PieceHelper.isPiece(object) && !cancelActionSelection) {
            PieceView piece = (PieceView) object.getTag();
            if (piece == null || !piece.isVehiclePiece()) {
                return true;
            }
            // Vehicle pieces cannot be transformed.
            showErrorMessage();
        }
        return false;
    }

    protected Vector3 midpoint() {
        Box3 mainBoundingBox = new Box3();
        Box3 boundingBox = new Box3();
        PieceView piece;
        // Pieces supply their own bounding box; other objects are measured from their geometry.
        // The gizmo centre is the centre of the union of these boxes.
        for (Object3D object : activeObjects) {
            if (PieceHelper.isPiece(object)) {
                piece = (PieceView) object.getTag();
                piece.computeBoundingBox(boundingBox);
            } else {
                boundingBox.setFromObject(object);
            }
            mainBoundingBox.union(boundingBox);
        }
        return mainBoundingBox.getCenter();
    }

    /**
     * Describes one gizmo button: the side it sits on and its face, either a canvas render target
     * or a drawable id, where 0 means no image. mesh is assigned when the gizmo is first built.
     */
    protected static class Button {
        protected final Side side;
        protected final int image;
        protected final GLCanvas canvas;
        protected Object tag;
        protected Mesh mesh;

        public Button(Side side, GLCanvas canvas) {
            this.side = side;
            this.image = 0;
            this.canvas = canvas;
        }

        public Button(Side side, int image) {
            this.side = side;
            this.image = image;
            this.canvas = null;
        }
    }
}
