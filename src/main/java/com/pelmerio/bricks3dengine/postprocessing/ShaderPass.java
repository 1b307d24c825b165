/*
 * Base for effects that draw one full-screen quad with a single material. Subclasses build the
 * material in createMaterial, and render binds the scene image and elapsed time before drawing
 * into renderTargets[0] or, with renderToScreen, the screen.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

@SuppressWarnings("unused")
public abstract class ShaderPass extends Pass {

    protected final ShaderMaterial material;

    public ShaderPass(Context context) {
        super();
        // Called from the constructor, so it runs before any subclass field initialisers;
        // createMaterial must not rely on the subclass's own fields.
        this.material = this.createMaterial(context);
    }

    public ShaderMaterial getMaterial() {
        return this.material;
    }

    @Override
    public void render(Scene scene, Camera camera, RenderTarget[] renderTargets) {
        // Has the manager render the scene into the read buffer when the flag asks for it, before
        // that buffer is bound below.
        if (manager.needsRenderToReadBuffer) {
            this.manager.renderToReadBuffer(scene, camera);
        }
        // sceneTexture and time are set only when the material declares them.
        Uniform tDiffuse = this.material.uniform("sceneTexture");
        if (tDiffuse != null) {
            tDiffuse.value = renderTargets[1];
        }
        Uniform time = this.material.uniform("time");
        if (time != null) {
            time.value = manager.renderer.clock.getElapsedTime();
        }
        manager.quad.setMaterial(this.material);
        manager.renderer.drawFrame(manager.scene, manager.camera, this.renderToScreen ? null : renderTargets[0]);
    }

    protected abstract ShaderMaterial createMaterial(Context context);
}
