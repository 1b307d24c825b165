/*
 * Builds the collision and render mesh for a block whose front end curves down toward its front
 * face. createGeometry lays out 20 fixed corner points in a flat xyz array and appends four
 * sampled Bezier arcs from getCurvePoints. It then wraps all the points in a QuickHull convex
 * hull, converts the hull to indexed form and merges vertices against a list of known flat faces.
 * innerOffset and bevelEnd move some of those points. Both fields also feed getName, and copy
 * transfers them; innerOffset also feeds getMinScale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class CurvedFrontPiece extends Piece {
    /**
     * Multiplied by 32 in createGeometry to pull the lower end of the side arcs back from the
     * front face; it also raises the minimum depth scale.
     */
    private byte innerOffset = 1;
    /**
     * When true, adds 8 to the height of the upper full-width points and to the z of the lower
     * side points, which shifts where the side arcs start and end.
     */
    private boolean bevelEnd = true;

    public CurvedFrontPiece(PieceHelper helper) {
        super(helper);
        colliderType = Piece.ColliderType.POLYHEDRON;
        scaleMode = Piece.ScaleMode.NON_UNIFORM;
    }

    public void setInnerOffset(byte value) {
        this.innerOffset = value;
    }

    public void setBevelEnd(boolean value) {
        this.bevelEnd = value;
    }

    /**
     * Returns a quadratic Bezier between the two points as a flat xyz float array. The control
     * point comes from getSmoothControlPoint with Vector3.right, and the curve is sampled with
     * helper.curveSegments so every arc shares the piece-wide smoothness setting.
     */
    private float[] getCurvePoints(float x1, float y1, float z1, float x2, float y2, float z2) {
        Vector3 controlPoint = QuadraticBezierCurve3.getSmoothControlPoint(x1, y1, z1, x2, y2, z2, Vector3.right);
        QuadraticBezierCurve3 endCurve = new QuadraticBezierCurve3(
                new Vector3(x1, y1, z1), controlPoint, new Vector3(x2, y2, z2));
        ArrayList<Vector3> curvePoints = endCurve.getPoints(helper.curveSegments);
        float[] points = new float[curvePoints.size() * 3];
        for (int i = 0; i < curvePoints.size(); i++)
            curvePoints.get(i).toArray(points, i * 3);
        return points;
    }

    @Override
    public Geometry createGeometry() {
        // The offset is in steps of 32; for example, innerOffset 1 gives 32.
        short sIO = (short) (innerOffset * 32);
        short sW2 = (short) (width / 2);
        short sH2 = (short) (height / 2);
        short sD2 = (short) (depth / 2);
        int bv = bevelEnd ? 8 : 0;
        // Twenty points, three floats each. The first four lie at the back bottom, the next four
        // at the upper back at full width, then four at the top inset 32 in x, then four at the
        // full-width front sides, then four at the inset front face. Example: width 128, height
        // 96, depth 128, innerOffset 1 and bevelEnd give (64, 24, -32) at indices 18..20 and (64,
        // -40, 40) at indices 36..38.
        float[] points = new float[60];
        float t1 = sW2; // right
        float t2 = -sH2; // bottom
        float t3 = -sD2; // back
        float t4 = -sW2; // left
        points[0] = t1;
        points[1] = t2;
        points[2] = t3;
        points[3] = t4;
        points[4] = t2;
        points[5] = t3;
        points[6] = t1;
        points[7] = t2 + 8;
        points[8] = t3;
        points[9] = t4;
        points[10] = t2 + 8;
        points[11] = t3;
        points[12] = t1;
        points[13] = sH2 - 32 + bv;
        points[14] = t3;
        points[15] = t4;
        points[16] = sH2 - 32 + bv;
        points[17] = t3;
        points[18] = t1;
        points[19] = sH2 - 32 + bv;
        points[20] = t3 + 32;
        points[21] = t4;
        points[22] = sH2 - 32 + bv;
        points[23] = t3 + 32;
        points[24] = sW2 - 32;
        points[25] = sH2;
        points[26] = t3;
        points[27] = -sW2 + 32;
        points[28] = sH2;
        points[29] = t3;
        points[30] = sW2 - 32;
        points[31] = sH2;
        points[32] = t3 + 32;
        points[33] = -sW2 + 32;
        points[34] = sH2;
        points[35] = t3 + 32;
        points[36] = t1;
        points[37] = -sH2 + 8;
        points[38] = sD2 - sIO + bv;
        points[39] = t4;
        points[40] = -sH2 + 8;
        points[41] = sD2 - sIO + bv;
        points[42] = t1;
        points[43] = t2;
        points[44] = sD2 - sIO + bv;
        points[45] = t4;
        points[46] = t2;
        points[47] = sD2 - sIO + bv;
        points[48] = sW2 - 32;
        points[49] = -sH2 + 8;
        points[50] = sD2;
        points[51] = -sW2 + 32;
        points[52] = -sH2 + 8;
        points[53] = sD2;
        points[54] = sW2 - 32;
        points[55] = t2;
        points[56] = sD2;
        points[57] = -sW2 + 32;
        points[58] = t2;
        points[59] = sD2;
        // Each arc reads its endpoints from indices below 60. Because addAll only appends, those
        // indices stay valid after every earlier arc is added. The two end arcs join the inset top
        // points at back+32 to the inset front points at z = sD2.
        float[] topEndArc = getCurvePoints(points[30], points[31], points[32], points[48], points[49], points[50]);
        points = ArrayUtils.addAll(points, topEndArc);
        float[] bottomEndArc = getCurvePoints(points[33], points[34], points[35], points[51], points[52], points[53]);
        points = ArrayUtils.addAll(points, bottomEndArc);
        // The start arcs join the full-width upper points at back+32 to the full-width side points
        // at z = sD2 - sIO + bv.
        float[] topStartArc = getCurvePoints(points[18], points[19], points[20], points[36], points[37], points[38]);
        points = ArrayUtils.addAll(points, topStartArc);
        float[] bottomStartArc = getCurvePoints(points[21], points[22], points[23], points[39], points[40], points[41]);
        points = ArrayUtils.addAll(points, bottomStartArc);
        // These are the flat faces the point layout creates: the step 8 above the bottom, the
        // plane 32 in front of the back, and the four x positions. They are passed to
        // mergeVertices together with the 35f tolerance.
        Plane[] coplanarPlanes = new Plane[]{
                new Plane(Vector3.up, new Vector3(0, t2 + 8, 0)), new Plane(Vector3.forward, new Vector3(0, 0, t3 + 32)),
                new Plane(Vector3.right, new Vector3(sW2 - 32, 0, 0)), new Plane(Vector3.right, new Vector3(-sW2 + 32, 0, 0)),
                new Plane(Vector3.right, new Vector3(t1, 0, 0)), new Plane(Vector3.right, new Vector3(t4, 0, 0))};
        QuickHull quickHull = new QuickHull();
        quickHull.compute(points);
        Geometry geometry = quickHull.getGeometry(false).toIndexed();
        return geometry.mergeVertices(35f, coplanarPlanes);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedFrontPiece pc = (CurvedFrontPiece) source;
        innerOffset = pc.innerOffset;
        bevelEnd = pc.bevelEnd;
        return this;
    }

    @Override
    public Vector3 getMinScale() {
        // The minimum depth grows with the inset so the front curve still fits; innerOffset 1
        // gives 3.
        return new Vector3(3, 2, innerOffset * 2 + 1);
    }

    @Override
    public String getName() {
        // The suffix holds innerOffset and 1 or 0 for bevelEnd, for example "-1-1".
        return super.getName() + "-" + innerOffset + "-" + (bevelEnd ? 1 : 0);
    }
}
