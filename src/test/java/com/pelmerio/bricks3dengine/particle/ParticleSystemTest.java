/*
 * Runs a ParticleSystem with one emitter and reads the material's parameter buffer directly, four
 * floats per particle, to see how many particles live after each update. The emitter spreads 10
 * particles over 0.5 s, each living up to 1 s. Updates are 0.25 s each for the first two, so
 * births and deaths fall on step boundaries.
 */
package com.pelmerio.bricks3dengine.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelmerio.bricks3dengine.material.ParticleMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {

    /**
     * A slot counts as living when its second float is positive and above its first, the age;
     * empty slots therefore never count.
     */
    private static int countLiving(float[] parameters) {
        int living = 0;
        for (int i = 0; i < parameters.length; i += 4) {
            if (parameters[i + 1] > 0 && parameters[i] < parameters[i + 1]) living++;
        }
        return living;
    }

    @Test
    public void emitterSpawnsAndAgesItsParticles() {
        ParticleSystem system = new ParticleSystem(RuntimeEnvironment.getApplication());
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setParticleCount(10);
        emitter.setMaxAge(1);
        // 10 particles over 0.5 s: 20 a second.
        emitter.setDuration(0.5f);
        system.addEmitter(emitter);
        float[] parameters = ((ParticleMaterial) system.getObject().getMaterial()).parameters.array();

        system.update(0.25f);
        // 0.25 s at 20 a second is 5 births.
        assertEquals(5, countLiving(parameters));
        system.update(0.25f);
        // After 0.5 s all 10 are born and the duration is over, so the emitter reports not alive.
        assertEquals(10, countLiving(parameters));
        assertFalse(emitter.isAlive());
        // The first five aged one step, the last five were just born.
        assertEquals(0.25f, parameters[0], 1e-6f);
        // Slot 9 starts at index 36; its age is 0 because it was born in this update.
        assertEquals(0f, parameters[9 * 4], 1e-6f);

        system.update(0.8f);
        // The first five now have age 1.05, past the 1 s maximum; the last five are at 0.8 and
        // still live.
        assertEquals(5, countLiving(parameters));
        system.update(0.5f);
        // At 1.3 and 1.05, every particle is past its maximum age.
        assertEquals(0, countLiving(parameters));
    }
}
