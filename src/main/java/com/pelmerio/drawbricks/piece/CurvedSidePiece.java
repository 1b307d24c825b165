/*
 * Builds a block curved along two axes by intersecting two CurvedPiece solids with CSG. The first
 * solid uses sizes (depth, height, width) and is turned about y. The second uses (depth, width,
 * height) and is turned about y and then about z. The overlap keeps both curves. Studs are added
 * afterwards when the piece is indented.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class CurvedSidePiece extends Piece {
    private byte indentation = 0;

    public CurvedSidePiece(PieceHelper helper) {
        super(helper);
        scaleMode = Piece.ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte value) {
        this.indentation = value;
        this.scaleMode = value == 0 ? Piece.ScaleMode.NON_UNIFORM : null;
    }

    @Override
    public Geometry createGeometry() {
        // The helper's stud flag is saved and turned off so the two helper solids carry no studs.
        // It is restored before the intersection and before the studs are merged here.
        boolean enableStud = helper.enableStud;
        helper.enableStud = false;
        CurvedPiece curvedPiece = new CurvedPiece(helper);
        curvedPiece.setIndentation(indentation);
        curvedPiece.setDimension(depth, height, width);
        Geometry geometry1 = curvedPiece.createGeometry().rotateY((float) (-Math.PI / 2));
        CSG a = new CSG(geometry1);
        // The same CurvedPiece is reused with swapped sizes; geometry1 was already built from the
        // first sizes.
        curvedPiece.setDimension(depth, width, height);
        Geometry geometry2 = curvedPiece.createGeometry().rotateY((float) (-Math.PI / 2)).rotateZ((float) (-Math.PI / 2));
        CSG b = new CSG(geometry2);
        helper.enableStud = enableStud;
        Geometry result = a.intersect(b).toGeometry();
        if (indentation > 0) {
            short sIO = (short) (indentation * 32);
            // Example: depth 128 with sIO 32 gives a z offset of 64 - 16 = 48.
            helper.mergeStudGeometry(result, width, height, sIO, 0, (int) depth / 2 - (int) sIO / 2);
        }
        return result;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedSidePiece pc = (CurvedSidePiece) source;
        indentation = pc.indentation;
        return this;
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1 : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }
}
