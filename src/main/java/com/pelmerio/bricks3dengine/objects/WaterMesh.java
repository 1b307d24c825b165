package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

/**
 * A flat square of water in the XZ plane whose vertices the WaterMaterial lifts with a sum of sine
 * waves. Island objects are what the shoreline foam is measured against.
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

    private final GLRenderer renderer;
    private final ArrayList<Object3D> islandObjects = new ArrayList<>();
    private final Wave[] waves;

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

    public Wave[] getWaves() {
        return waves;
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

    public ArrayList<Object3D> getIslandObjects() {
        return islandObjects;
    }

    /**
     * Advances the waves and the scrolling of the surface normals.
     */
    public void update(float deltaTime) {
        ((WaterMaterial) material).update(deltaTime);
    }
}
