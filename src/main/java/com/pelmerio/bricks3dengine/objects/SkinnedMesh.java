package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A mesh deformed by its own copy of the geometry's skeleton. Root bones link to the mesh with
 * setParent and are kept out of the children, so child overrides never see them. The pose the
 * bones have when the mesh is built is the bind pose. Each animation of the geometry is cloned, so
 * meshes sharing a geometry play independently.
 */
public class SkinnedMesh extends Mesh {
    private static final int POSE_STRIDE = 10;

    public final AnimationSet animationSet = new AnimationSet(this);
    /**
     * The inverse of matrix, refreshed by updateMatrix.
     */
    public final float[] inverseMatrix = Matrix4.getInstance();
    /**
     * Per bone, the 16 floats of inverseMatrix * bone.matrix * bone.inverseMatrix: the skinning
     * matrix in the mesh's space, refreshed by updateMatrix.
     */
    public final float[] boneMatrices;
    private final Bone[] bones;
    private final float[] restPose;
    private final float[] basePose;

    public SkinnedMesh(Geometry geometry, Material material) {
        super(geometry, material);
        Bone[] source = geometry.getBones();
        bones = new Bone[source != null ? source.length : 0];
        for (int i = 0; i < bones.length; i++) {
            bones[i] = source[i].clone();
            bones[i].skinnedMesh = this;
        }
        for (Bone bone : bones) {
            short parentIndex = bone.getParentIndex();
            if (parentIndex < 0) bone.setParent(this);
            else bones[parentIndex].addChild(bone);
        }
        // matrix is still the identity, so the bone matrices come out in the mesh's space.
        for (Bone bone : bones) {
            if (bone.parent == this) bone.updateMatrix();
        }
        for (Bone bone : bones) Matrix4.inverse(bone.inverseMatrix, bone.matrix);
        boneMatrices = new float[bones.length * 16];
        restPose = new float[bones.length * POSE_STRIDE];
        for (int i = 0; i < bones.length; i++) {
            bones[i].position.toArray(restPose, i * POSE_STRIDE);
            bones[i].quaternion.toArray(restPose, i * POSE_STRIDE + 3);
            bones[i].scale.toArray(restPose, i * POSE_STRIDE + 7);
        }
        basePose = restPose.clone();

        Animation[] animations = geometry.getAnimations();
        if (animations != null) {
            Animation[] copies = new Animation[animations.length];
            for (int i = 0; i < copies.length; i++) copies[i] = animations[i].clone();
            animationSet.setAnimations(copies);
        }
    }

    public Bone[] getBones() {
        return bones;
    }

    public int getBoneCount() {
        return bones.length;
    }

    public Bone getBoneAt(int index) {
        return bones[index];
    }

    /**
     * The first bone with the name, or null.
     */
    public Bone getBoneByName(String name) {
        for (Bone bone : bones) {
            if (name.equals(bone.getName())) return bone;
        }
        return null;
    }

    /**
     * The bone the object was attached to with Bone.attachObject, or null.
     */
    public Bone getBoneWithAttachedObject(Object3D object) {
        for (Bone bone : bones) {
            if (bone.getAttachedObjects() != null && bone.getAttachedObjects().contains(object)) return bone;
        }
        return null;
    }

    /**
     * Puts the bones in the bind pose and makes it the base pose that animations blend over.
     */
    public void pose() {
        System.arraycopy(restPose, 0, basePose, 0, restPose.length);
        for (int i = 0; i < bones.length; i++) getBasePose(i, bones[i].position, bones[i].quaternion, bones[i].scale);
    }

    /**
     * Puts the bones in the first frame of the named animation over the bind pose and makes it the
     * base pose. An unknown name leaves the bind pose.
     */
    public void pose(String name) {
        pose();
        Animation animation = animationSet.get(name);
        if (animation == null) return;
        for (AnimationObject track : animation.getAnimationObjects()) {
            if (track.getIndex() >= bones.length) continue;
            Bone bone = bones[track.getIndex()];
            track.sample(0, bone.position, bone.quaternion, bone.scale);
            bone.position.toArray(basePose, track.getIndex() * POSE_STRIDE);
            bone.quaternion.toArray(basePose, track.getIndex() * POSE_STRIDE + 3);
            bone.scale.toArray(basePose, track.getIndex() * POSE_STRIDE + 7);
        }
    }

    public void getBasePose(int index, Vector3 position, Quaternion quaternion, Vector3 scale) {
        position.fromArray(basePose, index * POSE_STRIDE);
        quaternion.fromArray(basePose, index * POSE_STRIDE + 3);
        scale.fromArray(basePose, index * POSE_STRIDE + 7);
    }

    /**
     * Also updates the skeleton, the objects attached to bones and boneMatrices.
     */
    @Override
    public void updateMatrix() {
        super.updateMatrix();
        Matrix4.inverse(inverseMatrix, matrix);
        for (Bone bone : bones) {
            if (bone.parent == this) bone.updateMatrix();
        }
        synchronized (tmpMatrix) {
            for (int i = 0; i < bones.length; i++) {
                Matrix4.multiplyMatrices(tmpMatrix, bones[i].matrix, bones[i].inverseMatrix);
                Matrix4.multiplyMatrices(tmpMatrix, inverseMatrix, tmpMatrix);
                System.arraycopy(tmpMatrix, 0, boneMatrices, i * 16, 16);
            }
        }
    }
}
