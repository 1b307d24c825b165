package com.pelmerio.bricks3dengine.core;

/**
 * Frame timing: the renderer calls update() once per frame.
 */
public class Clock {

    private long startTime = -1;
    private long lastTime;
    private float deltaTime;
    private float elapsedTime;

    /**
     * Advances to now (the system's monotonic clock, which the device's stand-in also drives). The
     * first call starts the clock with a delta of 0.
     */
    public void update() {
        long now = android.os.SystemClock.elapsedRealtimeNanos();
        if (startTime < 0) {
            startTime = lastTime = now;
        }
        deltaTime = (now - lastTime) / 1e9f;
        elapsedTime = (now - startTime) / 1e9f;
        lastTime = now;
    }

    /**
     * @return Seconds between the last two updates.
     */
    public float getDeltaTime() {
        return deltaTime;
    }

    /**
     * @return Seconds from the first update to the last.
     */
    public float getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Formats seconds as "MM:SS", e.g. 65.4 as "01:05". Negative times show as "00:00".
     */
    public static String toClockString(float seconds) {
        int total = Math.max(0, (int) seconds);
        return String.format(java.util.Locale.US, "%02d:%02d", total / 60, total % 60);
    }

}
