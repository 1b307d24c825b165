/*
 * Describes a straight 2D segment as a Curve. The constructors store both end points, and getPoint
 * interpolates linearly between them. getPointAt reuses getPoint, and scale and translate change
 * the stored ends in place.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * A straight 2D segment.
 */
public class LineCurve extends Curve {
    public final Vector2 v1;
    public final Vector2 v2;

    public LineCurve(float x1, float y1, float x2, float y2) {
        this(new Vector2(x1, y1), new Vector2(x2, y2));
    }

    public LineCurve(Vector2 v1, Vector2 v2) {
        this.v1 = v1.clone();
        this.v2 = v2.clone();
    }

    @Override
    public Vector2 getPoint(float t, Vector pointOut) {
        // A non-null pointOut is filled and returned and must be a Vector2, or the cast throws
        // ClassCastException; otherwise a new vector is made.
        Vector2 point = pointOut != null ? (Vector2) pointOut : new Vector2();
        // At t = 0 this is v1 and at t = 1 it is v2; for (0,0)-(4,2), t = 0.5 gives (2,1). A t
        // outside 0..1 extends the line past its ends.
        return point.set(v1.x + (v2.x - v1.x) * t, v1.y + (v2.y - v1.y) * t);
    }

    @Override
    public Vector2 getPointAt(float u, Vector pointOut) {
        // Arc length is linear in t on a line.
        return getPoint(u, pointOut);
    }

    @Override
    public void scale(float x, float y) {
        // Scales about the origin, not the segment's midpoint; the final fields keep their objects
        // but their coordinates change.
        v1.set(v1.x * x, v1.y * y);
        v2.set(v2.x * x, v2.y * y);
    }

    @Override
    public void translate(float x, float y) {
        v1.set(v1.x + x, v1.y + y);
        v2.set(v2.x + x, v2.y + y);
    }
}
