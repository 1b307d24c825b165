/*
 * Builds an inside corner from two slope pieces joined at right angles by a CSG union. The
 * indentation byte is passed on to both slopes and appended to the name. onMirror keeps the piece
 * and swaps the x and z scale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeCornerInsidePiece extends Piece {
    private byte indentation = 0;

    public SlopeCornerInsidePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte value) {
        indentation = value;
        // Non-uniform scaling is kept only at indentation 0; any other value sets scaleMode to
        // null.
        scaleMode = value == 0 ? ScaleMode.NON_UNIFORM : null;
    }

    @Override
    public Geometry createGeometry() {
        // Studs are switched off on the shared helper so both slopes are built without them, and
        // the saved flag is restored afterwards.
        boolean enableStud = helper.enableStud;
        helper.enableStud = false;

        SlopePiece piece = new SlopePiece(helper);
        piece.setIndentation(indentation);

        // The first slope uses swapped width and depth and is turned a quarter turn about Y. With
        // width 64 and depth 96, both parts then span 64 in x and 96 in z before the union.
        piece.setDimension(depth, height, width);
        CSG geom1 = new CSG(piece.createGeometry().rotateY(-1.5707964f));
        piece.setDimension(width, height, depth);
        CSG geom2 = new CSG(piece.createGeometry());

        helper.enableStud = enableStud;

        return geom1.union(geom2).toGeometry();
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 position, Vector3 right, Vector3 forward) {
        right.copy(Vector3.right);
        forward.copy(Vector3.left);
        // The x and z scale components are swapped in the view's scale object, and the existing
        // config passes to the update unchanged.
        Vector3 finalScale = pieceView.hasAttribute("scale") ?
                pieceView.getAttribute("scale") : null;
        ContentValues config = pieceView.hasAttribute("config") ?
                pieceView.getAttribute("config") : null;
        if (finalScale != null) {
            float temp = finalScale.x;
            finalScale.x = finalScale.z;
            finalScale.z = temp;
        }
        pieceView.update(this, null, null, finalScale, config);
    }
}
