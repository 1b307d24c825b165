/*
 * Builds a sloped brick by drawing a side profile in the x-y plane, extruding it by depth and,
 * when indentation is set, adding a stud strip along the flat top. indentation and the two bevel
 * flags shape the profile. All three are copied by copy and folded into getName, and indentation
 * also changes the scale mode and scale step.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePiece extends Piece {

    /**
     * Number of 32-unit steps kept flat before the slope begins; with 0 the bottom run is only the
     * start bevel or nothing.
     */
    private byte indentation = 0;
    private boolean bevelStart = true;
    private boolean bevelEnd = true;

    public SlopePiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;

        // Non-uniform scaling is kept only for a plain slope; any indentation clears the mode to
        // null.
        scaleMode = indentation == 0 ? ScaleMode.NON_UNIFORM : null;
    }

    public void setBevelStart(boolean bevelStart) {
        this.bevelStart = bevelStart;
    }

    public void setBevelEnd(boolean bevelEnd) {
        this.bevelEnd = bevelEnd;
    }

    @Override
    public Geometry createGeometry() {
        // Flat run length in shape units, e.g. indentation 2 gives 64.
        short indentationW = (short) (indentation * 32);

        Shape shape = new Shape();
        shape.moveTo(0, 0);
        // The bevel from the helper is capped at depth.
        short bSize = (short) Math.min(PieceHelper.getBevelSize(width, height), depth);
        // The run along y = 0 is the stud strip when indented, else the start bevel or nothing;
        // indentation takes precedence over bevelStart.
        shape.lineTo(indentationW > 0 ? indentationW : (bevelStart ? bSize : 0), 0);
        // Without the end bevel the slope runs straight to the (width, height) corner.
        if (bevelEnd) {
            shape.lineTo(width, height - bSize);
        }
        shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, 0);

        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        geometry.uvs.clear();
        // rotateX by PI maps y to -y, so after centering the y = 0 run of the profile ends up on
        // top.
        geometry.center().rotateX((float) Math.PI);

        if (indentationW > 0) {
            // The last argument is (width - indentationW) / 2 in integer math, e.g. 32 for width
            // 96 and indentation 1.
            helper.mergeStudGeometry(geometry, indentationW, height, depth, -(indentationW - width) / 2);
        }

        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);

        // source must be a SlopePiece, otherwise the cast throws ClassCastException.
        SlopePiece slopePiece = (SlopePiece) source;
        indentation = slopePiece.indentation;
        bevelStart = slopePiece.bevelStart;
        bevelEnd = slopePiece.bevelEnd;
        return this;
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 mirrorAxis, Vector3 planeNormal, Vector3 targetAxis) {
        // Mirroring always uses the back vector as the plane normal; the other arguments are not
        // used.
        planeNormal.copy(Vector3.back);
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1 : 0.5f;
    }

    @Override
    public String getName() {
        // For example, indentation 1 with only the start bevel appends "-1-1-0".
        return super.getName() + '-' + indentation + '-' + (bevelStart ? 1 : 0)
                + '-' + (bevelEnd ? 1 : 0);
    }
}
