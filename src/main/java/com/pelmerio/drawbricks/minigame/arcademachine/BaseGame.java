package com.pelmerio.drawbricks.minigame.arcademachine;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Base for the games drawn on the arcade screen. The host sets container, FPS and D-pad, then
 * calls init(canvas), then calls update once per fixed step. shootButtonPressed is written by the
 * host's touch listener, and subclasses read it. Subclasses provide update and the icon drawn in
 * the selection dialog.
 */
public abstract class BaseGame implements DPadControls.OnKeyListener {

    public final MainActivity activity;

    protected GLCanvas canvas;
    protected FlexLayout container;
    protected Texture iconTexture;

    protected boolean shootButtonPressed;
    protected DPadControls dPadControls;
    protected long time;
    protected long lastTime;
    protected long startTime;
    protected byte fps;

    public BaseGame(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isUseShootButton() {
        return false;
    }

    public void setFPS(byte fps) {
        this.fps = fps;
    }

    public byte getFPS() {
        return fps;
    }

    public void setDPadControls(DPadControls dPadControls) {
        this.dPadControls = dPadControls;
    }

    /**
     * getWidth and getHeight read this canvas, so they need init to have run first.
     */
    public void init(GLCanvas canvas) {
        this.canvas = canvas;
    }

    public long getTime() {
        return time;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Treats time and the argument as frame counts and converts their difference to seconds. With
     * fps 30, time 90 and an argument of 30, the result is 2.0. The base class never changes time,
     * so subclasses must advance it.
     */
    public float secondsAgo(float startSeconds) {
        return (time - startSeconds) / fps;
    }

    public int getWidth() {
        return canvas.getWidth();
    }

    public int getHeight() {
        return canvas.getHeight();
    }

    /**
     * Frees the icon texture and clears the reference, so a second call does nothing.
     */
    public void onExit() {
        if (iconTexture != null) {
            iconTexture.onDestroy();
            iconTexture = null;
        }
    }

    public abstract void update();

    public abstract Texture getIconTexture();

    @Override
    public void onKeyDown(DPadControls dPadControls) {

    }

    @Override
    public void onKeyUp(DPadControls dPadControls) {

    }
}
