package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;

import java.util.ArrayList;

/**
 * The animations of a skinned mesh. update advances the playing ones, runs their fades and blends
 * them by weight over the mesh's base pose (the pose set by SkinnedMesh.pose): when the weights add
 * up to less than 1, the base pose keeps the rest. With nothing playing the bones are left alone.
 */
public class AnimationSet {
    private final SkinnedMesh mesh;
    private Animation[] animations = new Animation[0];
    private final Vector3 position = new Vector3(), scale = new Vector3();
    private final Quaternion quaternion = new Quaternion();
    private final ArrayList<Animation> contributing = new ArrayList<>();

    public AnimationSet(SkinnedMesh mesh) {
        this.mesh = mesh;
    }

    public Animation[] getAnimations() {
        return animations;
    }

    public void setAnimations(Animation[] animations) {
        this.animations = animations != null ? animations : new Animation[0];
    }

    /**
     * The animation with the name, or null.
     */
    public Animation get(String name) {
        for (Animation animation : animations) {
            if (animation.getName().equals(name)) return animation;
        }
        return null;
    }

    /**
     * Fades from out and to in over duration seconds, starting to if it is not playing. Calling it
     * again every frame keeps the fade going. A from that isn't playing drops to weight 0 at once,
     * so to fades in from where it was left.
     */
    public void crossFade(Animation from, Animation to, float duration) {
        if (!to.isPlaying()) to.play();
        fade(to, 1, duration);
        if (from == to) return;
        if (from.isPlaying()) fade(from, 0, duration);
        else from.setWeight(0);
    }

    /**
     * Fades the weight to 0 over duration seconds, then stops the animation.
     */
    public void fadeOut(Animation animation, float duration) {
        if (animation.isPlaying()) fade(animation, 0, duration);
    }

    private static void fade(Animation animation, float target, float duration) {
        if (animation.weight == target) {
            animation.fadeTarget = -1;
            return;
        }
        animation.fadeTarget = target;
        animation.fadeRate = duration > 0 ? 1 / duration : Float.MAX_VALUE;
    }

    public synchronized void update(float deltaTime) {
        float totalWeight = 0;
        boolean playing = false;
        contributing.clear();
        for (Animation animation : animations) {
            if (!animation.isPlaying()) continue;
            if (animation.fadeTarget >= 0) {
                float step = animation.fadeRate * deltaTime;
                float difference = animation.fadeTarget - animation.weight;
                if (Math.abs(difference) <= step) {
                    animation.weight = animation.fadeTarget;
                    animation.fadeTarget = -1;
                } else {
                    animation.weight += Math.signum(difference) * step;
                }
                if (animation.weight <= 0) {
                    animation.stop();
                    continue;
                }
            }
            // An animation that ends in this update still shows its last frame.
            animation.update(deltaTime);
            playing = true;
            if (animation.weight > 0) {
                totalWeight += animation.weight;
                contributing.add(animation);
            }
        }
        // One playing at weight 0 still puts the bones back in the base pose, which callers that
        // turn bones relative to the pose each frame (the weapon managers) rely on.
        if (!playing) return;

        Bone[] bones = mesh.getBones();
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            mesh.getBasePose(i, bone.position, bone.quaternion, bone.scale);
            float weightSum = Math.max(0, 1 - totalWeight);
            for (Animation animation : contributing) {
                AnimationObject track = findTrack(animation, i);
                if (track == null) continue;
                mesh.getBasePose(i, position, quaternion, scale);
                track.sample(animation.getElapsedTime(), position, quaternion, scale);
                weightSum += animation.weight;
                float t = animation.weight / weightSum;
                bone.position.lerp(position, t);
                bone.quaternion.slerp(quaternion, t);
                bone.scale.lerp(scale, t);
            }
        }
    }

    private static AnimationObject findTrack(Animation animation, int boneIndex) {
        for (AnimationObject track : animation.getAnimationObjects()) {
            if (track.getIndex() == boneIndex) return track;
        }
        return null;
    }
}
