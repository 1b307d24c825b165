package com.pelmerio.bricks3dengine.sound;

import java.util.Timer;

/**
 * Per-sound state, managed by SoundHandler.
 */
public class Sound {

    protected final String name;
    /**
     * Zero means no playback is active.
     */
    protected int playbackId = 0; // Playback unique identifier
    protected boolean autoplay;
    protected boolean loop;
    protected boolean loaded = false;
    protected float rate = 1.f;
    protected float volume = 1.f;
    /**
     * Minimum gap in milliseconds between accepted starts; 0 disables the check.
     */
    protected short minMillisToPlay = 0;
    protected long lastTime;
    protected String filename;
    protected SoundPlayer player;
    protected Timer timer; // Delayed play or stop timer

    public short[]
            sampleBuffer; // Buffer containing the sound's decoded PCM data (actually in int16 format)
    public int sampleRate; // samples per second (Hz)
    public byte channelCount;

    protected Sound(String name) {
        this.name = name;
    }

    /**
     * Cancels only a pending delayed play or stop; the player keeps running.
     */
    protected void onStop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    protected boolean isLoopPlaying() {
        // True only for looping sounds, so a one-shot sound reports false even while audible.
        return loop && player != null && !player.isStopped();
    }
}
