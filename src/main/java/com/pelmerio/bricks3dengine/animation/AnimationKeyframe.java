package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A bone pose at a moment of an animation. A null channel leaves that part of the pose to the
 * keyframes around it, or to the base pose when no keyframe of the track sets it.
 */
public class AnimationKeyframe {
    private final float time;
    public final Vector3 position;
    public final Quaternion quaternion;
    public final Vector3 scale;

    /**
     * @param time The moment as a fraction of the animation's duration, from 0 to 1.
     */
    public AnimationKeyframe(float time, Vector3 position, Quaternion quaternion, Vector3 scale) {
        this.time = time;
        this.position = position;
        this.quaternion = quaternion;
        this.scale = scale;
    }

    public float getTime() {
        return time;
    }
}
