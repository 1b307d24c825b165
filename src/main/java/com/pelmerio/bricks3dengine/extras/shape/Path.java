/*
 * Builds a 2D outline as an ordered chain of curve segments that starts at a pen position,
 * currentPoint. Each builder method appends segments that begin at the pen and then moves the pen
 * to where they end. Evaluation turns a path-wide fraction t into a distance along the summed
 * segment lengths, finds the segment that covers that distance, and hands a local fraction to that
 * segment's arc-length methods. getPoints flattens the segments into one polyline, and scale,
 * translate and clear keep the pen and the length cache in step with the segments.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.extras.shape.curves.ArcCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.CubicBezierCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class Path extends Curve {

    /**
     * Segments in drawing order; the protected constructor and getCurves share this list by
     * reference, so outside edits change the path directly.
     */
    protected final ArrayList<Curve> curves;
    public final Vector2 currentPoint = new Vector2();
    protected ArrayList<Vector2> cachedPoints;
    /**
     * Running totals of segment lengths: entry i is the length of segments 0..i, so the last entry
     * is the whole path length.
     */
    private float[] curveLengths;
    /**
     * Scratch vector reused by arcTo, arc and ellipse; each call overwrites it.
     */
    private final Vector2 tmpPoint = new Vector2();

    public Path() {
        this.curves = new ArrayList<>();
    }

    protected Path(ArrayList<Curve> curves) {
        this.curves = curves;
    }

    /**
     * Needs at least one point, since get(0) fails on an empty list; it appends to the existing
     * curves rather than replacing them.
     */
    public void setPoints(List<Vector2> points) {
        moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            lineTo(points.get(i).x, points.get(i).y);
        }
    }

    /**
     * Adds no segment, so if the pen jumps, the gap is left open.
     */
    public Path moveTo(float x, float y) {
        currentPoint.set(x, y);
        return this;
    }

    public Path lineTo(float x, float y) {
        curves.add(new LineCurve(currentPoint.x, currentPoint.y, x, y));
        currentPoint.set(x, y);
        return this;
    }

    /**
     * Fits a circle of radius r that touches the line from the pen to (x1,y1) and the line from
     * (x1,y1) to (x2,y2). dx0/dy0 and dx1/dy1 are unit directions out of the corner, and a2 is the
     * angle between them. x3 is how far the touch points lie from the corner; for a right angle
     * tan(π/4)=1, so x3 = r.
     */
    public Path arcTo(float x1, float y1, float x2, float y2, float r) {
        float x0 = currentPoint.x;
        float y0 = currentPoint.y;

        tmpPoint.set(x0 - x1, y0 - y1).normalize();

        float dx0 = tmpPoint.x;
        float dy0 = tmpPoint.y;

        tmpPoint.set(x2 - x1, y2 - y1).normalize();

        float dx1 = tmpPoint.x;
        float dy1 = tmpPoint.y;

        float cos = dx0 * dx1 + dy0 * dy1;
        float sin = Vector2.cross(dx0, dy0, dx1, dy1);

        float a2 = (float) Math.acos(cos);
        float x3 = (float) (r / Math.tan(a2 * 0.5f));
        float cx, cy, sa, ea;
        boolean ccw;

        // The sign of the 2D cross product tells which side of the corner the circle lies on. The
        // centre is x3 along the first leg and r along its perpendicular, and the sweep direction
        // flips with the side.
        if (sin > 0) {
            ccw = false;
            sa = (float) Math.atan2(dx0, -dy0);
            ea = (float) Math.atan2(-dx1, dy1);
            cx = x1 + dx0 * x3 + dy0 * r;
            cy = y1 + dy0 * x3 + -dx0 * r;
        } else {
            ccw = true;
            sa = (float) Math.atan2(-dx0, dy0);
            ea = (float) Math.atan2(dx1, -dy1);
            cx = x1 + dx0 * x3 + -dy0 * r;
            cy = y1 + dy0 * x3 + dx0 * r;
        }

        return arc(cx, cy, r, sa, ea, ccw);
    }

    public Path bezierCurveTo(float c1x, float c1y, float c2x, float c2y, float ex, float ey) {
        curves.add(new CubicBezierCurve(currentPoint.x, currentPoint.y, c1x, c1y, c2x, c2y, ex, ey));
        currentPoint.set(ex, ey);
        return this;
    }

    public Path quadraticCurveTo(float cpx, float cpy, float ex, float ey) {
        curves.add(new QuadraticBezierCurve(currentPoint.x, currentPoint.y, cpx, cpy, ex, ey));
        currentPoint.set(ex, ey);
        return this;
    }

    /**
     * On an empty path the arc starts the path and the pen is ignored; otherwise a straight line
     * bridges the pen to the arc start when they differ. Writing getPoint(1) into currentPoint
     * moves the pen to the arc end.
     */
    public Path arc(float cx, float cy, float r, float sa, float ea, boolean ccw) {
        ArcCurve curve = new ArcCurve(cx, cy, r, sa, ea, ccw);

        if (!curves.isEmpty()) {
            Vector2 firstPoint = curve.getPoint(0, tmpPoint);
            if (!firstPoint.isAlmostEquals(currentPoint)) {
                lineTo(firstPoint.x, firstPoint.y);
            }
        }

        curves.add(curve);
        curve.getPoint(1, currentPoint);

        return this;
    }

    /**
     * Follows the same bridging and pen update as arc.
     */
    public Path ellipse(float x, float y, float radiusX, float radiusY) {
        EllipseCurve curve = new EllipseCurve(x, y, radiusX, radiusY);

        if (!curves.isEmpty()) {
            Vector2 firstPoint = curve.getPoint(0, tmpPoint);
            if (!firstPoint.isAlmostEquals(currentPoint)) {
                lineTo(firstPoint.x, firstPoint.y);
            }
        }

        curves.add(curve);
        curve.getPoint(1, currentPoint);
        return this;
    }

    /**
     * Rounds the corner at (x2,y2) between the legs toward (x1,y1) and (x3,y3). cut is the
     * distance from the corner to each touch point, r/|tan(half angle)|; at a right angle cut = r.
     * If cut exceeds the shorter leg it is clamped, and r shrinks to match.
     */
    public Path roundCorner(float x1, float y1, float x2, float y2, float x3, float y3, float r) {
        float ba = x2 - x1;
        float bb = y2 - y1;
        float bc = x2 - x3;
        float bd = y2 - y3;

        float abs = (float) Math.abs(Math.tan((float) ((Math.atan2(bb, ba) - Math.atan2(bd, bc)) * .5f)));
        float cut = r / abs;
        float len = (float) Math.sqrt(ba * ba + bb * bb);
        float len2 = (float) Math.sqrt(bc * bc + bd * bd);
        float min = Math.min(len, len2);

        if (cut > min) {
            cut = min;
            r = min * abs;
        }

        float p1cx = x2 - ba * cut / len;
        float p1cy = y2 - bb * cut / len;
        float p2cx = x2 - bc * cut / len2;
        float p2cy = y2 - bd * cut / len2;

        // Sum of the two vectors from the touch points to the corner, which points along the
        // bisector. The centre lies sqrt(cut²+r²) back from the corner on that line.
        float middlex = x2 * 2 - p1cx - p2cx;
        float middley = y2 * 2 - p1cy - p2cy;

        float l1 = (float) Math.sqrt(middlex * middlex + middley * middley);
        float l2 = (float) Math.sqrt(cut * cut + r * r);

        float cx = x2 - middlex * l2 / l1;
        float cy = y2 - middley * l2 / l1;
        float sa = (float) Math.atan2(p1cy - cy, p1cx - cx);
        float ea = (float) Math.atan2(p2cy - cy, p2cx - cx);
        // Wraps the sweep into [-π, π], so its sign picks the shorter turning direction.
        float da = (float) Math.IEEEremainder(ea - sa, 2 * Math.PI);

        moveTo(x1, y1);
        arc(cx, cy, r, sa, ea, da < 0);
        moveTo(p2cx, p2cy);
        return this;
    }

    /**
     * Four LineCurves that close back on (x1,y1).
     */
    public Path rect(float x1, float y1, float x2, float y2) {
        moveTo(x1, y1);
        lineTo(x2, y1);
        lineTo(x2, y2);
        lineTo(x1, y2);
        lineTo(x1, y1);
        return this;
    }

    /**
     * Outlines a rectangle of the given width centred on the segment. (sin, -cos)·halfWidth is a
     * perpendicular offset; for a horizontal segment, angle 0 gives the corners at y ∓ halfWidth.
     */
    public Path stroke(float x1, float y1, float x2, float y2, float width) {
        double angle = (float) Math.atan2(y2 - y1, x2 - x1);
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float halfWidth = width * 0.5f;

        float dx = sin * halfWidth;
        float dy = cos * halfWidth;
        float ox = -sin * halfWidth;
        float oy = -cos * halfWidth;

        float x3 = x1 + dx;
        float y3 = y1 - dy;
        float x4 = x2 + dx;
        float y4 = y2 - dy;
        float x5 = x2 + ox;
        float y5 = y2 - oy;
        float x6 = x1 + ox;
        float y6 = y1 - oy;

        moveTo(x3, y3);
        lineTo(x4, y4);
        lineTo(x5, y5);
        lineTo(x6, y6);
        lineTo(x3, y3);

        return this;
    }

    /**
     * Alternates outer and inner vertices every π/points radians, 2·points steps covering a full
     * turn. The start angle 1.5π puts the first outer vertex at (cx, cy - outerRadius). For 5
     * points, each step is 36°.
     */
    public Path star(float cx, float cy, int points, float outerRadius, float innerRadius) {
        final float rotate = (float) Math.PI / points;
        float angle = (float) Math.PI * 1.5f;

        moveTo(cx, cy - outerRadius);

        for (int i = 0; i < points; i++) {

            float x, y, angleRad;

            angleRad = angle;
            x = (float) (cx + Math.cos(angleRad) * outerRadius);
            y = (float) (cy + Math.sin(angleRad) * outerRadius);
            lineTo(x, y);

            angle += rotate;

            angleRad = angle;
            x = (float) (cx + Math.cos(angleRad) * innerRadius);
            y = (float) (cy + Math.sin(angleRad) * innerRadius);
            lineTo(x, y);

            angle += rotate;
        }

        lineTo(cx, cy - outerRadius);
        return this;
    }

    /**
     * Each corner is a quadratic curve whose control point is the rectangle corner itself; r is
     * not limited to half the side.
     */
    public Path roundRect(float x1, float y1, float x2, float y2, float r) {
        moveTo(x1 + r, y1);
        lineTo(x2 - r, y1);
        quadraticCurveTo(x2, y1, x2, y1 + r);
        lineTo(x2, y2 - r);
        quadraticCurveTo(x2, y2, x2 - r, y2);
        lineTo(x1 + r, y2);
        quadraticCurveTo(x1, y2, x1, y2 - r);
        lineTo(x1, y1 + r);
        quadraticCurveTo(x1, y1, x1 + r, y1);
        return this;
    }

    /**
     * radii[0] is the (x1,y1) corner, [1] (x2,y1), [2] (x2,y2) and [3] (x1,y2); the array needs at
     * least four entries.
     */
    public Path roundRect(float x1, float y1, float x2, float y2, float[] radii) {
        moveTo(x1 + radii[0], y1);
        lineTo(x2 - radii[1], y1);
        quadraticCurveTo(x2, y1, x2, y1 + radii[1]);
        lineTo(x2, y2 - radii[2]);
        quadraticCurveTo(x2, y2, x2 - radii[2], y2);
        lineTo(x1 + radii[3], y2);
        quadraticCurveTo(x1, y2, x1, y2 - radii[3]);
        lineTo(x1, y1 + radii[0]);
        quadraticCurveTo(x1, y1, x1 + radii[0], y1);
        return this;
    }

    /**
     * Converts t to a distance d and picks the first segment whose running total reaches d. For
     * segment lengths 3 and 5 with t = 0.5, d = 4, the second segment is chosen, diff = 4 and u =
     * 1 - 4/5 = 0.2. It returns null when no total reaches d, as on an empty path.
     */
    @Override
    public Vector2 getPoint(float t, Vector pointOut) {
        float d = t * getLength();
        float[] curveLengths = getCurveLengths();

        for (int i = 0; i < curveLengths.length; i++) {
            if (curveLengths[i] >= d) {
                float diff = curveLengths[i] - d;
                Curve curve = curves.get(i);
                float segmentLength = curve.getLength();
                float u = segmentLength != 0 ? 1 - diff / segmentLength : 0;
                return (Vector2) curve.getPointAt(u, pointOut);
            }
        }

        return null;
    }

    @Override
    public Vector2 getPoint(float t) {
        return getPoint(t, null);
    }

    /**
     * Finds the segment the same way as getPoint, then asks that segment for its tangent.
     */
    @Override
    public Vector getTangent(float t, Vector pointOut) {
        float d = t * getLength();
        float[] curveLengths = getCurveLengths();

        for (int i = 0; i < curveLengths.length; i++) {
            if (curveLengths[i] >= d) {
                float diff = curveLengths[i] - d;
                Curve curve = curves.get(i);
                float segmentLength = curve.getLength();
                float u = segmentLength != 0 ? 1 - diff / segmentLength : 0;
                return curve.getTangentAt(u, pointOut);
            }
        }

        return null;
    }

    @Override
    public Vector getTangent(float t) {
        return getTangent(t, null);
    }

    /**
     * Sums the segments' own lengths rather than sampling the whole path like Curve.getLengths.
     */
    @Override
    public float getLength() {
        float[] lengths = getCurveLengths();
        return lengths.length == 0 ? 0 : lengths[lengths.length - 1];
    }

    /**
     * Cumulative per-curve lengths, recomputed when the number of curves changes or after scale or
     * clear.
     */
    private float[] getCurveLengths() {
        // The cache is rebuilt only when the curve count changes or after scale and clear null it.
        // Changes that keep the count reuse the old totals.
        if (curveLengths == null || curveLengths.length != curves.size()) {
            curveLengths = new float[curves.size()];
            float s = 0;

            for (int i = 0; i < curveLengths.length; i++) {
                s += curves.get(i).getLength();
                curveLengths[i] = s;
            }
        }

        return curveLengths;
    }

    /**
     * Samples a LineCurve with one division, giving just its two ends. A point almost equal to the
     * previous one is skipped, so shared joints appear once.
     */
    @Override
    public ArrayList getPoints(int divisions) {
        if (curves == null) return null;

        ArrayList points = new ArrayList();
        Vector last = null;

        for (Curve curve : curves) {
            ArrayList pts = curve.getPoints(curve instanceof LineCurve ? 1 : divisions);
            for (Object obj : pts) {
                Vector point = (Vector) obj;
                if (last != null && last.isAlmostEquals(point)) {
                    continue;
                }

                points.add(point);
                last = point;
            }
        }

        return points;
    }

    @Override
    public ArrayList getPoints() {
        return getPoints(6);
    }

    /**
     * Adds a closing line from the last segment's end to the first segment's start; the pen does
     * not move.
     */
    public void closePath() {
        if (isEmpty()) return;

        Vector2 firstPoint = (Vector2) curves.get(0).getPoint(0);
        Vector2 lastPoint = (Vector2) curves.get(curves.size() - 1).getPoint(1);

        if (!firstPoint.isAlmostEquals(lastPoint)) {
            curves.add(new LineCurve(lastPoint, firstPoint));
        }
    }

    public ArrayList<Curve> getCurves() {
        return curves;
    }

    /**
     * Also drops the length cache and returns the pen to the origin.
     */
    public void clear() {
        if (curves != null) {
            curves.clear();
        }
        curveLengths = null;

        currentPoint.setZero();
    }

    /**
     * Curve.scale is empty, so a segment that does not override it keeps its shape. Each segment
     * is flagged to measure its arc lengths again, and the path totals are dropped.
     */
    @Override
    public void scale(float x, float y) {
        if (curves != null) {
            for (Curve curve : curves) {
                curve.scale(x, y);
                curve.updateArcLengths();
            }
        }
        curveLengths = null;

        currentPoint.x *= x;
        currentPoint.y *= y;
    }

    /**
     * Moving segments does not change their lengths, so the caches are kept.
     */
    @Override
    public void translate(float x, float y) {
        if (curves != null) {
            for (Curve curve : curves) {
                curve.translate(x, y);
            }
        }

        currentPoint.x += x;
        currentPoint.y += y;
    }

    public boolean isEmpty() {
        return curves == null || curves.isEmpty();
    }
}
