/*
 * Builds a pointed slope as the convex hull of nine points. These are a full-width back edge with
 * an 8-high lip, a top back edge inset by 32 on each side, one ridge point on top, and a single
 * 8-high point at the front centre.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePointedPiece extends Piece {

    public SlopePointedPiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(3, 1, 2);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);

        // The ridge depth moves with width: width 64 gives -halfDepth, and width 96 with depth 64
        // gives 64 * 32/96 - 32, about -10.7. Wider pieces approach +halfDepth.
        float offset = halfDepth * 2 * ((float) (width - 64) / width) - halfDepth;
        float[] vertices = {
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight + 8, -halfDepth,
                -halfWidth, -halfHeight + 8, -halfDepth,
                halfWidth - 32, halfHeight, -halfDepth,
                -halfWidth + 32, halfHeight, -halfDepth,
                0, halfHeight, offset,
                0, -halfHeight + 8, halfDepth,
                0, -halfHeight, halfDepth
        };
        
        return new QuickHull().compute(vertices).getGeometry();
    }
}
