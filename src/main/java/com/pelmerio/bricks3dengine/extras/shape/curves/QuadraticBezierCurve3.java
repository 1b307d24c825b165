package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A 3D quadratic Bézier curve from v0 to v2 pulled towards the control point v1.
 */
public class QuadraticBezierCurve3 extends Curve {
    public final Vector3 v0;
    public final Vector3 v1;
    public final Vector3 v2;

    public QuadraticBezierCurve3(Vector3 v0, Vector3 v1, Vector3 v2) {
        this.v0 = v0.clone();
        this.v1 = v1.clone();
        this.v2 = v2.clone();
    }

    @Override
    public Vector3 getPoint(float t, Vector pointOut) {
        Vector3 point = pointOut != null ? (Vector3) pointOut : new Vector3();
        float k = 1 - t;
        float a = k * k, b = 2 * k * t, c = t * t;
        return point.set(a * v0.x + b * v1.x + c * v2.x, a * v0.y + b * v1.y + c * v2.y, a * v0.z + b * v1.z + c * v2.z);
    }

    /**
     * A corner of the box spanned by the two points, reached by moving from the first point along
     * one world axis: the one for which the turn start → corner → end goes counter-clockwise
     * around normal. The curve then bulges like a quarter ellipse in the plane facing normal.
     */
    public static Vector3 getSmoothControlPoint(float x1, float y1, float z1, float x2, float y2, float z2, Vector3 normal) {
        float[] d = {x2 - x1, y2 - y1, z2 - z1};
        Vector3 best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            // a = corner - start (along the axis only), b = end - corner (the rest).
            float[] a = new float[3], b = d.clone();
            a[axis] = d[axis];
            b[axis] = 0;
            float score = normal.x * (a[1] * b[2] - a[2] * b[1]) + normal.y * (a[2] * b[0] - a[0] * b[2])
                    + normal.z * (a[0] * b[1] - a[1] * b[0]);
            if (score > bestScore) {
                bestScore = score;
                best = new Vector3(x1 + a[0], y1 + a[1], z1 + a[2]);
            }
        }
        return best;
    }
}
