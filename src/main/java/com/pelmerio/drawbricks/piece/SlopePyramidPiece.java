/*
 * Builds a pyramid-like slope as the convex hull of twelve points. These are a full-width back
 * base with an 8-high lip, a 32-wide top at the back, a narrower ridge pair, and a 32-wide, 8-high
 * front foot.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePyramidPiece extends Piece {

    public SlopePyramidPiece(PieceHelper helper) {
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

        // The division is in float because 2f comes first. Width 64 puts the ridge at z 0, and
        // width 96 with depth 64 gives 64/96 * 32 - 32, about -10.7.
        float offset = 2f * 32 / width * halfDepth - halfDepth;
        // The ridge half-width shrinks as width grows: 8 at width 64, about 5.3 at width 96.
        float h = 32f / width * 16;
        float[] vertices = {
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, -halfHeight + 8, -halfDepth,
                -halfWidth, -halfHeight + 8, -halfDepth,
                16, halfHeight, -halfDepth,
                -16, halfHeight, -halfDepth,
                h, halfHeight, offset,
                -h, halfHeight, offset,
                16, -halfHeight, halfDepth,
                -16, -halfHeight, halfDepth,
                16, -halfHeight + 8, halfDepth,
                -16, -halfHeight + 8, halfDepth
        };

        return new QuickHull().compute(vertices).getGeometry();
    }
}
