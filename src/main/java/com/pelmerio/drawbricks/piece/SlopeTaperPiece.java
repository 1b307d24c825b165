/*
 * Builds a tapered slope as the convex hull of a full back rectangle and an 8-high front strip
 * inset by 32 on each side.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeTaperPiece extends Piece {

    public SlopeTaperPiece(PieceHelper helper) {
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

        // For example, width 128 gives a back spanning x -64 to 64 and a front strip from -32 to
        // 32.
        float[] vertices = {
                // Back
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, halfHeight, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                // Front
                halfWidth - 32f, -halfHeight, halfDepth,
                -halfWidth + 32f, -halfHeight, halfDepth,
                halfWidth - 32f, -halfHeight + 8, halfDepth,
                -halfWidth + 32f, -halfHeight + 8, halfDepth
        };

        return new QuickHull().compute(vertices).getGeometry();
    }

}
