/*
 * Builds a double slope by extruding a five-sided profile through depth and flipping it a half
 * turn about X.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeDoublePiece extends Piece {

    public SlopeDoublePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        minScale = new Vector3(2, 1, 0.5f);
        maxScale = new Vector3(48);
    }

    @Override
    public Geometry createGeometry() {
        // Width is raised to at least 64 on the piece itself.
        width = (short) Math.max(64, width);
        Shape shape = new Shape();
        // The profile starts at mid width on y 0, rises to both outer edges at height minus 8, and
        // then runs straight up to the flat side at full height.
        shape.moveTo(width / 2, 0);
        shape.lineTo(width, height - 8);
        shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, height - 8);
        shape.lineTo(width / 2, 0);
        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        // Centering first makes the half turn flip the shape in place; the UVs are cleared
        // afterwards.
        geometry.center().rotateX(3.1415927f);
        geometry.uvs.clear();
        return geometry;
    }
}
