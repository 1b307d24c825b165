/*
 * Builds a slope-like block from a 2D side outline extruded by depth. The outline has a flat
 * bottom run of indentation*32, then a smooth quadratic curve up to the right edge, then an
 * optional vertical step, then the top edge back to the origin. After centring, flipping and
 * merging, studs are added over the flat run when the piece is indented. Other pieces reuse this
 * class with stud output turned off.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CurvedPiece extends Piece {
    /**
     * Measured in steps of 32. A non-zero value also clears scaleMode in setIndentation.
     */
    private byte indentation = 0;

    public CurvedPiece(PieceHelper helper) {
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
        short sIO = (short) (indentation * 32);
        // The vertical step at the right edge appears only when the curve's horizontal run exceeds
        // the height, and it is capped by depth. Example: width 64, height 64 and no indentation
        // give 64 > 64 false, so radius is 0 and the curve ends at the top corner.
        short radius = (short) Math.min(width - sIO > height ? PieceHelper.getBevelSize(width, height) : 0, depth);
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        if (sIO > 0)
            shape.lineTo(sIO, 0);
        Vector2 controlPoint = QuadraticBezierCurve.getSmoothControlPoint(sIO, 0, width, height - radius);
        shape.quadraticCurveTo(controlPoint.x, controlPoint.y, width, height - radius);
        if (radius > 0) shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, 0);
        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        // UVs are cleared before the mesh is transformed, so the result carries no texture
        // coordinates.
        geometry.uvs.clear();
        geometry = geometry.center().rotateX((float) Math.PI).toIndexed().mergeVertices(35f);
        // Example: width 128 with sIO 32 gives a stud offset of 48.
        if (indentation > 0)
            helper.mergeStudGeometry(geometry, sIO, height, depth,
                    -(sIO - width) / 2);
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedPiece pc = (CurvedPiece) source;
        indentation = pc.indentation;
        return this;
    }

    @Override
    public void onMirror(PieceView view, Vector3 scale, Vector3 depthAxis, Vector3 heightAxis) {
        // Keep the depth axis pointing back when mirrored
        depthAxis.copy(Vector3.back);
    }

    @Override
    public float getScaleStep() {
        // Indented pieces scale in whole steps; plain ones in half steps.
        return indentation > 0 ? 1 : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }
}
