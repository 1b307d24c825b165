package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * One step of post-processing, run in order by its PostProcessManager. A pass reads
 * renderTargets[1] (or draws the scene first when the manager still needs it) and writes
 * renderTargets[0], or the screen when it is the last pass.
 */
public abstract class Pass {
    /**
     * Set when the pass is added to a manager.
     */
    public PostProcessManager manager;
    /**
     * Set by the manager before each render: true for the last enabled pass.
     */
    public boolean renderToScreen;
    /**
     * A disabled pass is skipped by the manager.
     */
    protected boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void render(Scene scene, Camera camera, RenderTarget[] renderTargets);
}
