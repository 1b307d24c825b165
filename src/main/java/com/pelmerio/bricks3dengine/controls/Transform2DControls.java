/*
 * Builds and drives a camera-facing 2D resize gizmo: a container holding eight handle sprites
 * around a rectangle, a dashed outline, and six button sprites, each tied to a handle by a line.
 * addToScene builds these pieces once and afterwards only reattaches them; update, when forced or
 * after needsUpdate is set, places everything from size, camera distance and buttonSize and turns
 * the container to the camera's rotation. onTouchEvent raycasts touches against handles and
 * buttons: dragging a handle resizes the rectangle symmetrically about its centre, and releasing
 * on a button nudges the container or reports confirm or cancel. Changes made through setters show
 * only after the next update call.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;

public class Transform2DControls {
    /**
     * Button ids are built into sprite names as "Button-<id>" and parsed back from those names
     * when a touch is released.
     */
    public final static byte BUTTON_CONFIRM = 1;
    public final static byte BUTTON_CANCEL = 2;
    public final static byte BUTTON_TRANSLATE_UP = 3;
    public final static byte BUTTON_TRANSLATE_RIGHT = 4;
    public final static byte BUTTON_TRANSLATE_DOWN = 5;
    public final static byte BUTTON_TRANSLATE_LEFT = 6;

    /**
     * Current rectangle width and height in container units; handle drags write it and update
     * reads it.
     */
    public final Vector2 size = new Vector2();
    /**
     * Every dragged width and height is clamped between minSize and maxSize.
     */
    public final Vector2 minSize = new Vector2();
    public final Vector2 maxSize = new Vector2();
    /**
     * The translate buttons move along this direction: each button's unit step is turned by a
     * rotation that looks along this vector.
     */
    public final Vector3 direction = new Vector3();

    private final Camera camera;
    private final Raycaster raycaster;
    /**
     * Raycast targets: the handle and button sprites only, not the lines.
     */
    private final ArrayList<Object3D> objects;
    private final Object3D container;
    /**
     * Sign pairs giving each handle's x and y side relative to the centre, ordered top row, middle
     * row, bottom row; addToScene anchors buttons by index, where 1, 3, 4 and 6 are edge midpoints
     * and 5 and 7 are the bottom corners.
     */
    private final byte[][] handles = {
            {-1, 1}, {0, 1}, {1, 1},
            {-1, 0}, {1, 0},
            {-1, -1}, {0, -1}, {1, -1}
    };

    private float handleSize = 1f;
    private float buttonSize = 4f;
    private final Vector3 startPoint = new Vector3();
    private final Vector3 intersectionPoint = new Vector3();
    private final Plane plane = new Plane();
    /**
     * Holds the grab offset during a drag and is reused as the translate step when a button is
     * released.
     */
    private final Vector3 offset = new Vector3();
    /**
     * Size when the drag began; each move computes from it rather than from the previous move.
     */
    private final Vector2 startSize = new Vector2();
    private Object3D selectedHandle;
    private boolean initialized = false;
    /**
     * Read only when the materials are built in addToScene and createButton.
     */
    private int color = 0;
    private OnButtonClickListener onButtonClickListener;
    private boolean needsUpdate = false;
    private boolean snapToGrid = false;
    private float gridSize = 1f;

    public interface OnButtonClickListener {
        void onButtonClick(byte button);
    }

    public Transform2DControls(Camera camera) {
        this.camera = camera;
        this.raycaster = new Raycaster();
        this.objects = new ArrayList<>();
        this.container = new Object3D();
    }

    /**
     * Add the controls to the scene.
     */
    public void addToScene(Context context, Scene scene) {
        // Pieces are built only once; later calls just reattach and show the existing container.
        if (this.initialized) {
            if (this.container.getParent() == null)
                scene.addChild(this.container);
            this.container.setVisible(true);
            return;
        }

        // All eight handles share this one material, drawn with the depth test off.
        final Texture texture = new Texture(context, R.drawable.transform_controls_handle);
        texture.setFilter(Filter.NEAREST);

        final SpriteMaterial material = new SpriteMaterial(texture);
        material.setTextureCombine(Material.TextureCombine.ADD);
        material.setDepthTest(false);
        material.setTransparent(true);
        material.setColor(this.color);

        // Each handle keeps its sign pair as its tag and is named from it, such as "Handle_-1_1";
        // update and button placement look handles up by that name.
        for (byte[] handle : this.handles) {
            final Sprite sprite = new Sprite(material);
            sprite.setName("Handle_" + handle[0] + "_" + handle[1]);
            sprite.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
            sprite.setRenderOrder(2);
            sprite.setFixedSize(true);
            sprite.setWidth(this.handleSize);
            sprite.setHeight(this.handleSize);
            sprite.setTag(handle);
            this.container.addChild(sprite);
            this.objects.add(sprite);
        }

        final Geometry lineXGeometry = new Geometry();
        // Vertices along the top and bottom edges of a unit square; update scales them by size to
        // outline the rectangle.
        lineXGeometry.setVertices(
                -0.5f, 0.5f, 0,
                0.5f, 0.5f, 0,
                -0.5f, -0.5f, 0,
                0.5f, -0.5f, 0);

        final LineMaterial lineXMaterial = new LineMaterial(this.color, 4f);
        lineXMaterial.setTransparent(true);
        lineXMaterial.setDepthTest(false);
        lineXMaterial.setDashedLine(true);
        final Line lineX = new Line(lineXGeometry, lineXMaterial);
        lineX.setName("LineX");
        lineX.setRenderOrder(1);
        this.container.addChild(lineX);

        final Geometry lineYGeometry = new Geometry();
        // Vertices along the left and right edges of the unit square.
        lineYGeometry.setVertices(
                -0.5f, 0.5f, 0,
                -0.5f, -0.5f, 0,
                0.5f, 0.5f, 0,
                0.5f, -0.5f, 0
        );

        final LineMaterial lineYMaterial = new LineMaterial(this.color, 4f);
        lineYMaterial.setTransparent(true);
        lineYMaterial.setDepthTest(false);
        lineYMaterial.setDashedLine(true);
        final Line lineY = new Line(lineYGeometry, lineYMaterial);
        lineY.setName("LineY");
        lineY.setRenderOrder(1);
        this.container.addChild(lineY);

        // Each button is anchored beyond one handle: the translate buttons at the edge midpoints,
        // sharing one texture rotated toward their side, cancel at the bottom-left corner and
        // confirm at the bottom-right.
        this.createButton(context, BUTTON_TRANSLATE_UP, R.drawable.transform_controls_button_3, this.handles[1], 90);
        this.createButton(context, BUTTON_TRANSLATE_RIGHT, R.drawable.transform_controls_button_3, this.handles[4], 0);
        this.createButton(context, BUTTON_TRANSLATE_DOWN, R.drawable.transform_controls_button_3, this.handles[6], -90);
        this.createButton(context, BUTTON_TRANSLATE_LEFT, R.drawable.transform_controls_button_3, this.handles[3], 180);
        this.createButton(context, BUTTON_CANCEL, R.drawable.transform_controls_button_2, this.handles[5], 0);
        this.createButton(context, BUTTON_CONFIRM, R.drawable.transform_controls_button_1, this.handles[7], 0);

        scene.addChild(this.container);

        this.initialized = true;

        // Forced so the pieces are placed before the first frame even though needsUpdate is false.
        this.update(true);
    }

    /**
     * Remove the controls from the scene.
     */
    public void removeFromScene() {
        if (!this.initialized)
            return;

        // Hides and detaches the container but keeps every built piece for the next addToScene.
        this.container.setVisible(false);
        this.container.remove();
    }

    /**
     * The sprite carries its handle's sign pair as its tag and is named "Button-<id>"; the
     * companion "Line-<id>" starts with no endpoints, and update sets them.
     */
    public void createButton(Context context, byte buttonId, int resId, byte[] handle, int rotation) {
        final Texture texture = new Texture(context, resId);
        texture.setFilter(Filter.NEAREST);

        final SpriteMaterial material = new SpriteMaterial(texture);
        material.setTextureCombine(Material.TextureCombine.ADD);
        material.setDepthTest(false);
        material.setColor(this.color);
        material.setRotation(Mathf.toRadians(rotation));

        final Sprite sprite = new Sprite(material);
        sprite.setName("Button-" + buttonId);
        sprite.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        sprite.setFixedSize(true);
        sprite.setRenderOrder(3);
        sprite.setWidth(buttonSize);
        sprite.setHeight(buttonSize);
        sprite.setTag(handle);
        this.container.addChild(sprite);
        this.objects.add(sprite);

        final LineMaterial lineMaterial = new LineMaterial(this.color, 4f);
        lineMaterial.setDepthTest(false);
        lineMaterial.setTransparent(true);
        final Geometry lineGeometry = new Geometry();
        lineGeometry.vertices.setDynamic(true);
        final Line line = new Line(lineGeometry, lineMaterial);
        line.setName("Line-" + buttonId);
        line.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        this.container.addChild(line);
    }

    public void update() {
        this.update(false);
    }

    public void update(boolean force) {
        if (!this.initialized)
            return;

        if (force || this.needsUpdate) {
            // Spacing grows with camera distance: distance 20 with buttonSize 4 gives 5.
            final float zoomFactor = this.camera.position.distanceTo(this.container.position) / this.buttonSize;
            // Handles sit at least zoomFactor from the centre; with size.x 6 and zoomFactor 5,
            // handlesX is 5, not 3, so handles on a small rectangle stay apart while the outline
            // keeps the true size.
            final float handlesX = Math.max(this.size.x * 0.5f, zoomFactor);
            final float handlesY = Math.max(this.size.y * 0.5f, zoomFactor);

            //Handles
            for (Object3D object : this.objects) {
                if (object.getName().startsWith("Handle")) {
                    final Sprite handleSprite = (Sprite) object;
                    handleSprite.setWidth(this.handleSize);
                    handleSprite.setHeight(this.handleSize);

                    final byte[] handle = (byte[]) object.getTag();
                    handleSprite.position.set(handle[0] * handlesX, handle[1] * handlesY, 0);
                }
            }

            //Buttons
            for (Object3D object : this.objects) {
                if (object.getName().startsWith("Button")) {
                    final Sprite buttonSprite = (Sprite) object;
                    final byte[] coord = (byte[]) object.getTag();
                    buttonSprite.setWidth(this.buttonSize);
                    buttonSprite.setHeight(this.buttonSize);
                    // The id after "-" in the sprite name finds the button's line, and the tag
                    // finds the handle the line joins.
                    final String id = buttonSprite.getName().split("\\-")[1];
                    final Line line = (Line) this.container.getChildByName("Line-" + id);
                    final Object3D handle = this.container.getChildByName("Handle_" + coord[0] + "_" + coord[1]);
                    // Buttons sit one more zoomFactor beyond their handle, so with handlesX 5 and
                    // zoomFactor 5 the right button is at x 10.
                    buttonSprite.position.set((handlesX + zoomFactor) * coord[0], (handlesY + zoomFactor) * coord[1], 0);
                    line.set(buttonSprite.position, handle.position);
                }
            }

            //Crosspieces
            final Object3D lineX = this.container.getChildByName("LineX");
            lineX.scale.set(this.size.x, this.size.y, 1);
            final LineMaterial lineXMat = (LineMaterial) lineX.getMaterial();
            // Equals lineWidth / size.x, so a line width of 4 with size 8 gives 0.5; the dash
            // shrinks in the line's local units as the outline grows.
            final float dashSizeX = 1f / (this.size.x / lineXMat.getLineWidth());
            lineXMat.setDashSize(dashSizeX);
            lineXMat.setGapSize(dashSizeX);

            final Object3D lineY = this.container.getChildByName("LineY");
            lineY.scale.set(this.size.x, this.size.y, 1);
            final LineMaterial lineYMat = (LineMaterial) lineY.getMaterial();
            final float dashSizeY = 1f / (this.size.y / lineYMat.getLineWidth());
            lineYMat.setDashSize(dashSizeY);
            lineYMat.setGapSize(dashSizeY);

            // Copying the camera rotation keeps the rectangle's local x and y aligned with the
            // screen.
            this.container.quaternion.copy(this.camera.quaternion);

            this.needsUpdate = false;
        }
    }

    /**
     * Returns false when the touch hit or dragged the controls and true when it left them alone,
     * including before addToScene or while the controls are hidden.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.initialized || !this.container.isVisible())
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.raycaster.setFromMotionEventAndCamera(event, this.camera);

                // Handles and buttons are both hit-tested; a button hit on down returns false
                // without starting a drag, and the button acts on release.
                final RaycastHit hit = this.raycaster.intersectObjects(this.objects);
                if (hit.hasHit) {
                    if (!((Object3D) hit.object).getName().startsWith("Handle"))
                        return false;

                    this.selectedHandle = (Object3D) hit.object;
                    this.startSize.copy(this.size);
                    // Drags run on a plane facing the camera through the hit point; offset is the
                    // gap between where the touch ray meets that plane and the hit point, and each
                    // move subtracts it so the handle does not jump.
                    this.plane.setFromNormalAndCoplanarPoint(this.camera.getWorldDirection(this.plane.normal), hit.point);
                    if (Ray.intersectPlane(this.raycaster.origin, this.raycaster.direction, this.plane, this.intersectionPoint) != null)
                        this.offset.copy(this.intersectionPoint).sub(hit.point);
                    Transform.worldPointToLocal(this.container.position, this.container.quaternion, hit.point, this.startPoint);
                    this.needsUpdate = true;
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (this.selectedHandle != null) {
                    this.raycaster.setFromMotionEventAndCamera(event, this.camera);
                    if (Ray.intersectPlane(this.raycaster.origin, this.raycaster.direction, this.plane, this.intersectionPoint) != null) {
                        // Converts the grabbed point to container-local coordinates, where the
                        // rectangle is centred at the origin.
                        Transform.worldPointToLocal(this.container.position, this.container.quaternion, this.intersectionPoint.sub(this.offset), this.intersectionPoint);

                        // This simplifies to 2 * x / startSize.x, so the width below is twice the
                        // point's distance from the centre: a point at local x 3 gives width 6.
                        final float x = ((this.intersectionPoint.x / this.startSize.x) + 0.5f) * 2 - 1;
                        final float y = ((this.intersectionPoint.y / this.startSize.y) + 0.5f) * 2 - 1;

                        final byte[] handle = (byte[]) this.selectedHandle.getTag();

                        float width = Math.abs(this.startSize.x * x);
                        float height = Math.abs(this.startSize.y * y);

                        // Corner handles keep the starting aspect ratio by taking the smaller
                        // proportion: a 4 by 2 start dragged to (3, 2) gives proportions 1.5 and
                        // 2, so 6 by 3.
                        if (handle[0] != 0 && handle[1] != 0) {
                            final float proportionX = width / this.startSize.x;
                            final float proportionY = height / this.startSize.y;

                            width = this.startSize.x * Math.min(proportionX, proportionY);
                            height = this.startSize.y * Math.min(proportionX, proportionY);
                        }

                        //Snap to grid
                        if (this.snapToGrid && this.gridSize > 0) {
                            // Snapping comes before clamping, so minSize and maxSize win over the
                            // grid.
                            width = Mathf.roundTo(width, this.gridSize);
                            height = Mathf.roundTo(height, this.gridSize);
                        }

                        //Clamp size
                        width = Mathf.clamp(width, this.minSize.x, this.maxSize.x);
                        height = Mathf.clamp(height, this.minSize.y, this.maxSize.y);

                        //Apply size
                        if (handle[0] != 0)
                            this.size.x = width;
                        if (handle[1] != 0)
                            this.size.y = height;

                        this.needsUpdate = true;
                    }
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Releasing after a drag only ends the drag and never triggers a button.
                if (this.selectedHandle != null) {
                    this.selectedHandle = null;
                    return false;
                }

                // A cancel with no drag in progress skips the hit test.
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;

                this.raycaster.setFromMotionEventAndCamera(event, this.camera);

                final RaycastHit hit = this.raycaster.intersectObjects(this.objects);
                if (hit.hasHit) {
                    final String objName = ((Object3D) hit.object).getName();
                    if (objName.startsWith("Button")) {
                        final byte buttonId = Byte.parseByte(objName.split("\\-")[1]);
                        boolean needsOffset = true;
                        switch (buttonId) {
                            case BUTTON_TRANSLATE_UP:
                                this.offset.set(0, 1, 0);
                                break;
                            case BUTTON_TRANSLATE_RIGHT:
                                this.offset.set(1, 0, 0);
                                break;
                            case BUTTON_TRANSLATE_DOWN:
                                this.offset.set(0, -1, 0);
                                break;
                            case BUTTON_TRANSLATE_LEFT:
                                this.offset.set(-1, 0, 0);
                                break;
                            default:
                                needsOffset = false;
                        }
                        if (needsOffset) {
                            // Rotates the unit step into the frame that looks along direction,
                            // then moves half a grid cell, so gridSize 2 moves the container 1
                            // unit.
                            this.offset.applyQuaternion(new Quaternion().lookAt(this.direction));
                            this.container.position.add(this.offset.multiply(this.gridSize * 0.5f));
                        }
                        // The listener is called for every button, including confirm and cancel,
                        // after any translation.
                        if (this.onButtonClickListener != null)
                            this.onButtonClickListener.onButtonClick(buttonId);
                    }

                    // Any hit on a handle or button requests an update, even when nothing changed.
                    this.needsUpdate = true;
                    return false;
                }

                break;
            }
        }
        return true;
    }

    /**
     * Set the controls position.
     */
    public void setPosition(Vector3 position) {
        // Ignored before addToScene; the new position shows at the next update.
        if (!this.initialized)
            return;
        this.container.position.copy(position);
        this.needsUpdate = true;
    }

    /**
     * Get the controls position.
     */
    public Vector3 getPosition() {
        if (!this.initialized)
            return null;
        // Returns the container's own vector rather than a copy, so writing to it moves the
        // controls without setting needsUpdate.
        return this.container.position;
    }

    /**
     * Set the handle size.
     */
    public void setHandleSize(float size) {
        this.handleSize = size;
        this.needsUpdate = true;
    }

    /**
     * Set the button size.
     */
    public void setButtonSize(float size) {
        this.buttonSize = size;
        this.needsUpdate = true;
    }

    /**
     * Set the controls color.
     */
    public void setColor(int color) {
        // Affects only pieces built afterwards, so it must be set before the first addToScene.
        this.color = color;
    }

    /**
     * Set the button listener.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.onButtonClickListener = listener;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Set the controls to support snapping movements to the, defined and fixed, grid.
     */
    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    /**
     * Set the grid size to snap to it if snapToGrid is set to true.
     */
    public void setGridSize(float gridSize) {
        // Sets both the snap step for resizing and the translate distance, which is half of it;
        // snapping also requires a value above 0.
        this.gridSize = gridSize;
    }
}
