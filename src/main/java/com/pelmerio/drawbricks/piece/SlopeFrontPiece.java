/*
 * Builds a front slope as a convex hull of points laid out by innerOffset and bevelEnd. Both
 * settings change the shape, the minimum scale and the name, and copy carries them over, so pieces
 * with different settings get different names.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeFrontPiece extends Piece {
    /**
     * Number of 32-unit steps in the flat bottom run near the back and in the setback of the top
     * front edge.
     */
    private byte innerOffset = 1;
    /**
     * When true, adds an 8-unit vertical section at the back face before the low rows begin.
     */
    private boolean bevelEnd = true;

    public SlopeFrontPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    public void setInnerOffset(byte innerOffset) {
        this.innerOffset = innerOffset;
    }

    public void setBevelEnd(boolean bevelEnd) {
        this.bevelEnd = bevelEnd;
    }

    @Override
    public Geometry createGeometry() {
        // With depth 96, innerOffset 1 and bevelEnd on, the back face spans z -48 to -40 and the
        // full-width low rows end at -8. The front edge sits at 48, inset 32 on each side, and the
        // top front edge is at 16.
        short zBack = (short) (innerOffset * 32);
        int bevelBottom = bevelEnd ? 8 : 0;

        short width2 = (short) (width / 2);
        short height2 = (short) (height / 2);
        short depth2 = (short) (depth / 2);

        // @formatter:off
        float[] points = new float[]{
                width2,     -height2,           -depth2,
                -width2,    -height2,           -depth2,
                width2,     height2,            -depth2,
                -width2,    height2,            -depth2,

                width2,     -height2,           -depth2 + bevelBottom,
                -width2,    -height2,           -depth2 + bevelBottom,
                width2,     height2,            -depth2 + bevelBottom,
                -width2,    height2,            -depth2 + bevelBottom,

                width2,     -height2,           -depth2 + zBack + bevelBottom,
                -width2,    -height2,           -depth2 + zBack + bevelBottom,
                width2,     -height2,           -depth2 + zBack + bevelBottom,
                -width2,    -height2,           -depth2 + zBack + bevelBottom,

                width2,     -height2 + 8,       -depth2 + zBack + bevelBottom,
                -width2,    -height2 + 8,       -depth2 + zBack + bevelBottom,
                width2,     -height2 + 8,       -depth2 + zBack + bevelBottom,
                -width2,    -height2 + 8,       -depth2 + zBack + bevelBottom,

                width2 - 32, -height2,          depth2,
                -width2 + 32, -height2,         depth2,
                width2 - 32, -height2,          depth2,
                -width2 + 32, -height2,         depth2,

                width2 - 32, -height2 + 8,      depth2,
                -width2 + 32, -height2 + 8,     depth2,
                width2 - 32, -height2 + 8,      depth2,
                -width2 + 32, -height2 + 8,     depth2,

                width2 - 32, height2,           depth2 - zBack,
                -width2 + 32, height2,          depth2 - zBack,
                width2 - 32, height2,           depth2 - zBack,
                -width2 + 32, height2,          depth2 - zBack
        };
        // @formatter:on

        return new QuickHull().compute(points).getGeometry();
    }

    @Override
    public Piece copy(Piece piece) {
        super.copy(piece);
        // Both casts require piece to be a SlopeFrontPiece.
        innerOffset = ((SlopeFrontPiece) piece).innerOffset;
        bevelEnd = ((SlopeFrontPiece) piece).bevelEnd;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // innerOffset 1 gives a minimum of (3, 1, 3); each extra step adds 2 to the z minimum.
        return new Vector3(3, 1, innerOffset * 2 + 1);
    }

    @Override
    public String getName() {
        // For example, innerOffset 1 with bevelEnd on gives the base name plus "-1-1".
        return super.getName() + "-" + innerOffset + "-" + (bevelEnd ? 1 : 0);
    }
}
