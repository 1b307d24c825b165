/*
 * Builds a corner slope as the convex hull of eleven points, optionally topped by a stud block
 * sized from the indentation byte. The indentation also sets the minimum scale and feeds the name,
 * and copy carries it over.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeCornerPiece extends Piece {
    private byte indentation = 0;

    public SlopeCornerPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte value) {
        indentation = value;
    }

    @Override
    public Vector3 getMinScale() {
        // Indentation 2 gives a minimum of (4, 1, 4); zero uses Vector3(1).
        return indentation > 0 ? new Vector3(indentation * 2, 1, indentation * 2) : new Vector3(1);
    }

    @Override
    public Geometry createGeometry() {
        // Side of the flat top square at the origin corner: indentation 2 gives 64, while zero
        // gives a narrow 8.
        float zBack = indentation > 0 ? indentation * 32 : 8;

        // The bottom corners sit at y 0, the two far edges rise to y 8, and the top square runs
        // from 0 to zBack in x and z; the hull slopes between them.
        Vector3[] points = new Vector3[]{
                new Vector3(),
                new Vector3(0, height, 0),
                new Vector3(zBack, height, 0),
                new Vector3(width, 8, 0),
                new Vector3(width, 0, 0),
                new Vector3(width, 0, depth),
                new Vector3(width, 8, depth),
                new Vector3(zBack, height, zBack),
                new Vector3(0, height, zBack),
                new Vector3(0, 8, depth),
                new Vector3(0, 0, depth)
        };

        // The hull is centered before the stud block is merged.
        Geometry geometry = new QuickHull().compute(points).getGeometry().center();
        if (indentation > 0) {
            // With indentation 1, width 128 and depth 96, the block is 32 by height by 32 with
            // offsets 64 - 16 = 48 and 48 - 16 = 32.
            short indentationSize = (short) (indentation * 32);
            helper.mergeStudGeometry(geometry, indentationSize, height,
                    indentationSize, width / 2 - indentationSize / 2, depth / 2 - indentationSize / 2);
        }

        return geometry;
    }

    @Override
    public Piece copy(Piece piece) {
        super.copy(piece);
        // The cast requires piece to be a SlopeCornerPiece; indentation is copied after the base
        // fields.
        indentation = ((SlopeCornerPiece) piece).indentation;
        return this;
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 position, Vector3 right, Vector3 forward) {
        right.copy(Vector3.right);
        forward.copy(Vector3.left);
        Vector3 finalScale = pieceView.hasAttribute("scale") ?
                pieceView.getAttribute("scale") : null;
        ContentValues config = pieceView.hasAttribute("config") ?
                pieceView.getAttribute("config") : null;
        // Scale x and z swap in the view's scale object, and config passes through unchanged.
        if (finalScale != null) {
            float temp = finalScale.x;
            finalScale.x = finalScale.z;
            finalScale.z = temp;
        }
        pieceView.update(this, null, null, finalScale, config);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }
}
