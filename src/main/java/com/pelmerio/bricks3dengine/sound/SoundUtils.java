/*
 * Static helpers for sound: a falloff that maps squared distance to a clamped volume, and a
 * periodic waveform generator. The Object3D overloads compute squared distance between the points
 * at elements 12, 13 and 14 of each object's matrix and feed it to the falloff.
 */
package com.pelmerio.bricks3dengine.sound;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class SoundUtils {

    public enum Waveshape {
        SINE,
        TRIANGLE,
        SQUARE
    }

    public static float calculateVolume(float distanceSq, float maxDistance) {
        return calculateVolume(distanceSq, maxDistance, 0.01f);
    }

    public static float calculateVolume(float distanceSq, float maxDistance, float min) {
        return calculateVolume(distanceSq, maxDistance, min, 1.f);
    }

    public static float calculateVolume(float distanceSq, float maxDistance, float min, float max) {
        // Linear in squared distance: with maxDistance 10, a distanceSq of 25 gives 1 - 25/100 =
        // 0.75. At or beyond maxDistance the result drops to min, which is 0.01 in the shorter
        // overloads.
        return Mathf.clamp(1 - distanceSq / (maxDistance * maxDistance), min, max);
    }

    public static float calculateVolume(Object3D source, Object3D listener, float maxDistance) {
        return calculateVolume(source, listener, maxDistance, 0.01f);
    }

    public static float calculateVolume(Object3D source, Object3D listener, float maxDistance, float min) {
        float distanceSq = Vector3.distanceSq(
                source.matrix[12], source.matrix[13], source.matrix[14],
                listener.matrix[12], listener.matrix[13], listener.matrix[14]
        );
        return calculateVolume(distanceSq, maxDistance, min);
    }

    /**
     * Calculate the waveform of a specific waveshape
     */
    public static float waveform(Waveshape waveshape, float time) {
        // Wraps time into [0,1), so one unit of time is one cycle. Java's % keeps the sign, so
        // -0.25 becomes 0.75.
        float cycleTime = time % 1;
        if (cycleTime < 0) {
            cycleTime = 1 + cycleTime;
        }
        if (waveshape == Waveshape.SINE) {
            return (float) Math.sin(2 * (float) Math.PI * cycleTime);
        } else if (waveshape == Waveshape.TRIANGLE) {
            // 0.63661975 = 2 / PI
            return 0.63661975f * (float) Math.asin(Math.sin(2 * (float) Math.PI * cycleTime));
        } else if (waveshape == Waveshape.SQUARE) {
            // +1 for the first half of the cycle and -1 for the second. A null waveshape falls
            // through to 0.
            return cycleTime >= 0.5f ? -1 : 1;
        }
        return 0;
    }
}
