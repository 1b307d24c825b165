/*
 * Evaluates and moves a cubic Bézier segment. getPoint blends the four stored points, and scale
 * and translate change those points in place, so later getPoint calls see the moved curve.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * A 2D cubic Bézier curve from v0 to v3 with the control points v1 and v2.
 */
public class CubicBezierCurve extends Curve {
    public final Vector2 v0;
    public final Vector2 v1;
    public final Vector2 v2;
    public final Vector2 v3;

    public CubicBezierCurve(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        v0 = new Vector2(x0, y0);
        v1 = new Vector2(x1, y1);
        v2 = new Vector2(x2, y2);
        v3 = new Vector2(x3, y3);
    }

    @Override
    public Vector2 getPoint(float t, Vector pointOut) {
        Vector2 point = pointOut != null ? (Vector2) pointOut : new Vector2();
        float k = 1 - t;
        // These are the Bernstein weights and they sum to 1, so t = 0 gives v0 and t = 1 gives v3;
        // at t = 0.5 they are 1/8, 3/8, 3/8 and 1/8.
        float a = k * k * k, b = 3 * k * k * t, c = 3 * k * t * t, d = t * t * t;
        return point.set(a * v0.x + b * v1.x + c * v2.x + d * v3.x, a * v0.y + b * v1.y + c * v2.y + d * v3.y);
    }

    @Override
    public void scale(float x, float y) {
        for (Vector2 v : new Vector2[]{v0, v1, v2, v3}) v.set(v.x * x, v.y * y);
    }

    @Override
    public void translate(float x, float y) {
        for (Vector2 v : new Vector2[]{v0, v1, v2, v3}) v.set(v.x + x, v.y + y);
    }
}
