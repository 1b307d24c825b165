/*
 * Runs a list of post-processing passes over a rendered scene, ping-ponging between two
 * full-viewport render targets. Each frame, process marks the scene as not yet drawn and calls
 * every enabled pass in order with renderBuffers, where index 1 is read and index 0 written. After
 * each pass it swaps the two, unless the pass already swapped through swapBuffers. The first
 * enabled pass draws the scene itself or through renderToReadBuffer, and the last enabled pass
 * renders to the screen. Passes do their full-screen work through the shared quad, scene and
 * camera.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostProcessManager implements EventListeners.OnDestroyListener {
    public final Scene scene = new Scene();
    public final OrthographicCamera camera = new OrthographicCamera(-1.0f, 1.0f, 1.0f, -1.0f, 0, 1);
    public final Quad quad = new Quad();
    private final RenderTarget[] renderBuffers = new RenderTarget[2];
    private final List<Pass> passes = Collections.synchronizedList(new ArrayList<Pass>());
    public final GLRenderer renderer;

    /**
     * Stays true from the start of process until the first enabled pass has run, meaning the
     * frame's scene is not yet in any buffer.
     */
    protected boolean needsRenderToReadBuffer = false;
    /**
     * Set before each pass; a pass that swaps by itself clears it, so process does not swap again.
     */
    protected boolean needsSwapBuffers = false;

    public PostProcessManager(GLRenderer renderer) {
        this.renderer = renderer;
        scene.addChild(quad);
        // The matrices are computed once and auto-update is turned off, since the quad scene never
        // moves.
        camera.updateMatrix();
        scene.setMatrixAutoUpdate(false);
        camera.setMatrixAutoUpdate(false);
    }

    public synchronized PostProcessManager addPass(Pass pass) {
        if (passes.contains(pass)) {
            return this;
        }
        // Gives the pass its back reference to renderer, quad and buffers; a pass already in the
        // list is left as it is.
        pass.manager = this;
        passes.add(pass);
        return this;
    }

    public synchronized PostProcessManager removePass(Pass pass) {
        if (pass == null) {
            return this;
        }
        pass.manager = null;
        passes.remove(pass);
        return this;
    }

    public synchronized boolean hasPasses() {
        return !passes.isEmpty();
    }

    protected void swapBuffers() {
        if (!needsSwapBuffers) return;
        final RenderTarget tmp = renderBuffers[0];
        renderBuffers[0] = renderBuffers[1];
        renderBuffers[1] = tmp;
        needsSwapBuffers = false;
    }

    private void initBuffers() {
        renderBuffers[0] = new RenderTarget(renderer.viewport.width, renderer.viewport.height);
        renderBuffers[1] = new RenderTarget(renderer.viewport.width, renderer.viewport.height);
    }

    /**
     * Lets a pass that needs the scene as input draw it into the read buffer at most once per
     * frame.
     */
    protected void renderToReadBuffer(Scene scene, Camera camera) {
        if (!needsRenderToReadBuffer) return;
        renderer.drawFrame(scene, camera, renderBuffers[1]);
        needsRenderToReadBuffer = false;
    }

    public synchronized void process(Scene scene, Camera camera) {
        // Buffers are created on first use, and again after onDestroy nulled them, sized to the
        // viewport at that time.
        if (renderBuffers[0] == null || renderBuffers[1] == null) {
            initBuffers();
        }

        needsRenderToReadBuffer = true;

        Pass lastPass = null;
        // Scans from the end to find the last enabled pass.
        for (int i = passes.size() - 1; i >= 0 && lastPass == null; i--) {
            if (passes.get(i).isEnabled()) {
                lastPass = passes.get(i);
            }
        }

        for (Pass pass : passes) {
            if (!pass.isEnabled()) {
                pass.renderToScreen = false;
                continue;
            }

            needsSwapBuffers = true;
            // The last enabled pass in the list targets the screen. Disabled passes are reset so they
            // never keep a stale flag.
            pass.renderToScreen = lastPass == pass;

            pass.render(scene, camera, renderBuffers);
            if (needsSwapBuffers) {
                swapBuffers();
            }

            // After the first enabled pass, the scene is in a buffer, so later passes copy instead
            // of redrawing.
            needsRenderToReadBuffer = false;
        }
    }

    @Override
    public void onDestroy() {
        if (renderBuffers[0] != null) renderBuffers[0].onDestroy();
        if (renderBuffers[1] != null) renderBuffers[1].onDestroy();
        // Nulling makes the next process call create fresh buffers.
        renderBuffers[0] = null;
        renderBuffers[1] = null;
        passes.clear();
    }
}
