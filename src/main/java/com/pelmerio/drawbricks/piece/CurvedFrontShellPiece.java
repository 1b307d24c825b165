/*
 * Builds a convex shell piece whose top edge curves from the centre to the right side. It samples
 * that top curve, then copies it down to near the bottom and shifts the copy forward. Each top and
 * bottom pair is joined by an outward-bulging Bezier, and base and back corner points are added.
 * All of these points are mirrored across x = 0. QuickHull wraps the full set, and vertices are
 * merged against the outer flat faces. Scale is limited to between 2 and 8 on every axis.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class CurvedFrontShellPiece extends Piece {

    public CurvedFrontShellPiece(PieceHelper helper) {
        super(helper);
        colliderType = Piece.ColliderType.POLYHEDRON;
        scaleMode = Piece.ScaleMode.NON_UNIFORM;
        minScale = new Vector3(2, 2, 2);
        maxScale = new Vector3(8, 8, 8);
    }

    @Override
    public Geometry createGeometry() {
        short sW2 = (short) (width / 2);
        short sH2 = (short) (height / 2);
        short sD2 = (short) (depth / 2);
        // The curve starts at the top centre, 32 in front of the back, and ends at the right edge,
        // 6 in front of the back.
        Vector3 startPoint = new Vector3(0, sH2, -sD2 + 32);
        Vector3 endPoint = new Vector3(sW2, sH2, -sD2 + 6);
        Vector3 controlPoint = QuadraticBezierCurve3.getSmoothControlPoint(0, sH2, -sD2 + 32, endPoint.x, endPoint.y, endPoint.z,
                Vector3.up);
        QuadraticBezierCurve3 endCurve = new QuadraticBezierCurve3(startPoint, controlPoint, endPoint);
        ArrayList<Vector3> curvePoints = endCurve.getPoints(helper.curveSegments / 2);
        // maxZ is the z extent of the sampled curve plus 6. If the samples span z from -sD2+6 to
        // -sD2+32, maxZ is 32. The shifted start point then lands at z = -sD2+32+depth-32 = sD2,
        // on the front face.
        float maxZ = new Box3().setFromPoints(curvePoints).getSize().z + 6;
        ArrayList<Vector3> points1 = new ArrayList<>();
        ArrayList<Vector3> points2 = new ArrayList<>();
        for (int i = 0; i < curvePoints.size(); i++) {
            Vector3 cp = curvePoints.get(i);
            Vector3 item = cp.clone();
            item.y = -sH2 + 10;
            item.z += depth - maxZ;
            points1.add(item);
        }
        for (int i = 0; i < curvePoints.size(); i++) {
            Line3 line3 = new Line3(curvePoints.get(i), points1.get(i));
            // controlPoint is reused as scratch space here. getCenter overwrites it each pass,
            // which is harmless because the top curve was already sampled.
            line3.getCenter(controlPoint);
            // Crossing the segment direction with the x axis gives a perpendicular in the y-z
            // plane. Moving the midpoint 12 along it makes each vertical curve bulge.
            Vector3 dir = line3.getDirection().cross(Vector3.right);
            controlPoint.multiplyAdd(12, dir);
            QuadraticBezierCurve3 curve = new QuadraticBezierCurve3(line3.start, controlPoint, line3.end);
            ArrayList<Vector3> tempPoints = curve.getPoints(helper.curveSegments / 2);
            points2.addAll(tempPoints);
        }
        // Copies at the true bottom, under the lowered points at -sH2+10, give the hull a flat
        // base rim.
        for (Vector3 point : points1) {
            Vector3 item = point.clone();
            item.y = -sH2;
            points2.add(item);
        }
        // These are the four back corners of the right half; the mirror supplies the left half.
        points2.add(new Vector3(0, sH2, -sD2));
        points2.add(new Vector3(sW2, sH2, -sD2));
        points2.add(new Vector3(sW2, -sH2, -sD2));
        points2.add(new Vector3(0, -sH2, -sD2));
        // Scaling x by -1 reflects the right half into the left. Points on x = 0 become
        // duplicates, which the hull tolerates.
        float[] matrix = Matrix4.makeScale(Matrix4.getInstance(), -1, 1, 1);
        ArrayList<Vector3> mirrorPoints = new ArrayList<>();
        for (Vector3 point : points2)
            mirrorPoints.add(point.clone().applyMatrix4(matrix));
        points2.addAll(mirrorPoints);
        // Each plane sits 0.00001 inside its face.
        Plane topEndPlane = new Plane(Vector3.up, new Vector3(0, sH2 - 0.00001f, 0));
        Plane bottomEndPlane = new Plane(Vector3.up, new Vector3(0, -sH2 + 10, 0));
        Plane rightEndPlane = new Plane(Vector3.right, new Vector3(sW2 - 0.00001f, 0, 0));
        Plane leftEndPlane = new Plane(Vector3.right, new Vector3(-sW2 + 0.00001f, 0, 0));
        Plane[] coplanarPlanes = new Plane[]{topEndPlane, bottomEndPlane, rightEndPlane, leftEndPlane};
        QuickHull quickHull = new QuickHull();
        quickHull.compute(points2);
        Geometry geometry = quickHull.getGeometry().toIndexed();
        return geometry.mergeVertices(35f, coplanarPlanes);
    }
}
