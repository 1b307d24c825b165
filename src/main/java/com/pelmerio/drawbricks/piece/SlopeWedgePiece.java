/*
 * Builds a corner wedge from two stud-less SlopePiece strips and takes the convex hull of both.
 * One strip lies along the -z edge across the width, and the other along the -x edge through the
 * depth. bevelSize sets the strip thickness, and corner studs are added afterwards only if the
 * indentation survives the size checks.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class SlopeWedgePiece extends Piece {

    private byte indentation = 0;

    public SlopeWedgePiece(PieceHelper helper) {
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
        // The caller's stud flag is saved and restored before mergeStudGeometry runs, so only the
        // helper strips are built without studs.
        boolean enableStudActual = helper.enableStud;
        helper.enableStud = false;

        byte indentationW = indentation;
        // Strip thickness is the larger of the helper's bevel size and the indentation run, e.g.
        // indentation 2 asks for at least 64.
        short bevelSize = (short) Math.max(PieceHelper.getBevelSize(width, depth), indentation * 32);

        // If the strip would fill the whole width or depth, the indentation is dropped and a bevel
        // of 8 is used. For example, width 64, depth 64 and indentation 2 give 64 >= 64, so
        // indentationW is 0 and bevelSize is 8.
        if (bevelSize >= width || bevelSize >= depth) {
            indentationW = 0;
            bevelSize = 8;
        }
        // Pieces of height 16 or less always get a bevel of 4, overriding the value above;
        // indentationW is left as it was.
        if (height <= 16) {
            bevelSize = 4;
        }

        SlopePiece slopePiece = new SlopePiece(helper);
        slopePiece.setIndentation(indentationW);
        slopePiece.setDimension(width, height, bevelSize);

        Geometry sp1 = slopePiece.createGeometry();
        // Moves the first strip so it spans z from -depth/2 to -depth/2 + bevelSize.
        sp1.translateZ(-depth / 2 + bevelSize / 2);

        slopePiece.setDimension(depth, height, bevelSize);

        Geometry sp2 = slopePiece.createGeometry();
        // The turn of -90 degrees about Y makes this strip run through the depth; it is then
        // placed to span x from -width/2 to -width/2 + bevelSize.
        sp2.rotateY((float) (-Math.PI / 2));
        sp2.translateX(-width / 2 + bevelSize / 2);
        helper.enableStud = enableStudActual;

        float[] vertices = ArrayUtils.addAll(sp1.vertices.array(), sp2.vertices.array());
        Geometry geometry = new QuickHull().compute(vertices).getGeometry();
        if (indentationW > 0) {
            // Studs cover a bevelSize square with offsets width/2 - bevelSize/2 and depth/2 -
            // bevelSize/2, e.g. 48 each for a 128 by 128 piece with bevelSize 32.
            helper.mergeStudGeometry(geometry, bevelSize, height, bevelSize, width / 2 - bevelSize / 2, depth / 2 - bevelSize / 2);
        }
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        SlopeWedgePiece wedgePiece = (SlopeWedgePiece) source;
        indentation = wedgePiece.indentation;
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
