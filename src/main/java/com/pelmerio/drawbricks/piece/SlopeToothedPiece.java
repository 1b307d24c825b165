/*
 * Builds a slope that drops from full height at the back to an 8-high front edge. CSG then
 * subtracts a row of box teeth to cut slots across it. Scale is limited between 1 and 8.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeToothedPiece extends Piece {

    public SlopeToothedPiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;

        minScale = new Vector3(1);
        maxScale = new Vector3(8);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);

        float[] vertices = {
                // Back
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                halfWidth, halfHeight, -halfDepth,
                // Front
                -halfWidth, -halfHeight + 8, halfDepth,
                halfWidth, -halfHeight + 8, halfDepth,
                -halfWidth, -halfHeight, halfDepth,
                halfWidth, -halfHeight, halfDepth
        };

        // One unit taller than the piece, so each cut passes fully through top and bottom.
        Geometry tooth = new BoxGeometry(16, height + 1, depth);
        tooth.uvs.clear();

        Geometry geometry = new QuickHull().compute(vertices).getGeometry();
        CSG csg = new CSG(geometry);

        geometry = new Geometry();
        // translateX shifts the same box in place, so each merge adds it 24 further along. Width
        // 96 gives width/24 = 4 boxes at x -32, -8, 16 and 40 before centering.
        geometry.merge(tooth.translateX(-halfWidth + 16));

        for (int i = 0, il = width / 24 - 1; i < il; i++) {
            geometry.merge(tooth.translateX(24));
        }

        // Shifting the teeth 8 along z leaves the back 8 units of the body uncut, which holds the
        // teeth together.
        geometry.center().translateZ(8);

        return csg.subtract(new CSG(geometry)).toGeometry();
    }
}
