/*
 * Builds a box whose top corner at +x, +z is cut down to a low bevel, as the convex hull of eight
 * points centered on the origin. onMirror keeps the piece and swaps the x and z scale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeCornerTruncatedPiece extends Piece {
    public SlopeCornerTruncatedPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    @Override
    public Geometry createGeometry() {
        // Half extents use integer division, so an odd width such as 33 gives 16.
        short width2 = (short) (width / 2);
        short height2 = (short) (height / 2);
        short depth2 = (short) (depth / 2);
        // Height of the point left at the cut corner, measured above the bottom; it never exceeds
        // depth, so a bevel of 40 with a depth of 32 becomes 32.
        short bevelSize = (short) Math.min(PieceHelper.getBevelSize(width, height), depth);

        // @formatter:off
        float[] points = new float[]{
                width2,     -height2,           depth2,
                -width2,    -height2,           depth2,
                -width2,    -height2,           -depth2,
                width2,     -height2,           -depth2,

                -width2,    height2,            depth2,
                -width2,    height2,            -depth2,
                width2,     height2,            -depth2,
                width2,     -height2 + bevelSize,  depth2,
        };
        // @formatter:on

        return new QuickHull().compute(points).getGeometry();
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 position, Vector3 right, Vector3 forward) {
        right.copy(Vector3.right);
        forward.copy(Vector3.left);
        Vector3 finalScale = pieceView.hasAttribute("scale") ?
                pieceView.getAttribute("scale") : null;
        ContentValues config = pieceView.hasAttribute("config") ?
                pieceView.getAttribute("config") : null;
        // Scale x and z trade places in the view's scale object, and config passes through
        // unchanged.
        if (finalScale != null) {
            float temp = finalScale.x;
            finalScale.x = finalScale.z;
            finalScale.z = temp;
        }
        pieceView.update(this, null, null, finalScale, config);
    }
}
