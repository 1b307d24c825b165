package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;

import java.util.ArrayList;

/**
 * A flat square of water in the XZ plane whose vertices the WaterMaterial lifts with a sum of sine
 * waves. With foam, update draws two depth maps from the renderer's camera, of the island objects
 * and of the water, and the material whitens the water where they come close (the shoreline).
 */
public class WaterMesh extends Mesh {

    /**
     * One sine wave over the surface's UV square: phase = dot(direction, uv) * wavelength + time *
     * speed, so wavelength is the angular frequency across the square and speed is in radians per
     * second.
     */
    public static class Wave {
        public final float wavelength;
        public final float speed;
        public final Vector2 direction;

        public Wave(float wavelength, float speed, Vector2 direction) {
            this.wavelength = wavelength;
            this.speed = speed;
            this.direction = direction;
        }
    }

    // Layer on which the depth passes draw only what they need.
    private static final int DEPTH_LAYER = 29;
    private final GLRenderer renderer;
    private final ArrayList<Object3D> islandObjects = new ArrayList<>();
    private final Wave[] waves;
    private RenderTarget islandDepth, waterDepth;
    private Material depthMaterial;

    /**
     * @param size     The side length.
     * @param segments The vertex rows and columns the waves can bend.
     */
    public WaterMesh(float size, int segments, WaterMaterial material, GLRenderer renderer) {
        super(new PlaneGeometry(size, size, segments, segments).rotateX(-(float) Math.PI / 2), material);
        this.renderer = renderer;
        // Four waves from different directions and scales, so their sum doesn't repeat visibly.
        // Their frequencies stay below half the segment count, which the grid can still bend.
        float frequency = (float) Math.PI * Math.min(segments / 4f, 24);
        waves = new Wave[]{
                new Wave(frequency, 1.2f, new Vector2(1, 0)),
                new Wave(frequency * 0.7f, 0.9f, new Vector2(0.6f, 0.8f)),
                new Wave(frequency * 0.45f, 0.7f, new Vector2(-0.8f, 0.6f)),
                new Wave(frequency * 0.3f, 0.5f, new Vector2(-0.28f, -0.96f))
        };
        material.setWaves(waves);
    }

    /**
     * The waves reach from the mesh's height up to twice this.
     */
    public void setWaveHeight(float waveHeight) {
        ((WaterMaterial) material).setWaveHeight(waveHeight);
    }

    public void addIslandObject(Object3D object) {
        islandObjects.add(object);
    }

    /**
     * Advances the waves and the scrolling of the surface normals, and redraws the foam depth maps.
     * Runs on the GL thread, before the frame is drawn.
     */
    public void update(float deltaTime) {
        WaterMaterial waterMaterial = (WaterMaterial) material;
        waterMaterial.update(deltaTime);
        Camera camera = renderer.getCamera();
        if (!waterMaterial.isEnableFoam() || camera == null || renderer.viewport.width == 0) return;
        if (islandDepth == null || islandDepth.getWidth() != renderer.viewport.width || islandDepth.getHeight() != renderer.viewport.height) {
            if (islandDepth != null) {
                islandDepth.onDestroy();
                waterDepth.onDestroy();
            }
            islandDepth = createDepthTarget(renderer.viewport.width, renderer.viewport.height);
            waterDepth = createDepthTarget(renderer.viewport.width, renderer.viewport.height);
            depthMaterial = new MeshMaterial(0);
            depthMaterial.setColorWrite(false);
        }
        waterMaterial.setDepthTexture1(null);
        waterMaterial.setDepthTexture2(null);
        Scene scene = renderer.getScene();
        Background background = scene.getBackground();
        Material overrideMaterial = scene.getOverrideMaterial();
        int cameraLayers = camera.layers.clear();
        camera.layers.set(DEPTH_LAYER);
        scene.setBackground(null);
        scene.setOverrideMaterial(depthMaterial);
        for (Object3D object : islandObjects) object.layers.set(DEPTH_LAYER);
        renderer.drawFrame(scene, camera, islandDepth);
        for (Object3D object : islandObjects) object.layers.unset(DEPTH_LAYER);
        layers.set(DEPTH_LAYER);
        renderer.drawFrame(scene, camera, waterDepth);
        layers.unset(DEPTH_LAYER);
        scene.setOverrideMaterial(overrideMaterial);
        scene.setBackground(background);
        camera.layers.setBits(cameraLayers);
        renderer.setRenderTarget(null);
        waterMaterial.setDepthTexture1(islandDepth.getDepthTexture());
        waterMaterial.setDepthTexture2(waterDepth.getDepthTexture());
    }

    private static RenderTarget createDepthTarget(int width, int height) {
        RenderTarget target = new RenderTarget(width, height);
        target.setFilter(Filter.NEAREST);
        target.setUseColorBuffer(false);
        target.setDepthTexture(new DepthTexture(width, height));
        return target;
    }

    /**
     * Also frees the depth maps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (islandDepth != null) {
            islandDepth.onDestroy();
            waterDepth.onDestroy();
            islandDepth = waterDepth = null;
        }
    }
}
