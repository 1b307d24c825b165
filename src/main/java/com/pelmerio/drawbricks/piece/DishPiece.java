/*
 * Builds a dish shape. A profile made of a short flat step, a quadratic curve and a vertical rim
 * is spun about the Y axis, flipped upside down and centred. A small capped cylinder is then
 * merged onto its narrow end.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.LatheGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class DishPiece extends Piece {
    public DishPiece(PieceHelper helper) {
        super(helper);
        this.scaleMode = ScaleMode.HORIZONTAL_UNIFORM;
        this.minScale = new Vector3(2, 0.5f, 2);
        this.maxScale = new Vector3(4, 1f, 4);
    }

    @Override
    public Geometry createGeometry() {
        // The rim radius is half the larger footprint side but at least 32: width 128 and depth 64
        // give 64, while width 32 gives 32.
        int base = Math.max(32, Math.max(width, depth) / 2);

        Shape shape = new Shape();
        shape.moveTo(0, 0);
        shape.lineTo(3.75f, 0);
        Vector2 point = QuadraticBezierCurve.getSmoothControlPoint(3.75f, 0, base, height - 4);
        // The curve stops 4 below the top, leaving a short vertical rim segment before the closing
        // line back to the axis.
        shape.quadraticCurveTo(point.x, point.y, base, height - 4);
        shape.lineTo(base, height);
        shape.lineTo(0, height);

        ArrayList<Vector2> points = shape.getPoints(helper.curveSegments);

        Geometry geometry = new LatheGeometry(points, helper.curveSegments).mergeVertices(35);
        geometry.uvs.clear();
        // After the half turn about X, the narrow 3.75-wide end lies at the top. The offset y =
        // height / 2 + 3 places the cylinder there.
        geometry.rotateX(3.1415927f).center();

        float y = (height / 2 + 3f);
        return geometry.merge(new CylinderGeometry(7.5f, 6f, helper.curveSegments, CapFill.TOP).translateY(y));
    }
}
