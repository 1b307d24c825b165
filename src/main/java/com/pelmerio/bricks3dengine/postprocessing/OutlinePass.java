/*
 * Draws coloured outlines around chosen scene objects, or around single sub-meshes of an
 * InstancedMesh, as one post-processing pass. Selections are grouped by ARGB colour into Outline
 * entries. For each colour, render draws the selection with MaskMaterial into a full-size mask,
 * copies that mask into a half-size target and runs a four-neighbour edge shader on it. It then
 * blends the outline shader over the image from earlier passes; with depth testing, a depth-only
 * pre-pass of the scene without the selection feeds the mask material first. Targets and materials
 * are created by init on the first render, and the add, remove and render methods share the
 * instance lock so the selection cannot change mid-frame.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.util.ArrayList;

public class OutlinePass extends Pass {
    /**
     * Serves as the scene override material for both the depth pre-pass and the mask pass, and as
     * the material of the extra meshes drawn for instanced sub-meshes.
     */
    private final MaskMaterial maskMaterial = new MaskMaterial();
    /**
     * Full-viewport RGB8 mask of the selection, cleared to white before each draw; null until
     * init.
     */
    private RenderTarget maskRenderTarget;
    private RenderTarget maskDownSampleRenderTarget;
    /**
     * Depth-only target at a quarter of the viewport size, created only when depth testing is
     * still on after init; otherwise it stays null.
     */
    private RenderTarget depthRenderTarget;
    private RenderTarget edgeDetectionRenderTarget;
    private ShaderMaterial edgeDetectionMaterial;
    private ShaderMaterial copyMaterial;
    private ShaderMaterial outlineMaterial;
    private boolean initialized = false;
    /**
     * Set in the constructor but forced to false by init when the device lacks depth textures, so
     * after the first render it can differ from the constructor argument.
     */
    private boolean depthTest;
    /**
     * Multiplies the edge value in the outline shader; it is pushed into the uniform on every
     * render, so a change shows on the next frame.
     */
    private float lineWidth = 4.0f;
    /**
     * Holds one entry per distinct ARGB colour in insertion order, which is also drawing order; an
     * entry is removed once its last selection is gone.
     */
    private final ArrayList<Outline> outlines = new ArrayList<>();

    public OutlinePass(boolean depthTest) {
        this.depthTest = depthTest;
    }

    /**
     * Selects the whole object, using -1 as the sub-mesh id.
     */
    public synchronized boolean addSelectedObject(Object3D object, int lineColor) {
        return addSelectedObject(object, -1, lineColor);
    }

    /**
     * The colour is converted with ColorUtils.toARGB before comparing, so add and remove match on
     * the same form. Returns false without change when the same object (compared by identity) and
     * sub-mesh id is already in that colour. The same object may still sit in several colours.
     */
    public synchronized boolean addSelectedObject(Object3D object, int subMeshId, int lineColor) {
        lineColor = ColorUtils.toARGB(lineColor);
        ArrayList<SelectedObject> selectedObjects = null;
        for (Outline outline : outlines) {
            if (outline.color == lineColor) {
                selectedObjects = outline.selectedObjects;
                for (SelectedObject selectedObject : selectedObjects) {
                    if (selectedObject.object == object && selectedObject.subMeshId == subMeshId) {
                        return false;
                    }
                }
                // Colours are unique in the list, so the search stops at the first match.
                break;
            }
        }
        // No entry exists for this colour yet, so one is appended and will be drawn after the
        // existing colours.
        if (selectedObjects == null) {
            Outline outline = new Outline(lineColor);
            selectedObjects = outline.selectedObjects;
            outlines.add(outline);
        }
        selectedObjects.add(new SelectedObject(object, subMeshId));
        return true;
    }

    public synchronized void removeSelectedObject(Object3D object, int lineColor) {
        removeSelectedObject(object, -1, lineColor);
    }

    /**
     * Removes at most one matching selection and drops its Outline once it is empty; an unknown
     * colour or object changes nothing.
     */
    public synchronized void removeSelectedObject(Object3D object, int subMeshId, int lineColor) {
        Outline outline;
        SelectedObject selectedObject;
        lineColor = ColorUtils.toARGB(lineColor);
        for (int i = outlines.size() - 1; i >= 0; i--) {
            outline = outlines.get(i);

            if (outline.color == lineColor) {
                for (int j = outline.selectedObjects.size() - 1; j >= 0; j--) {
                    selectedObject = outline.selectedObjects.get(j);

                    if (selectedObject.object == object && selectedObject.subMeshId == subMeshId) {
                        outline.selectedObjects.remove(j);
                        break;
                    }
                }
                if (outline.selectedObjects.isEmpty()) {
                    outlines.remove(i);
                }
                break;
            }
        }
    }

    public synchronized void removeAllSelectedObjects() {
        for (Outline outline : outlines) {
            outline.selectedObjects.clear();
        }
        outlines.clear();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * buffers[1] holds the image from earlier passes and buffers[0] is written. While
     * manager.needsRenderToReadBuffer is still true, the scene has not been drawn this frame, so
     * it is drawn straight into the target instead of copying buffers[1].
     */
    @Override
    public synchronized void render(Scene scene, Camera camera, RenderTarget[] buffers) {
        if (!initialized) {
            init();
        }
        // With nothing selected the image is still passed on, so the chain keeps a valid output for
        // the next pass.
        if (outlines.isEmpty()) {
            // No swap happens here: the manager set needsSwapBuffers before calling, so it swaps
            // after this returns and the copy becomes the next read buffer.
            final RenderTarget target = renderToScreen ? null : buffers[0];
            if (manager.needsRenderToReadBuffer) {
                manager.renderer.drawFrame(scene, camera, target);
                manager.needsRenderToReadBuffer = false;
            } else {
                manager.quad.setMaterial(copyMaterial);
                copyMaterial.uniform("sceneTexture").value = buffers[1];
                manager.renderer.drawFrame(manager.scene, manager.camera, target);
            }
            return;
        }

        // Uniforms are refreshed each frame because init may have cleared depthTest and
        // setLineWidth can change between frames.
        edgeDetectionMaterial.uniform("depthTest").value = depthTest;
        outlineMaterial.uniform("depthTest").value = depthTest;
        outlineMaterial.uniform("lineWidth").value = lineWidth;

        for (Outline outline : outlines) {
            // Background is off and the clear colour forced to white so mask pixels not covered by
            // the selection read r = 1 and g = 1; the caller's clear colour is saved and restored
            // after the edge pass.
            manager.renderer.setBackgroundEnabled(false);
            int backgroundColor = manager.renderer.getClearColor();
            manager.renderer.setClearColor(0xFFFFFFFF);
            scene.setOverrideMaterial(maskMaterial);
            // Depth pre-pass: the selection is hidden so only the rest of the scene writes depth
            // into depthRenderTarget, with colour writes off. setVisible(false) records each prior
            // visibility and setVisible(true) puts it back, so the two calls must stay paired in
            // this order.
            if (depthTest) {
                outline.setVisible(false);
                maskMaterial.setColorWrite(false);
                manager.renderer.drawFrame(scene, camera, depthRenderTarget);
                maskMaterial.setColorWrite(true);
                outline.setVisible(true);
            }
            // Puts each selection on layer 30, or adds an extra mesh for an instanced sub-mesh, so
            // the layer-restricted draw below sees only this colour's objects.
            for (SelectedObject selectedObject : outline.selectedObjects) {
                selectedObject.onPreRender(scene);
            }

            if (depthTest) {
                maskMaterial.setDepthTexture(depthRenderTarget.getDepthTexture());
            }
            // Render only the selected objects, which are placed on layer 30
            int layersMask = camera.layers.clear();
            camera.layers.set(30);
            manager.renderer.drawFrame(scene, camera, maskRenderTarget);
            // clear() returned the previous layer bits, which setBits puts back so the caller's
            // camera is unchanged after the pass.
            camera.layers.setBits(layersMask);
            if (depthTest) {
                maskMaterial.setDepthTexture(null);
            }
            // Undoes onPreRender before the override material is cleared: the extra meshes leave
            // the scene and plain objects leave layer 30.
            for (SelectedObject selectedObject : outline.selectedObjects) {
                selectedObject.onPostRender(scene);
            }
            scene.setOverrideMaterial(null);

            // Copies the full-size mask into the half-size target. For example, a 1920×1080
            // viewport gives 960×540, the size the edge shader's texel offsets were built for.
            manager.quad.setMaterial(copyMaterial);
            copyMaterial.uniform("sceneTexture").value = maskRenderTarget;
            manager.renderer.drawFrame(manager.scene, manager.camera, maskDownSampleRenderTarget);

            // Writes the outline colour, weighted by the red gradient of the half-size mask, into
            // edgeDetectionRenderTarget.
            manager.quad.setMaterial(edgeDetectionMaterial);
            edgeDetectionMaterial.uniform("maskTexture").value = maskDownSampleRenderTarget;
            edgeDetectionMaterial.setColor(outline.color);
            manager.renderer.drawFrame(manager.scene, manager.camera, edgeDetectionRenderTarget);

            manager.renderer.setClearColor(backgroundColor);
            manager.renderer.setBackgroundEnabled(true);

            // Only the last colour of the last pass goes to the screen; earlier colours go to
            // buffers[0] and are read back after the swap below.
            final RenderTarget renderTarget = (renderToScreen && this.outlines.get(outlines.size() - 1) == outline)
                    ? null : buffers[0];

            // The first colour of the first pass draws the scene itself. Later colours copy
            // buffers[1], which after each swap holds the previous colour's result, so the
            // outlines of all colours stack.
            if (manager.needsRenderToReadBuffer) {
                manager.renderer.drawFrame(scene, camera, renderTarget);
                manager.needsRenderToReadBuffer = false;
            } else {
                manager.quad.setMaterial(copyMaterial);
                copyMaterial.uniform("sceneTexture").value = buffers[1];
                manager.renderer.drawFrame(manager.scene, manager.camera, renderTarget);
            }

            // Blended over the image just written to the same target; the material is transparent
            // with premultiplied alpha, and its mask and edge textures were bound once in init.
            manager.quad.setMaterial(outlineMaterial);
            manager.renderer.drawFrame(manager.scene, manager.camera, renderTarget, false);

            // Swaps at once so the next colour reads this result; swapBuffers clears the flag, so
            // the manager does not swap a second time after render returns.
            manager.needsSwapBuffers = true;
            manager.swapBuffers();
        }
    }

    /**
     * Builds targets and materials once, sized from the viewport at that moment, so later viewport
     * changes are not picked up. It reads manager.renderer, so the pass must already belong to a
     * PostProcessManager.
     */
    public void init() {
        if (initialized) {
            return;
        }

        // Depth textures need GLES3 or the GL_OES_depth_texture extension; without either, the
        // pass falls back to no depth test.
        if (depthTest && !GLCapabilities.supportsGLES3 && !GLCapabilities.supportsExtension("GL_OES_depth_texture")) {
            depthTest = false;
        }

        Context context = manager.renderer.getContext();
        // width and height are half the viewport, while the mask is full size and the depth target
        // a quarter: 1920×1080 gives 960×540 and 480×270.
        int width = manager.renderer.viewport.width / 2;
        int height = manager.renderer.viewport.height / 2;

        maskMaterial.setPrecision(Material.Precision.HIGHP);
        maskRenderTarget = new RenderTarget(manager.renderer.viewport.width, manager.renderer.viewport.height);
        maskRenderTarget.setFormat(Format.RGB8);
        maskRenderTarget.setUseDepthBuffer(false);
        if (depthTest) {
            depthRenderTarget = new RenderTarget(width / 2, height / 2);
            depthRenderTarget.setFilter(Filter.NEAREST);
            depthRenderTarget.setUseColorBuffer(false);
            depthRenderTarget.setDepthTexture(new DepthTexture(depthRenderTarget.getWidth(), depthRenderTarget.getHeight()));
        }
        edgeDetectionMaterial = getEdgeDetectionMaterial(width, height);
        outlineMaterial = getOutlineMaterial(context);

        // Borrows the material of a new CopyPass for plain texture copies.
        copyMaterial = new CopyPass().getMaterial();

        edgeDetectionRenderTarget = new RenderTarget(width, height);
        edgeDetectionRenderTarget.setUseDepthBuffer(false);

        maskDownSampleRenderTarget = new RenderTarget(width, height);
        maskDownSampleRenderTarget.setFormat(Format.RGB8);
        maskDownSampleRenderTarget.setUseDepthBuffer(false);

        outlineMaterial.uniform("maskTexture").value = maskDownSampleRenderTarget;
        outlineMaterial.uniform("edgeTexture").value = edgeDetectionRenderTarget;
        initialized = true;
    }

    /**
     * The shader samples the mask one texel right, left, up and down, with offsets baked in as
     * constants from the half size (e.g. 1/960), and takes the length of the halved red
     * differences. With c1.r = 1, c2.r = 0 and c3.r = c4.r, that gives 0.5 times the colour. With
     * depthTest, the result drops to 0.05 of that when every green sample is at least 0.999.
     */
    private ShaderMaterial getEdgeDetectionMaterial(int width, int height) {
        ShaderMaterial material = new ShaderMaterial("OutlinePassEdgeDetectionMaterial");
        material.setFragmentShader(
            "varying vec2 vUV;",
            "uniform vec3 color;",
            "uniform bool depthTest;",
            "uniform sampler2D maskTexture;",
            "const vec4 uvOffset = vec4(" + 1.0f / width + ", 0.0, 0.0, " + 1.0f / height + ");",
            "void main() {",
            "vec4 c1 = texture2D(maskTexture, vUV + uvOffset.xy);",
            "vec4 c2 = texture2D(maskTexture, vUV - uvOffset.xy);",
            "vec4 c3 = texture2D(maskTexture, vUV + uvOffset.yw);",
            "vec4 c4 = texture2D(maskTexture, vUV - uvOffset.yw);",
            "float visibilityFactor = depthTest ? ((1.0 - min(min(c1.g, c2.g), min(c3.g, c4.g))) > 0.001 ? 1.0 : 0.05) : 1.0;",
            "gl_FragColor = vec4(color, 1.0) * vec4(length(vec2((c1.r - c2.r) * 0.5, (c3.r - c4.r) * 0.5)) * visibilityFactor);",
            "}"
        );
        material.addUniform("maskTexture", Uniform.Type.t);
        material.addUniform("depthTest", Uniform.Type.b, depthTest);
        material.setDepthWrite(false);
        material.setDepthTest(false);
        return material;
    }

    /**
     * Where mask r = 1 (left at the white clear colour), the shader outputs lineWidth times the
     * edge colour, e.g. 4 × 0.5 = 2.0 per channel. Where r = 0, it adds the inverted red of a
     * pattern tiled 32 times across the screen, weighted 0.25, or 0.05 with depthTest when green
     * is at least 0.999.
     */
    private ShaderMaterial getOutlineMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("OutlinePassMaterial");
        material.setFragmentShader(
            "varying vec2 vUV;",
            "uniform sampler2D maskTexture;",
            "uniform sampler2D edgeTexture;",
            "uniform sampler2D patternTexture;",
            "uniform bool depthTest;",
            "uniform float lineWidth;",
            "void main() {",
            "vec4 edgeColor = texture2D(edgeTexture, vUV);",
            "vec4 maskColor = texture2D(maskTexture, vUV);",
            "vec4 finalColor = lineWidth * maskColor.r * edgeColor;",
            "float visibilityFactor = depthTest ? ((1.0 - maskColor.g) > 0.001 ? 0.25 : 0.05) : 0.25;",
            "vec4 patternColor = texture2D(patternTexture, vUV * 32.0);",
            "finalColor += (1.0 - maskColor.r) * (1.0 - patternColor.r) * visibilityFactor;",
            "gl_FragColor = finalColor;",
            "}"
        );
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        material.addUniform("edgeTexture", Uniform.Type.t);
        material.addUniform("maskTexture", Uniform.Type.t);
        material.addUniform("lineWidth", Uniform.Type.f, lineWidth);
        material.addUniform("depthTest", Uniform.Type.b, depthTest);
        Texture patternTexture = new Texture(context, R.drawable.outline_pattern);
        // REPEAT lets the vUV * 32 lookup tile the pattern instead of clamping at the texture
        // edge.
        patternTexture.setWrapMode(WrapMode.REPEAT);
        material.addUniform("patternTexture", Uniform.Type.t, patternTexture);
        return material;
    }

    /**
     * Holds one selection: a whole object or, for an InstancedMesh, the sub-mesh given by
     * subMeshId. visible keeps the state saved by Outline.setVisible between its hide and restore
     * calls.
     */
    private class SelectedObject {
        private final Object3D object;
        private final int subMeshId;
        private final Mesh dummyMesh;
        private boolean visible;

        private SelectedObject(Object3D object, int subMeshId) {
            this.object = object;
            this.subMeshId = subMeshId;
            // Only instanced meshes need a separate Mesh; it is created once and reused every
            // frame.
            this.dummyMesh = (object instanceof InstancedMesh) ? new Mesh() : null;
        }

        /**
         * For an instanced sub-mesh, the separate Mesh takes that sub-mesh's transform and the
         * base geometry, so the one instance is drawn alone on layer 30 with the mask material. A
         * plain object is just moved onto layer 30.
         */
        private void onPreRender(Scene scene) {
            if (object instanceof InstancedMesh) {
                final InstancedMesh instancedMesh = (InstancedMesh) object;
                instancedMesh.getSubMeshTransform(subMeshId, dummyMesh.position, dummyMesh.quaternion, dummyMesh.scale);
                dummyMesh.setMaterial(maskMaterial);
                dummyMesh.setGeometry(((InstancedGeometry) instancedMesh.getGeometry()).getBaseGeometry());
                dummyMesh.layers.set(30);
                scene.addChild(dummyMesh);
            } else {
                object.layers.set(30);
            }
        }

        /**
         * Reverses onPreRender: the extra mesh is detached and emptied of layers, material and
         * geometry, and plain objects leave layer 30.
         */
        private void onPostRender(Scene scene) {
            if (object instanceof InstancedMesh) {
                scene.removeChild(dummyMesh);
                dummyMesh.layers.clear();
                dummyMesh.setMaterial(null);
                dummyMesh.setGeometry(null);
            } else {
                object.layers.unset(30);
            }
        }
    }

    private static class Outline {
        private final int color;
        private final ArrayList<SelectedObject> selectedObjects = new ArrayList<>();

        private Outline(int color) {
            this.color = color;
        }

        /**
         * Hiding records each selection's current visibility first, so showing again restores the
         * recorded value rather than forcing it visible. Instanced sub-meshes use the per-sub-mesh
         * update instead of the object flag.
         */
        private void setVisible(boolean visible) {
            for (SelectedObject selectedObject : selectedObjects) {
                if (selectedObject.object instanceof InstancedMesh) {
                    final InstancedMesh instancedMesh = (InstancedMesh) selectedObject.object;
                    if (!visible) {
                        selectedObject.visible = instancedMesh.isSubMeshVisible(selectedObject.subMeshId);
                        instancedMesh.updateSubMesh(selectedObject.subMeshId, false);
                    } else {
                        instancedMesh.updateSubMesh(selectedObject.subMeshId, selectedObject.visible);
                    }
                } else {
                    if (!visible) {
                        selectedObject.visible = selectedObject.object.isVisible();
                        selectedObject.object.setVisible(false);
                    } else {
                        selectedObject.object.setVisible(selectedObject.visible);
                    }
                }
            }
        }
    }
}
