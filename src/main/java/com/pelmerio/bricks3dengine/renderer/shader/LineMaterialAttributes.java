package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLState;

/**
 * Adds the distance along the line that dashed lines are cut by, recomputed from the geometry
 * when the material asks for it.
 */
public class LineMaterialAttributes extends MaterialAttributes {
    private final int lineDistance;

    public LineMaterialAttributes(int programId) {
        super(programId);
        lineDistance = location("lineDistance");
    }

    @Override
    protected void onAssign(GLState state, Object3D object, Geometry geometry, Material material) {
        LineMaterial lineMaterial = (LineMaterial) material;
        if (lineMaterial.isLineDistancesNeedsUpdate()) lineMaterial.updateLineDistances(geometry);
        bind(state, lineDistance, lineMaterial.lineDistances);
    }
}
