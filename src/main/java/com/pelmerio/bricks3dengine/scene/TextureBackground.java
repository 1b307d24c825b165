package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A texture behind the scene: stretched over the screen, or in CUBE mode on the inside of a cube
 * around the camera (a cube texture, or one texture on every face). Animated screen backgrounds
 * scroll their texture; the border frame outlines the cube's edges.
 */
public class TextureBackground extends Background {
    public enum Mode {SCREEN, CUBE}

    private Texture texture;
    private Mode mode = Mode.SCREEN;
    private boolean animate;
    private boolean showBorderFrame;

    public TextureBackground() {
    }

    public TextureBackground(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean isShowBorderFrame() {
        return showBorderFrame;
    }

    public void setShowBorderFrame(boolean showBorderFrame) {
        this.showBorderFrame = showBorderFrame;
    }
}
