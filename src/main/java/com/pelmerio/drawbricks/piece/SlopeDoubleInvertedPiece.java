/*
 * Makes an inverted double slope by building a SlopeDoublePiece 32 deep and stretching its upper
 * back vertices out to the requested depth.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeDoubleInvertedPiece extends Piece {

    public SlopeDoubleInvertedPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.TRIMESH;
        minScale = new Vector3(2, 1, 2);
    }

    @Override
    public Geometry createGeometry() {
        // Depth is raised to at least 64 on the piece itself, not just for this build.
        depth = (short) Math.max(64, depth);

        SlopeDoublePiece piece = new SlopeDoublePiece(helper);
        piece.setDimension(width, height, (short) 32);

        Geometry geometry = piece.createGeometry();
        int vertices = geometry.vertices.count();
        // stretch the upper back vertices to reach the full depth
        for (int i = 0; i < vertices; i++) {
            float y = geometry.vertices.getY(i);
            float z = geometry.vertices.getZ(i);
            // The small tolerance leaves vertices on z 0 or y 0 in place. With depth 96, the back
            // top vertices move from z -16 to -80, and the shift of 32 below turns the span -80 to
            // 16 into -48 to 48.
            if (z < -0.00001f && y > 0.00001f) {
                geometry.vertices.setZ(i, z - (depth - 32));
            }
        }

        geometry.translateZ(depth / 2 - 32 / 2).computeVertexNormals();
        return geometry;
    }
}
