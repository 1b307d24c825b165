/*
 * Builds a rounded corner piece from three Bezier curves. The curves run from the top point down
 * the XY and YZ faces and along the floor arc, and curves between the first two fill the surface.
 * The convex hull of all these points becomes the shape, with an extra cut at the bevel height
 * when only one side is bevelled. The piece scales non-uniformly, uses a polyhedron collider and
 * can be mirrored, and its indentation changes only the scale step, the name and what copy
 * transfers.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class CurvedCornerPiece extends Piece {
    /**
     * Not used in building the geometry here: it only changes getScaleStep, getName and what copy
     * carries over.
     */
    private byte indentation = 0;

    public CurvedCornerPiece(PieceHelper helper) {
        super(helper);
        // Non-uniform scaling lets width, height and depth change independently, and the collider
        // uses the polyhedron form.
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        // A bevel exists only on a side longer than the height, and otherwise that face curve runs
        // down to y = 0.
        short bevel1 = width > height ? PieceHelper.getBevelSize(width, height) : 0;
        short bevel2 = depth > height ? PieceHelper.getBevelSize(depth, height) : 0;

        // XY curve
        QuadraticBezierCurve3 curve0 = new QuadraticBezierCurve3(
                new Vector3(0, height, 0),
                QuadraticBezierCurve3.getSmoothControlPoint(
                        0, height, 0,
                        width, bevel1, 0,
                        Vector3.back),
                new Vector3(width, bevel1, 0));
        // Runs down the front face from the top point to the far x edge.
        ArrayList<Vector3> points0 = curve0.getPoints(helper.curveSegments);

        // YZ curve
        QuadraticBezierCurve3 curve1 = new QuadraticBezierCurve3(
                new Vector3(0, height, 0),
                QuadraticBezierCurve3.getSmoothControlPoint(
                        0, height, 0,
                        0, bevel2, depth,
                        Vector3.right),
                new Vector3(0, bevel2, depth));
        // Runs down the side face from the same top point to the far z edge.
        ArrayList<Vector3> points1 = curve1.getPoints(helper.curveSegments);

        // XZ curve
        QuadraticBezierCurve3 curve2 = new QuadraticBezierCurve3(
                new Vector3(width, 0, 0),
                QuadraticBezierCurve3.getSmoothControlPoint(
                        width, 0, 0,
                        0, 0, depth,
                        Vector3.down),
                new Vector3(0, 0, depth));
        // Forms the floor arc from the x edge to the z edge.
        ArrayList<Vector3> points2 = curve2.getPoints(helper.curveSegments);

        // concat points
        ArrayList<Vector3> points = new ArrayList<>();
        ArrayUtils.addAll(points, new Vector3(), points0, points1, points2);

        // Both face curves start at the top point, so the first connecting curve is degenerate and
        // needs only 4 segments. The count rises to curveSegments toward the base, for example 8
        // at t = 0.5 when curveSegments is 12.
        for (int i = 0; i <= helper.curveSegments; i++) {
            float t = 1.0f - i / (float) helper.curveSegments;
            Vector3 point0 = points0.get(i);
            Vector3 point1 = points1.get(i);

            QuadraticBezierCurve3 curve = new QuadraticBezierCurve3(
                    new Vector3(point1.x, point1.y, point1.z),
                    QuadraticBezierCurve3.getSmoothControlPoint(
                            point1.x, point1.y, point1.z,
                            point0.x, point0.y, point0.z,
                            Vector3.up),
                    new Vector3(point0.x, point0.y, point0.z));
            ArrayList<Vector3> curvePoints = curve.getPoints((int) Mathf.lerp(
                    helper.curveSegments,
                    4.0f,
                    t));
            points.addAll(curvePoints);
        }

        // Taking the hull removes interior points and gives one convex surface.
        Geometry cornerPoints = new QuickHull().compute(points).getGeometry(false);

        // slice geometry
        short bevel3 = (short) Math.max(bevel1, bevel2);
        Geometry sliceableGeometry;
        Plane slicePlane = new Plane(Vector3.up, new Vector3(0, bevel3, 0));
        // When exactly one side is bevelled, the hull is cut at the bevel height and both halves
        // are merged, which puts edges along that height. With no bevel or two bevels the hull is
        // used unchanged.
        if (bevel1 > 0 && bevel2 == 0 || bevel1 == 0 && bevel2 > 0) {
            sliceableGeometry = GeometrySlicer.slice(cornerPoints, slicePlane)
                    .merge(GeometrySlicer.slice(cornerPoints, slicePlane.flip()));
        } else {
            sliceableGeometry = cornerPoints;
        }

        // The bevel plane is passed to mergeVertices only when a bevel exists, and otherwise null
        // is passed.
        Plane[] planes = bevel3 > 0 ? new Plane[]{new Plane(Vector3.up, new Vector3(0, bevel3, 0))} : null;
        return sliceableGeometry.toIndexed().mergeVertices(35, planes).center();
    }

    /**
     * The source must be a CurvedCornerPiece, or the cast throws ClassCastException.
     */
    @Override
    public Piece copy(Piece piece) {
        super.copy(piece);
        indentation = ((CurvedCornerPiece) piece).indentation;
        return this;
    }

    /**
     * Any positive indentation gives whole-unit steps, and zero or a negative value gives half
     * steps.
     */
    @Override
    public float getScaleStep() {
        if (this.indentation > 0) {
            return 1.0F;
        }
        return 0.5F;
    }

    /**
     * Adds the indentation to the base name, so an indentation of 2 adds "-2".
     */
    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
