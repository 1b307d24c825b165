/*
 * Builds a thin curved sheet from a 2D outline extruded by depth. The outer quadratic curve runs
 * from the origin to the right edge, with an optional vertical step at the top. The top edge then
 * runs inward by the thickness, and an inner curve returns to (0, sT) before the outline closes.
 * The result is centred, flipped, indexed and merged, and it collides as a triangle mesh.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CurvedThinPiece extends Piece {
    /**
     * Measured in units of 32 and truncated to whole steps in createGeometry.
     */
    private float thickness = 1;

    public CurvedThinPiece(PieceHelper helper) {
        super(helper);
        scaleMode = Piece.ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.TRIMESH;
    }

    public void setThickness(float value) {
        this.thickness = value;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedThinPiece pc = (CurvedThinPiece) source;
        thickness = pc.thickness;
        return this;
    }

    @Override
    public Geometry createGeometry() {
        // Example: thickness 0.7 gives 22.4, which truncates to 22.
        short sT = (short) ((int) (thickness * 32));
        // The vertical step is used only when width exceeds height.
        short bevelSize = width > height ? PieceHelper.getBevelSize(width, height) : 0;
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        Vector2 controlPoint = QuadraticBezierCurve.getSmoothControlPoint(0, 0, width, height - bevelSize);
        shape.quadraticCurveTo(controlPoint.x, controlPoint.y, width, height - bevelSize);
        if (bevelSize > 0)
            shape.lineTo(width, height);
        shape.lineTo(width - sT, height);
        // The inner curve is drawn in reverse, from the top back to (0, sT), so the outline stays
        // one continuous loop.
        controlPoint = QuadraticBezierCurve.getSmoothControlPoint(0, sT, width - sT, height);
        shape.quadraticCurveTo(controlPoint.x, controlPoint.y, 0, sT);
        shape.lineTo(0, 0);
        ShapeGeometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        geometry.uvs.clear();
        return geometry.center().rotateX((float) Math.PI).toIndexed().mergeVertices(35f);
    }

    @Override
    public void onMirror(PieceView view, Vector3 scale, Vector3 depthAxis, Vector3 heightAxis) {
        // Keep the depth axis pointing back when mirrored
        depthAxis.copy(Vector3.back);
    }

    @Override
    public Vector3 getMinScale() {
        // Twice the truncated thickness, converted back to units. Thickness 1 gives sT 32 and a
        // minimum of 2 for width and height.
        float v = (short) ((int) (thickness * 32)) * 2 * 0.03125f;
        return new Vector3(v, v, 1);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + thickness;
    }
}
