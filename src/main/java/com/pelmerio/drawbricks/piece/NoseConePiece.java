/*
 * Builds a nose cone from three stacked cylinders: a base 8 high, a cone over height minus 8, and
 * a tip 8 high on top. The piece collides as a cylinder.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class NoseConePiece extends Piece {
    public NoseConePiece(PieceHelper helper) {
        super(helper);
        this.colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry createGeometry() {
        // Example with width 40, depth 20 and height 40: the base has radius 20 and sits at y -16.
        // The cone spans radii 20 and 10 over 32 units at y 4, and the tip, capped at radius 10,
        // sits at y 24.
        short radius = (short) (Math.max(width, depth) / 2);
        float topRadius = Math.max(width, depth) * 0.25f;

        CylinderGeometry geometry = new CylinderGeometry(radius, 8f, helper.curveSegments, CapFill.BOTTOM);
        geometry.translateY(-(height / 2 - 4));

        Geometry childGeom = new CylinderGeometry(topRadius, radius, height - 8, helper.curveSegments, CapFill.TOP);
        childGeom.translateY(4f);

        geometry.merge(childGeom);

        // The tip radius is the smaller of topRadius and 10, so wide cones keep a small tip.
        radius = (short) Math.min(topRadius, 10);
        childGeom = new CylinderGeometry(radius, 8f, helper.curveSegments, CapFill.TOP);
        childGeom.translateY(height / 2 + 4);

        geometry.merge(childGeom);
        geometry.uvs.clear();

        return geometry;
    }
}
