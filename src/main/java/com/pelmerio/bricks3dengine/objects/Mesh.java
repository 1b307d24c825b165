/*
 * Pairs the inherited geometry with a material; overriding getMaterial lets Object3D.onDestroy
 * free that material along with the geometry.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * A geometry drawn with a material.
 */
public class Mesh extends Object3D {
    protected Material material;

    public Mesh() {
    }

    public Mesh(Geometry geometry, Material material) {
        this.geometry = geometry;
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * The clone shares this mesh's geometry and material.
     */
    @Override
    public Mesh clone() {
        // copy returns the new mesh itself, taking name, transform and flags from this one;
        // children are not copied.
        return (Mesh) new Mesh(geometry, material).copy(this);
    }
}
