package com.pelmerio.bricks3dengine.sound;

import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

/**
 * Draws the loudness of a playing sound onto a canvas, from the samples around its player's
 * position: LINE_BAR is a row of bars rising from the bottom of the rectangle.
 */
public class SoundVisualizer {

    public enum Type {LINE_BAR}

    // The span of sound shown, in seconds.
    private static final float WINDOW = 0.05f;

    private final SoundHandler soundHandler;
    private Type type = Type.LINE_BAR;
    private Box2 rect = new Box2(0, 0, 64, 32);
    private int density = 16;
    private float gap = 1;
    private int color = 0xFFFFFF;

    public SoundVisualizer(SoundHandler soundHandler) {
        this.soundHandler = soundHandler;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The area drawn in, in canvas pixels.
     */
    public void setRect(Box2 rect) {
        this.rect = rect;
    }

    /**
     * The number of bars.
     */
    public void setDensity(int density) {
        this.density = density;
    }

    /**
     * The space between bars, in pixels.
     */
    public void setGap(float gap) {
        this.gap = gap;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Draws the sound's current loudness; nothing when it is not loaded or not playing.
     */
    public void draw(String soundName, GLCanvas canvas) {
        Sound sound = soundHandler.sounds.get(soundName);
        if (sound == null || sound.sampleBuffer == null || sound.player == null || !sound.player.isPlaying()) return;
        short[] samples = sound.sampleBuffer;
        int span = Math.max(density, (int) (sound.sampleRate * sound.channelCount * WINDOW));
        int start = Math.min(sound.player.getPosition(), Math.max(0, samples.length - span));
        int perBar = Math.max(1, Math.min(span, samples.length) / density);
        float barWidth = (rect.max.x - rect.min.x - gap * (density - 1)) / density;
        float fullHeight = rect.max.y - rect.min.y;
        canvas.setColor(color);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        for (int bar = 0; bar < density; bar++) {
            // Root mean square of the bar's samples, 1 at full scale.
            double sum = 0;
            int from = start + bar * perBar, to = Math.min(samples.length, from + perBar);
            for (int i = from; i < to; i++) sum += (double) samples[i] * samples[i];
            float level = to > from ? (float) Math.min(1, Math.sqrt(sum / (to - from)) / 32768 * 2) : 0;
            float barHeight = Math.max(1, level * fullHeight);
            canvas.drawRect(rect.min.x + bar * (barWidth + gap), rect.max.y - barHeight, barWidth, barHeight);
        }
    }
}
