/*
 * Base class for the computer minigame's programs, holding the minigame, a running flag and a
 * lazily loaded icon. Each program's name comes from its class name: toString drops "Program" and
 * lowercases, so PaintProgram becomes "paint". That name is the key for the title, part of the
 * icon file name and the asset directory "programs/paint". Subclasses must implement init and may
 * override the update, finish, exit, share and window size hooks, whose defaults do nothing,
 * return null or false, or return Integer.MAX_VALUE.
 */
package com.pelmerio.drawbricks.minigame.computer;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.FlexLayout;

import java.util.Locale;

abstract class Program {
    protected final ComputerMinigame minigame;
    protected boolean running = false;
    private Texture iconTexture;

    public Program(ComputerMinigame minigame) {
        this.minigame = minigame;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("Program", "").toLowerCase(Locale.ENGLISH);
    }

    public String getTitle() {
        // Passes the derived name, such as "notepad", to StringUtils.getString as the title key.
        return StringUtils.getString(minigame.getActivity(), toString());
    }

    /**
     * Loads the icon once from the minigame's asset directory, as icon_program_<name>.png, and
     * reuses it on later calls.
     */
    public Texture getIconTexture() {
        if (iconTexture == null) {
            String assetDir = minigame.getAssetDir();
            iconTexture = new Texture(minigame.getActivity(), assetDir + "/icon_program_" + this + ".png");
        }
        return iconTexture;
    }

    protected String getAssetDir() {
        return "programs/" + this;
    }

    public FlexLayout.AlignSelf getWindowAlignSelf() {
        return null;
    }

    public int getWindowWidth() {
        return Integer.MAX_VALUE;
    }

    public int getWindowHeight() {
        return Integer.MAX_VALUE;
    }

    public abstract void init(FlexLayout layout);

    public void update() {
    }

    public void finish() {
    }

    /**
     * Frees the cached icon; subclasses that override this must call super, as PaintProgram does.
     */
    public void onExit() {
        if (iconTexture != null) iconTexture.onDestroy();
    }

    public boolean isUseShareButton() {
        return false;
    }

    public void onShare() {

    }
}
