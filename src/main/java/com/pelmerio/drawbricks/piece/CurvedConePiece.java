/*
 * Builds a rounded cone from curves. A side curve and a bottom curve run from the base toward the
 * tip at z = depth, and curves between them fill one quarter. That quarter is centred, mirrored
 * into the other three quadrants and wrapped in a convex hull, which is then indexed, welded and
 * centred again.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class CurvedConePiece extends Piece {
    public CurvedConePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        // The tip corners are inset by an eighth of the smaller half size, so halfWidth 8 and
        // halfHeight 4 give 0.5.
        float bevelSize = Math.min(halfWidth, halfHeight) * 0.125f;

        // side curve
        Vector3 sideCurveControlPoint = QuadraticBezierCurve3.getSmoothControlPoint(
                0, halfHeight, 0,
                0, bevelSize, depth,
                Vector3.right);
        // Runs in the YZ plane from half height at the base down to the bevel height at the tip.
        QuadraticBezierCurve3 sideCurve = new QuadraticBezierCurve3(
                new Vector3(0, halfHeight, 0), sideCurveControlPoint, new Vector3(0, bevelSize, depth));
        ArrayList<Vector3> sidePoints = sideCurve.getPoints(helper.curveSegments);

        // bottom curve
        Vector3 bottomCurveControlPoint = QuadraticBezierCurve3.getSmoothControlPoint(
                halfWidth, 0, 0,
                bevelSize, 0, depth,
                Vector3.down);
        // The matching curve in the XZ plane, running from half width down to the bevel width.
        QuadraticBezierCurve3 bottomCurve = new QuadraticBezierCurve3(
                new Vector3(halfWidth, 0, 0), bottomCurveControlPoint, new Vector3(bevelSize, 0, depth));
        ArrayList<Vector3> bottomPoints = bottomCurve.getPoints(helper.curveSegments);

        ArrayList<Vector3> points = new ArrayList<>();
        // The origin and the axis point at depth close the quarter along its inner edges.
        ArrayUtils.addAll(points, new Vector3(), new Vector3(0, 0, depth),
                sidePoints, bottomPoints);

        // interpolation between side and bottom curves
        for (int i = 0; i <= helper.curveSegments; i++) {
            // The loop runs through curveSegments inclusive, so both curve lists must hold at
            // least curveSegments + 1 points.
            float progress = i / (float) helper.curveSegments;
            Vector3 sidePoint = sidePoints.get(i);
            Vector3 bottomPoint = bottomPoints.get(i);
            // The inner ends start at a quarter of the half size and shrink to 0 at the tip, while
            // the segment count falls from curveSegments to 4 (12 segments give 8 at progress
            // 0.5).
            float x = Mathf.lerp(halfWidth * 0.25f, 0, progress);
            float y = Mathf.lerp(halfHeight * 0.25f, 0, progress);
            ArrayList<Vector3> segmentPoints = new QuadraticBezierCurve3(
                    new Vector3(x, sidePoint.y, sidePoint.z),
                    QuadraticBezierCurve3.getSmoothControlPoint(
                            x, sidePoint.y, sidePoint.z,
                            bottomPoint.x, y, bottomPoint.z,
                            Vector3.back),
                    new Vector3(bottomPoint.x, y, bottomPoint.z))
                    .getPoints((int) Mathf.lerp(helper.curveSegments, 4.0f, progress));
            points.addAll(segmentPoints);
        }

        Geometry pointsGeometry = new Geometry();
        pointsGeometry.vertices.fromList(points);
        // Centring first lets each mirrored copy be aligned against the original's extents.
        pointsGeometry.center();

        Geometry finalGeometry = new Geometry();
        finalGeometry.merge(pointsGeometry);
        // Each mirrored copy is pushed to the negative side on the mirrored axes, so the four
        // copies tile the full cross-section without overlapping.
        finalGeometry.merge(pointsGeometry.clone().mirrorX().alignTo(pointsGeometry, Geometry.AlignMode.NEGATIVE, null, null));
        finalGeometry.merge(pointsGeometry.clone().mirrorY().alignTo(pointsGeometry, null, Geometry.AlignMode.NEGATIVE, null));
        finalGeometry.merge(pointsGeometry.clone().mirrorX().mirrorY().alignTo(pointsGeometry, Geometry.AlignMode.NEGATIVE, Geometry.AlignMode.NEGATIVE, null));

        // Only the hull of the four quarters is kept, so any interior points drop out.
        return new QuickHull()
                .compute(finalGeometry.vertices.array())
                .getGeometry(false)
                .toIndexed()
                .mergeVertices(35)
                .center();
    }
}
