/*
 * Plays a float animation from 10 to 20 under quadratic ease-in and checks its value midway, its
 * final value and how often each listener callback fired. setDuration takes milliseconds while
 * update takes seconds, as the 0.5 step landing halfway shows.
 */
package com.pelmerio.bricks3dengine.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueAnimationTest {

    @Test
    public void reachesTheEndValueThroughItsEasingAndCallsItsListener() {
        // Counts of start, update and end calls, in that order.
        int[] calls = new int[3];
        ValueAnimation<Float> animation = new ValueAnimation<>();
        animation.setStartValue(10f);
        animation.setEndValue(20f);
        animation.setEasing(Easing.quadEaseIn);
        animation.setDuration(1000);
        animation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationStart() {
                calls[0]++;
            }

            @Override
            public void onAnimationUpdate(float factor) {
                calls[1]++;
            }

            @Override
            public void onAnimationEnd() {
                calls[2]++;
            }
        });
        animation.play();
        animation.update(0.5f);
        // Half the time in, quadEaseIn has covered a quarter of the way.
        assertEquals(12.5f, animation.getCurrentValue(), 1e-4f);
        assertTrue(animation.isPlaying());
        // 0.5 + 0.6 passes one second, so this step lands on the end value and finishes; the next
        // step comes after the end and adds no update call, leaving two.
        animation.update(0.6f);
        animation.update(0.1f);
        assertEquals(20f, animation.getCurrentValue(), 0);
        assertFalse(animation.isPlaying());
        assertEquals(1, calls[0]);
        assertEquals(2, calls[1]);
        assertEquals(1, calls[2]);
    }
}
