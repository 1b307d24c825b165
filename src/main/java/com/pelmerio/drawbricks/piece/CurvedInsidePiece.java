/*
 * Extrudes a 2D outline by depth to make a block with a concave curved corner. The outline runs
 * along the bottom for bevelSize, curves up to the right edge, and closes along the right, top and
 * left edges. The result is centred, flipped half a turn about x, indexed and vertex-merged, and
 * it collides as a triangle mesh.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;

public class CurvedInsidePiece extends Piece {

    public CurvedInsidePiece(PieceHelper helper) {
        super(helper);
        scaleMode = Piece.ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.TRIMESH;
    }

    @Override
    public Geometry createGeometry() {
        short bevelSize = PieceHelper.getBevelSize(width, height);
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(bevelSize, 0);
        // Square sizes use a true circular arc. Other sizes use a quadratic curve with its control
        // point at (bevelSize, height - bevelSize).
        if (width == height)
            shape.arc(width, 0, width - bevelSize, (float) Math.PI, (float) (Math.PI / 2), true);
        else
            shape.quadraticCurveTo(bevelSize, height - bevelSize, width, height - bevelSize);
        shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, 0);
        ShapeGeometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        // The half-turn about x turns the extruded outline upside down after centring.
        return geometry.center().rotateX((float) Math.PI).toIndexed().mergeVertices(35f);
    }

}
