package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The track of one bone: its index in the skinned mesh's bone array and its keyframes in time
 * order.
 */
public class AnimationObject {
    private final int index;
    private final AnimationKeyframe[] keyframes;

    public AnimationObject(int index, AnimationKeyframe[] keyframes) {
        this.index = index;
        this.keyframes = keyframes;
    }

    public int getIndex() {
        return index;
    }

    public AnimationKeyframe[] getKeyframes() {
        return keyframes;
    }

    /**
     * Writes the track's pose at time (0 to 1) over the given pose: each channel is interpolated
     * between the nearest keyframes that set it, and held before the first and after the last.
     */
    public void sample(float time, Vector3 position, Quaternion quaternion, Vector3 scale) {
        for (int channel = 0; channel < 3; channel++) {
            AnimationKeyframe before = null, after = null;
            for (AnimationKeyframe keyframe : keyframes) {
                if (channelOf(keyframe, channel) == null) continue;
                if (keyframe.getTime() <= time) before = keyframe;
                else if (after == null) after = keyframe;
            }
            if (before == null && after == null) continue;
            if (before == null) before = after;
            if (after == null) after = before;
            float span = after.getTime() - before.getTime();
            float t = span > 0 ? (time - before.getTime()) / span : 0;
            if (channel == 0) position.copy(before.position).lerp(after.position, t);
            else if (channel == 1) quaternion.copy(before.quaternion).slerp(after.quaternion, t);
            else scale.copy(before.scale).lerp(after.scale, t);
        }
    }

    private static Object channelOf(AnimationKeyframe keyframe, int channel) {
        return channel == 0 ? keyframe.position : channel == 1 ? keyframe.quaternion : keyframe.scale;
    }
}
