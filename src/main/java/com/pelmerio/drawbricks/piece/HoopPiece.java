/*
 * Builds a quarter-torus: a tube of radius depth/2 is swept along a 90-degree arc, then turned
 * half a turn about Y and centered.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;

public class HoopPiece extends Piece {
    public HoopPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        short radius = (short) (depth / 2);
        // The arc radius plus the tube radius spans the larger of width and height. For example,
        // width 40, height 20 and depth 8 give a tube radius of 4 and an arc radius of 36.
        short childRadius = (short) (Math.max(width, height) - radius);

        Path path = new Path();
        path.arc(0, 0, childRadius, 0, 1.5707964f, false);

        Geometry geometry = new TubeGeometry(path, radius, helper.curveSegments, helper.curveSegments, 0, 6.2831855f, false);
        geometry.uvs.clear();

        return geometry.rotateY(3.1415927f).center();
    }
}
