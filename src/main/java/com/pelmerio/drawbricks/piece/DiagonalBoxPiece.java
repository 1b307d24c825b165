/*
 * Builds a slanted slab piece. createGeometry draws a closed side profile in the depth-height
 * plane, extrudes it across the width, turns it a quarter turn about Y and centres it. The
 * thickness and flipEnd fields shape that profile, and copy and getName carry them so that each
 * setting gives a distinct copy and name.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class DiagonalBoxPiece extends Piece {
    /**
     * Counted in steps of 32 geometry units, since createGeometry multiplies it by 32; a value of
     * 1 gives a 32-unit band.
     */
    private byte thickness = 1;
    private boolean flipEnd = false;

    public DiagonalBoxPiece(PieceHelper helper) {
        super(helper);
        this.scaleMode = ScaleMode.NON_UNIFORM;
        this.colliderType = ColliderType.POLYHEDRON;
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    public void setFlipEnd(boolean flipEnd) {
        this.flipEnd = flipEnd;
    }

    @Override
    public Piece copy(Piece source) {
        // The superclass state is copied first, then the two local fields; the cast throws
        // ClassCastException when source is another Piece subtype.
        super.copy(source);
        DiagonalBoxPiece pc = (DiagonalBoxPiece) source;
        thickness = pc.thickness;
        flipEnd = pc.flipEnd;
        return this;
    }

    @Override
    public Geometry createGeometry() {
        short thickness = (short) (this.thickness * 32);
        Shape shape = new Shape();
        shape.moveTo(depth, 0);
        shape.lineTo(depth - thickness, 0);
        // With flipEnd off, the band runs from (depth, 0) to (0, height) and has a flat top cap as
        // wide as thickness; with it on, the cap is vertical at x = 0, dropping thickness below
        // height. For depth 64, height 64 and thickness 1 the off case gives corners (64,0),
        // (32,0), (0,64) and (32,64).
        if (flipEnd) {
            shape.lineTo(0, height - thickness);
            shape.lineTo(0, height);
        } else {
            shape.lineTo(0, height);
            shape.lineTo(thickness, height);
        }
        shape.lineTo(depth, 0);
        Geometry geometry = new ShapeGeometry(shape, width, helper.curveSegments);
        geometry.uvs.clear();
        return geometry.rotateY(-1.5707964f).center();
    }

    @Override
    public Vector3 getMinScale() {
        // Height and depth scale must be at least twice the thickness step, so thickness 2 needs
        // at least 4 on y and z.
        return new Vector3(0.5f, thickness * 2, thickness * 2);
    }

    @Override
    public String getName() {
        // Thickness 2 with flipEnd set appends "-2-1", so the two settings show up in the name.
        return super.getName() + '-' + thickness + '-' + (flipEnd ? 1 : 0);
    }
}
