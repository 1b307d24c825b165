package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Node of the scene graph. matrix is the world matrix: updateMatrix composes position, quaternion
 * and scale, multiplies by the parent's matrix and then updates the children, so a parent must be
 * updated before its children are read. setParent only links the parent, without adding this
 * object to the parent's children: such an object follows its parent's matrix but is neither
 * drawn nor updated with it.
 */
public class Object3D implements EventListeners.OnDestroyListener {
    public enum DrawMode {TRIANGLES, LINES, LINE_STRIP}

    public enum FrustumCulling {DISABLED, BOUNDING_BOX}

    private static final AtomicInteger idCounter = new AtomicInteger();
    /**
     * Shared scratch matrix; lock it while in use.
     */
    protected static final float[] tmpMatrix = Matrix4.getInstance();
    private static final Vector3 xAxis = new Vector3(1, 0, 0), yAxis = new Vector3(0, 1, 0), zAxis = new Vector3(0, 0, 1);
    private static final Vector3 tmpVector = new Vector3();
    private static final Quaternion tmpQuaternion = new Quaternion();
    private static final Sphere tmpSphere = new Sphere();

    public final int id = idCounter.incrementAndGet();
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 scale = new Vector3(1, 1, 1);
    public final float[] matrix = Matrix4.getInstance();
    public final ArrayList<Object3D> children = new ArrayList<>();
    public final Layers layers = new Layers();
    public Object3D parent;
    protected Geometry geometry;
    protected String name = "";
    protected Object tag;
    protected boolean visible = true;
    protected boolean matrixAutoUpdate = true;
    protected FrustumCulling frustumCulling = FrustumCulling.BOUNDING_BOX;
    protected int renderOrder;
    protected int cullDistanceIndex;

    public Object3D() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Plain objects carry no material; Mesh, Line and Sprite do.
     */
    public Material getMaterial() {
        return null;
    }

    public DrawMode getDrawMode() {
        return DrawMode.TRIANGLES;
    }

    public boolean isMatrixAutoUpdate() {
        return matrixAutoUpdate;
    }

    /**
     * With auto update off, updateMatrix leaves matrix as written by its owner (a bone, the post
     * processing quad) but still updates the children.
     */
    public void setMatrixAutoUpdate(boolean matrixAutoUpdate) {
        this.matrixAutoUpdate = matrixAutoUpdate;
    }

    public FrustumCulling getFrustumCulling() {
        return frustumCulling;
    }

    public void setFrustumCulling(FrustumCulling frustumCulling) {
        this.frustumCulling = frustumCulling;
    }

    public int getRenderOrder() {
        return renderOrder;
    }

    /**
     * Objects are drawn by ascending render order.
     */
    public void setRenderOrder(int renderOrder) {
        this.renderOrder = renderOrder;
    }

    public int getCullDistanceIndex() {
        return cullDistanceIndex;
    }

    /**
     * Selects the renderer frustum (GLRenderer.getFrustumAt) this object is culled against, each
     * with its own cull distance.
     */
    public void setCullDistanceIndex(int cullDistanceIndex) {
        this.cullDistanceIndex = cullDistanceIndex;
    }

    /**
     * True when culling is disabled, the object has no geometry, or the world bounding sphere of
     * its geometry reaches into the frustum. matrix must be current.
     */
    public boolean isInFrustum(Frustum frustum) {
        if (frustumCulling == FrustumCulling.DISABLED || geometry == null) return true;
        Box3 box = geometry.getBoundingBox();
        if (box == null || box.isEmpty()) return true;
        synchronized (tmpSphere) {
            box.getCenter(tmpSphere.center).applyMatrix4(matrix);
            tmpSphere.radius = box.min.distanceTo(box.max) * 0.5f * Matrix4.getMaxScale(matrix);
            return frustum.intersects(tmpSphere);
        }
    }

    public Object3D getParent() {
        return parent;
    }

    /**
     * Links the parent only; see the class comment.
     */
    public void setParent(Object3D parent) {
        this.parent = parent;
    }

    /**
     * Moves the child here from its previous parent. A null child is ignored, as OBJLoader passes
     * on what its listener returns.
     */
    public void addChild(Object3D object) {
        if (object == null) return;
        if (object.parent != null && object.parent != this) object.parent.removeChild(object);
        synchronized (children) {
            if (!children.contains(object)) children.add(object);
        }
        object.parent = this;
    }

    public void removeChild(Object3D object) {
        boolean removed;
        synchronized (children) {
            removed = children.remove(object);
        }
        if (removed && object.parent == this) object.parent = null;
    }

    public void removeAllChildren() {
        for (int i = children.size() - 1; i >= 0; i--) removeChild(children.get(i));
    }

    /**
     * Detaches this object from its parent.
     */
    public void remove() {
        if (parent != null) parent.removeChild(this);
    }

    public ArrayList<Object3D> getChildren() {
        return children;
    }

    public Object3D getChildAt(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * The first direct child with the name, or null.
     */
    public Object3D getChildByName(String name) {
        synchronized (children) {
            for (Object3D child : children) {
                if (name.equals(child.name)) return child;
            }
        }
        return null;
    }

    /**
     * Depth-first search of the descendants by name, or null.
     */
    public Object3D find(String name) {
        synchronized (children) {
            for (Object3D child : children) {
                if (name.equals(child.name)) return child;
                Object3D found = child.find(name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Calls back this object and its descendants, depth first. A false return skips the subtree
     * of that object only.
     */
    public void forEach(Callback<Object3D> callback) {
        if (!callback.call(this)) return;
        for (int i = 0; i < children.size(); i++) children.get(i).forEach(callback);
    }

    public void updateMatrix() {
        updateWorldMatrix();
        synchronized (children) {
            for (Object3D child : children) child.updateMatrix();
        }
    }

    /**
     * Rebuilds matrix from the local transform and the parent's current matrix, without touching
     * the children.
     */
    protected void updateWorldMatrix() {
        if (!matrixAutoUpdate) return;
        Matrix4.compose(matrix, position, quaternion, scale);
        if (parent != null) Matrix4.multiplyMatrices(matrix, parent.matrix, matrix);
    }

    public Vector3 getWorldPosition() {
        return getWorldPosition(new Vector3());
    }

    /**
     * Rebuilds the matrices up the parent chain first, so target may be this object's own
     * position.
     */
    public Vector3 getWorldPosition(Vector3 target) {
        updateWorldMatrixChain();
        return target.setFromMatrixPosition(matrix);
    }

    /**
     * Rebuilds matrix from the root of the parent chain down to this object, as getWorldPosition
     * does.
     */
    public void updateWorldMatrixChain() {
        if (parent != null) parent.updateWorldMatrixChain();
        updateWorldMatrix();
    }

    public Quaternion getWorldQuaternion() {
        return getWorldQuaternion(new Quaternion());
    }

    /**
     * The rotations of the parent chain applied to this one.
     */
    public Quaternion getWorldQuaternion(Quaternion target) {
        // An object whose matrix others write (Bone.attachObject) turns only in that matrix.
        for (Object3D cursor = this; cursor != null; cursor = cursor.parent) {
            if (!cursor.matrixAutoUpdate) {
                updateWorldMatrixChain();
                synchronized (tmpMatrix) {
                    return target.setFromRotationMatrix(Matrix4.extractRotation(tmpMatrix, matrix));
                }
            }
        }
        target.copy(quaternion);
        for (Object3D cursor = parent; cursor != null; cursor = cursor.parent) {
            target.premultiply(cursor.quaternion);
        }
        return target;
    }

    public Vector3 getWorldDirection() {
        return getWorldDirection(new Vector3());
    }

    /**
     * The local +Z axis in world space.
     */
    public Vector3 getWorldDirection(Vector3 target) {
        synchronized (tmpQuaternion) {
            return target.copy(zAxis).applyQuaternion(getWorldQuaternion(tmpQuaternion)).normalize();
        }
    }

    /**
     * Turns local +Z toward the world point, keeping +Y up.
     */
    public void lookAt(Vector3 target) {
        lookAt(target, Vector3.up, false);
    }

    protected void lookAt(Vector3 target, Vector3 up, boolean away) {
        synchronized (tmpQuaternion) {
            Vector3 direction = getWorldPosition(new Vector3()).negate().add(target);
            if (away) direction.negate();
            quaternion.lookAt(direction, up);
            // The world rotation was built, so the parent's is taken off again.
            if (parent != null) quaternion.premultiply(parent.getWorldQuaternion(tmpQuaternion).conjugate());
        }
    }

    /**
     * Moves in the parent's space.
     */
    public void translate(float x, float y, float z) {
        position.add(x, y, z);
    }

    public void translateX(float distance) {
        translateOnAxis(xAxis, distance);
    }

    public void translateY(float distance) {
        translateOnAxis(yAxis, distance);
    }

    public void translateZ(float distance) {
        translateOnAxis(zAxis, distance);
    }

    private void translateOnAxis(Vector3 axis, float distance) {
        synchronized (tmpVector) {
            position.multiplyAdd(distance, tmpVector.copy(axis).applyQuaternion(quaternion));
        }
    }

    /**
     * Rotates by Euler angles in local space.
     */
    public void rotate(float x, float y, float z) {
        synchronized (tmpQuaternion) {
            quaternion.multiply(tmpQuaternion.setFromEulerAngles(x, y, z));
        }
    }

    public void rotateX(float angle) {
        rotateOnAxis(xAxis, angle);
    }

    public void rotateY(float angle) {
        rotateOnAxis(yAxis, angle);
    }

    public void rotateZ(float angle) {
        rotateOnAxis(zAxis, angle);
    }

    private void rotateOnAxis(Vector3 axis, float angle) {
        synchronized (tmpQuaternion) {
            quaternion.multiply(tmpQuaternion.setFromAxisAngle(axis, angle));
        }
    }

    public void rotateOnWorldAxis(Vector3 axis, float angle) {
        synchronized (tmpQuaternion) {
            quaternion.premultiply(tmpQuaternion.setFromAxisAngle(axis, angle));
        }
    }

    /**
     * Takes name, tag, transform and flags. Geometry, material and children are not copied.
     */
    public Object3D copy(Object3D object) {
        name = object.name;
        tag = object.tag;
        position.copy(object.position);
        quaternion.copy(object.quaternion);
        scale.copy(object.scale);
        System.arraycopy(object.matrix, 0, matrix, 0, 16);
        layers.setBits(object.layers.getBits());
        visible = object.visible;
        matrixAutoUpdate = object.matrixAutoUpdate;
        frustumCulling = object.frustumCulling;
        renderOrder = object.renderOrder;
        cullDistanceIndex = object.cullDistanceIndex;
        return this;
    }

    @Override
    public Object3D clone() {
        Object3D object = new Object3D().copy(this);
        object.geometry = geometry;
        return object;
    }

    /**
     * Frees the GL resources of this object's geometry and material. Children are left alone.
     */
    @Override
    public void onDestroy() {
        if (geometry != null) geometry.onDestroy();
        Material material = getMaterial();
        if (material != null) material.onDestroy();
    }
}
