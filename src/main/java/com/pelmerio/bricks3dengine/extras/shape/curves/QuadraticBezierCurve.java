package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * A 2D quadratic Bézier curve from v0 to v2 pulled towards the control point v1.
 */
public class QuadraticBezierCurve extends Curve {
    public final Vector2 v0;
    public final Vector2 v1;
    public final Vector2 v2;

    public QuadraticBezierCurve(float x0, float y0, float x1, float y1, float x2, float y2) {
        v0 = new Vector2(x0, y0);
        v1 = new Vector2(x1, y1);
        v2 = new Vector2(x2, y2);
    }

    @Override
    public Vector2 getPoint(float t, Vector pointOut) {
        Vector2 point = pointOut != null ? (Vector2) pointOut : new Vector2();
        float k = 1 - t;
        return point.set(k * k * v0.x + 2 * k * t * v1.x + t * t * v2.x, k * k * v0.y + 2 * k * t * v1.y + t * t * v2.y);
    }

    /**
     * The corner (x2, y1): the curve leaves the start along X and reaches the end along Y, like a
     * quarter ellipse.
     */
    public static Vector2 getSmoothControlPoint(float x1, float y1, float x2, float y2) {
        return new Vector2(x2, y1);
    }

    @Override
    public void scale(float x, float y) {
        for (Vector2 v : new Vector2[]{v0, v1, v2}) v.set(v.x * x, v.y * y);
    }

    @Override
    public void translate(float x, float y) {
        for (Vector2 v : new Vector2[]{v0, v1, v2}) v.set(v.x + x, v.y + y);
    }
}
