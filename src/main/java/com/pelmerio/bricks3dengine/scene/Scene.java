package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * The root object the renderer draws, with its fog, background and an optional material that
 * replaces every object's own while set.
 */
public class Scene extends Object3D {
    /**
     * The light counts the materials were compiled for, kept by GLLights.
     */
    public String _lightsHash = "";
    private Fog fog;
    private Background background;
    private Material overrideMaterial;

    public Fog getFog() {
        return fog;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Material getOverrideMaterial() {
        return overrideMaterial;
    }

    public void setOverrideMaterial(Material overrideMaterial) {
        this.overrideMaterial = overrideMaterial;
    }

    /**
     * Marks the materials of every object in the scene, the background's and the override for
     * recompiling, as after a change in the light counts.
     */
    public void forceMaterialsUpdate() {
        forEach(object -> {
            Material material = object.getMaterial();
            if (material != null) material.setNeedsUpdate(true);
            return true;
        });
        if (overrideMaterial != null) overrideMaterial.setNeedsUpdate(true);
        if (background instanceof MaterialBackground && ((MaterialBackground) background).getMaterial() != null) {
            ((MaterialBackground) background).getMaterial().setNeedsUpdate(true);
        }
    }
}
