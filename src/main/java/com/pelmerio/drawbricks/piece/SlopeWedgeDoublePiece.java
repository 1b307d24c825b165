/*
 * Builds a double wedge from one SlopeWedgePiece and its mirror image, placed at the two ends of
 * the width, and takes the convex hull of both vertex sets. middleSize widens each half, is copied
 * by copy, is appended to getName and raises the minimum width scale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeWedgeDoublePiece extends Piece {

    private byte middleSize = 1;

    public SlopeWedgeDoublePiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.NON_UNIFORM;
        maxScale = new Vector3(8);
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getMiddleSize() {
        return middleSize;
    }

    public void setMiddleSize(byte middleSize) {
        this.middleSize = middleSize;
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);

        SlopeWedgePiece swp = new SlopeWedgePiece(helper);
        // Each half is middleSize * 16 wider than half the piece, e.g. width 128 and middleSize 1
        // give 80. Together the halves are then 32 wider than the piece.
        swp.setDimension((short) (middleSize * 32 / 2 + halfWidth), height, depth);

        Geometry gSWP = swp.createGeometry();
        // clone keeps gSWP unmirrored for sw2. The mirrored copy is aligned against x = -halfWidth
        // and the other half against x = +halfWidth.
        Geometry sw1 = gSWP.clone().mirrorX().alignTo(new Vector3(-halfWidth, 0, 0), Geometry.AlignMode.POSITIVE, null, null);
        Geometry sw2 = gSWP.alignTo(new Vector3(halfWidth, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);

        float[] vertices = ArrayUtils.addAll(sw1.vertices.array(), sw2.vertices.array());
        // The convex hull joins both halves into one solid.
        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        SlopeWedgeDoublePiece wedgePiece = (SlopeWedgeDoublePiece) source;
        middleSize = wedgePiece.middleSize;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // For example, middleSize 2 gives a minimum width scale of 3.
        return new Vector3(middleSize + 1, 1, 1);
    }

    @Override
    public String getName() {
        return super.getName() + '-' + middleSize;
    }
}
