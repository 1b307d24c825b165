/*
 * Builds a plate-like slope as the convex hull of two sets of corners: an 8-deep slab spanning the
 * full width and height at the back, and a narrower full-height rectangle at the front whose width
 * is set by frontSize. frontSize is copied by copy, appended to getName and raises the minimum
 * width scale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePlatePiece extends Piece {

    private byte frontSize = 1;

    public SlopePlatePiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    public byte getFrontSize() {
        return frontSize;
    }

    public void setFrontSize(byte frontSize) {
        this.frontSize = frontSize;
    }

    @Override
    public Geometry createGeometry() {
        // Half the front face width: frontSize 1 gives 16, so the front face is 32 wide. These
        // halves use integer math, so an odd width, height or depth loses half a unit.
        short square = (short) (frontSize * 32 / 2);
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);

        // The hull of these twelve points narrows from the slab face at z = -halfDepth + 8 to the
        // front face at z = halfDepth, keeping full height throughout.
        float[] vertices = {
                // Back
                halfWidth, -halfHeight, -halfDepth,
                -halfWidth, -halfHeight, -halfDepth,
                halfWidth, halfHeight, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth + 8,
                -halfWidth, -halfHeight, -halfDepth + 8,
                halfWidth, halfHeight, -halfDepth + 8,
                -halfWidth, halfHeight, -halfDepth + 8,
                // Front square
                -square, -halfHeight, halfDepth,
                square, -halfHeight, halfDepth,
                -square, halfHeight, halfDepth,
                square, halfHeight, halfDepth
        };

        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        SlopePlatePiece slopePiece = (SlopePlatePiece) source;
        frontSize = slopePiece.frontSize;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // The minimum width grows with frontSize, e.g. frontSize 2 gives (3, 0.5, 1).
        return new Vector3(frontSize + 1, 0.5f, 1);
    }

    @Override
    public String getName() {
        return super.getName() + '-' + frontSize;
    }
}
