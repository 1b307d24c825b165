/*
 * Builds a slope with two sloped faces by intersecting two stud-less SlopePiece solids turned onto
 * different axes. When indentation is set, it then adds studs on a strip of that width.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class SlopeSidePiece extends Piece {

    private byte indentation = 0;

    public SlopeSidePiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        // Studs are switched off on the shared helper while the two helper slopes are built. The
        // caller's flag is restored before this piece adds its own studs.
        boolean enableStudActual = helper.enableStud;
        helper.enableStud = false;

        SlopePiece slopePiece = new SlopePiece(helper);
        slopePiece.setIndentation(indentation);
        // Dimensions are passed in (depth, height, width) order, and the rotation about Y lines
        // this profile up with this piece's axes.
        slopePiece.setDimension(depth, height, width);
        CSG sp1 = new CSG(slopePiece.createGeometry().rotateY((float) (-Math.PI / 2)));

        // The second slope swaps width and height, and the extra rotation about Z turns its slope
        // onto the other face.
        slopePiece.setDimension(depth, width, height);
        CSG sp2 = new CSG(slopePiece.createGeometry().rotateY((float) (-Math.PI / 2)).rotateZ((float) (-Math.PI / 2)));

        helper.enableStud = enableStudActual;

        // Only the volume inside both slopes remains.
        Geometry intersect = sp1.intersect(sp2).toGeometry();
        if (indentation > 0) {
            short indentationW = (short) (indentation * 32);
            // The last offset is depth/2 - indentationW/2, e.g. 16 for depth 64 and indentation 1.
            helper.mergeStudGeometry(intersect, width, height, indentationW, 0, depth / 2 - indentationW / 2);
        }
        return intersect;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        SlopeSidePiece slopePiece = (SlopeSidePiece) source;
        indentation = slopePiece.indentation;
        return this;
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1 : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + '-' + indentation;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
