/*
 * Renders a scene into the six faces of a cube render target, one face per child perspective
 * camera aimed along an axis. Calling update draws all six faces: directly through
 * renderer.drawFrame, or, when the renderer's post-process manager has passes, by running that
 * chain per face with an extra pass that copies its result into the active face. The optional
 * listener runs after each face, and the renderer's target is cleared once all six are drawn.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.postprocessing.CopyPass;
import com.pelmerio.bricks3dengine.postprocessing.Pass;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.CubeRenderTarget;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * A camera used for rendering cube textures for use with CubeTextures.
 */
public class CubeCamera extends Camera {

    /**
     * Index i picks both the camera and the cube face in update, so the order here (+X, -X, +Y,
     * -Y, +Z, -Z) must match the face order of CubeRenderTarget.
     */
    private final PerspectiveCamera[] cameras = new PerspectiveCamera[6];
    private final CubeRenderTarget renderTarget;
    private RenderPass renderPass;

    private Runnable onEndDrawFrameListener;

    /**
     * CubeCamera constructor.
     *
     * @param near       The nearest distance from the camera at which geometry is rendered.
     * @param far        The farthest distance from the camera at which geometry is rendered.
     * @param resolution The resolution of the cube map.
     */
    public CubeCamera(float near, float far, int resolution) {
        // A 90-degree field of view with aspect 1 makes each frustum cover exactly one square
        // face, so the six together cover every direction. The up vector is set before lookAt so
        // the orientation is built from it.
        cameras[0] = new PerspectiveCamera(90, 1, near, far);
        cameras[0].up.set(0, -1, 0);
        cameras[0].lookAt(new Vector3(1, 0, 0));
        addChild(cameras[0]);

        cameras[1] = new PerspectiveCamera(90, 1, near, far);
        cameras[1].up.set(0, -1, 0);
        cameras[1].lookAt(new Vector3(-1, 0, 0));
        addChild(cameras[1]);

        cameras[2] = new PerspectiveCamera(90, 1, near, far);
        // Looking along the Y axis, up is taken on Z because an up vector parallel to the view
        // direction cannot orient the camera.
        cameras[2].up.set(0, 0, 1);
        cameras[2].lookAt(new Vector3(0, 1, 0));
        addChild(cameras[2]);

        cameras[3] = new PerspectiveCamera(90, 1, near, far);
        cameras[3].up.set(0, 0, -1);
        cameras[3].lookAt(new Vector3(0, -1, 0));
        addChild(cameras[3]);

        cameras[4] = new PerspectiveCamera(90, 1, near, far);
        cameras[4].up.set(0, -1, 0);
        cameras[4].lookAt(new Vector3(0, 0, 1));
        addChild(cameras[4]);

        cameras[5] = new PerspectiveCamera(90, 1, near, far);
        cameras[5].up.set(0, -1, 0);
        cameras[5].lookAt(new Vector3(0, 0, -1));
        addChild(cameras[5]);

        // Each face is square, resolution by resolution pixels.
        renderTarget = new CubeRenderTarget(resolution, resolution);
    }

    /**
     * Sets the on end draw frame listener. This is called after rendering each cube face.
     *
     * @param listener The on end draw frame listener.
     */
    public void setOnEndDrawFrameListener(Runnable listener) {
        onEndDrawFrameListener = listener;
    }

    /**
     * Gets the cube render target.
     *
     * @return The cube render target.
     */
    public CubeRenderTarget getRenderTarget() {
        return renderTarget;
    }

    public void update(GLRenderer renderer, Scene scene) {
        if (parent == null) {
            updateMatrix();
        }
        final PostProcessManager postProcessManager = renderer.getPostProcessManager();
        if (postProcessManager.hasPasses()) {
            // Created once and reused on later updates.
            if (renderPass == null) {
                renderPass = new RenderPass(renderTarget);
            }
            // The copy pass stays in the chain only for these six faces and is removed afterwards,
            // so the manager's pass list is left as it was.
            postProcessManager.addPass(renderPass);
            for (int i = 0; i < 6; i++) {
                renderTarget.setActiveCubeFace(i);
                postProcessManager.process(scene, cameras[i]);
                if (onEndDrawFrameListener != null) {
                    onEndDrawFrameListener.run();
                }
            }
            postProcessManager.removePass(renderPass);
        } else {
            for (int i = 0; i < 6; i++) {
                renderTarget.setActiveCubeFace(i);
                renderer.drawFrame(scene, cameras[i], renderTarget);
                if (onEndDrawFrameListener != null) {
                    onEndDrawFrameListener.run();
                }
            }
        }
        // Restores the default target so later drawing does not land in the last cube face.
        renderer.setRenderTarget(null);
    }

    /**
     * Final post-process stage that copies the chain's output onto the quad and into the cube
     * target's active face.
     */
    private static class RenderPass extends Pass {

        private final RenderTarget renderTarget;
        private ShaderMaterial copyMaterial;

        private RenderPass(RenderTarget renderTarget) {
            this.renderTarget = renderTarget;
        }

        @Override
        public void render(Scene scene, Camera camera, RenderTarget[] renderTargets) {
            // A CopyPass is built only to borrow its material, lazily on the first render.
            if (copyMaterial == null) {
                final CopyPass copyPass = new CopyPass();
                copyMaterial = copyPass.getMaterial();
            }
            // The manager's second render target is the texture being copied.
            copyMaterial.uniform("sceneTexture").value = renderTargets[1];
            manager.quad.setMaterial(copyMaterial);
            manager.renderer.drawFrame(manager.scene, manager.camera, renderTarget);
        }
    }

}
