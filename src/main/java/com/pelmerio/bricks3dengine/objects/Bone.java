/*
 * Represents one joint of a skeleton: it records its parent as an index into a bone array and
 * holds an inverse matrix used to place attached objects relative to the bone. updateMatrix
 * refreshes the bone's own matrix first and then recomputes each attached object's matrix by
 * combining the bone matrix, the inverse matrix and the object's local position, rotation and
 * scale. Root-relative position and rotation are built by walking up the parent chain for as long
 * as the ancestors are bones.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class Bone extends Object3D {
    protected ArrayList<Object3D> attachedObjects;
    protected SkinnedMesh skinnedMesh;
    public float blendWeight;
    /**
     * A value of -1 marks a bone with no parent bone, and computeLevel returns 0 for it.
     */
    protected short parentIndex = -1;
    public final float[] inverseMatrix = Matrix4.getInstance();

    public Bone setParentIndex(short parentIndex) {
        this.parentIndex = parentIndex;
        return this;
    }

    public short getParentIndex() {
        return parentIndex;
    }

    public void attachObject(Object3D object) {
        if (attachedObjects == null) attachedObjects = new ArrayList<>();
        // The bone writes this object's matrix itself in updateAttachedObject, so the object's own
        // automatic matrix update is turned off.
        object.setMatrixAutoUpdate(false);
        attachedObjects.add(object);
    }

    private void updateAttachedObjects() {
        if (attachedObjects == null) return;
        for (int i = 0; i < attachedObjects.size(); i++) {
            updateAttachedObject(attachedObjects.get(i));
        }
    }

    public void updateAttachedObject(Object3D object) {
        // tmpMatrix is scratch space that getLocalPosition also uses; holding the lock keeps
        // either method from overwriting the other's intermediate result.
        synchronized (tmpMatrix) {
            Matrix4.compose(tmpMatrix, object.position, object.quaternion, object.scale);
            Matrix4.multiplyMatrices(object.matrix, matrix, inverseMatrix);
            Matrix4.multiplyMatrices(object.matrix, object.matrix, tmpMatrix);
        }
        // Children are refreshed after the parent's matrix changes so that they build on the new
        // value.
        synchronized (object.children) {
            for (Object3D subObject : object.children) {
                subObject.updateMatrix();
            }
        }
    }

    public ArrayList<Object3D> getAttachedObjects() {
        return attachedObjects;
    }

    @Override
    public void updateMatrix() {
        // The bone's own matrix must be current before attached objects are derived from it.
        super.updateMatrix();
        updateAttachedObjects();
    }

    public Vector3 getLocalPosition(Vector3 output) {
        // The mesh is refreshed before its inverseMatrix is used, and skinnedMesh must already be
        // set.
        skinnedMesh.updateMatrix();
        synchronized (tmpMatrix) {
            Matrix4.multiplyMatrices(tmpMatrix, skinnedMesh.inverseMatrix, matrix);
            return output.setFromMatrixPosition(tmpMatrix);
        }
    }

    @Override
    public Bone copy(Object3D object) {
        super.copy(object);
        // When copying from a non-bone, only the base Object3D state is taken and parentIndex is
        // kept.
        if (!(object instanceof Bone)) return this;
        parentIndex = ((Bone) object).parentIndex;
        return this;
    }

    @Override
    public Bone clone() {
        return new Bone().copy(this);
    }

    /**
     * Counts the steps up to the root through the bone array. For example, with this.parentIndex
     * 2, bones[2] parent 0 and bones[0] parent -1, cursor starts at 0 with level 1, then becomes
     * -1 with level 2. The indices must form a chain that ends at -1.
     */
    public int computeLevel(Bone[] bones) {
        short parentIndex = this.parentIndex;
        if (parentIndex == -1) return 0;
        short cursor = bones[parentIndex].getParentIndex();
        int level = 1;
        while (cursor != -1) {
            level++;
            cursor = bones[cursor].getParentIndex();
        }
        return level;
    }

    public Vector3 getRootPosition() {
        return getRootPosition(new Vector3());
    }

    /**
     * Starts from the local position and applies each ancestor bone's position and quaternion. It
     * stops at the first ancestor that is not a bone.
     */
    public Vector3 getRootPosition(Vector3 output) {
        output.copy(position);
        Object3D cursor = parent;
        while (cursor instanceof Bone) {
            output.transform(cursor.position, cursor.quaternion);
            cursor = cursor.parent;
        }
        return output;
    }

    public Quaternion getRootQuaternion() {
        return getRootQuaternion(new Quaternion());
    }

    public Quaternion getRootQuaternion(Quaternion output) {
        output.copy(quaternion);
        Object3D cursor = parent;
        while (cursor instanceof Bone) {
            // Premultiplying applies each parent's rotation outside the accumulated child
            // rotation, and the result is normalized before it is returned.
            output.premultiply(cursor.quaternion);
            cursor = cursor.parent;
        }
        return output.normalize();
    }
}
