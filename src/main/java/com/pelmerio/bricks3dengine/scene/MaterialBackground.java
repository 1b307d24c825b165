package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.material.Material;

/**
 * A sphere of the given radius around the camera drawn inside out with a material (a sky, a
 * starfield).
 */
public class MaterialBackground extends Background {
    private Material material;
    private float size = 1;

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
