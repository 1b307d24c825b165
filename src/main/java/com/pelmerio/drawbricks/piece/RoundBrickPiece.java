/*
 * Builds a round brick as a cylinder body with a single cylindrical stud on top. Sizing comes from
 * the piece's width, depth and height, and horizontal scaling stays uniform within the given
 * limits.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class RoundBrickPiece extends Piece {

    public RoundBrickPiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.HORIZONTAL_UNIFORM;
        minScale = new Vector3(1, 0.5f, 1);
        maxScale = new Vector3(2);
        colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry createGeometry() {
        int radius = (short) (Math.max(width, depth) / 2);
        // A base of 32 or less gets a stud of radius 10 and larger bases get 15. For example,
        // width 64 and depth 32 give body radius 32 and stud radius 15.
        int studRadius = Math.max(width, depth) <= 32 ? 10 : 15;

        CylinderGeometry bodyGeo = new CylinderGeometry(radius, radius, height, helper.curveSegments);
        Geometry studGeo = new CylinderGeometry(studRadius, 8, helper.curveSegments, CapFill.TOP)
                .translateY(height / 2 + 4);

        bodyGeo.merge(studGeo);
        // Texture coordinates are dropped after merging, so the brick carries no UVs.
        bodyGeo.uvs.clear();
        return bodyGeo;
    }

}
