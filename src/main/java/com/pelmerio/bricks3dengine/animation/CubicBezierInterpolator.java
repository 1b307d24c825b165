package com.pelmerio.bricks3dengine.animation;

import android.animation.TimeInterpolator;

import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * The cubic Bézier curve from (0, 0) to (1, 1) with control points start and end, read as y for a
 * given x, like CSS cubic-bezier. start.x and end.x must lie in 0..1.
 */
public class CubicBezierInterpolator implements TimeInterpolator {
    public final Vector2 start = new Vector2();
    public final Vector2 end = new Vector2();

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        set(x1, y1, x2, y2);
    }

    public void set(float x1, float y1, float x2, float y2) {
        start.set(x1, y1);
        end.set(x2, y2);
    }

    @Override
    public float getInterpolation(float x) {
        if (x <= 0) return 0;
        if (x >= 1) return 1;
        // x(s) rises monotonically for control x in 0..1, so bisection finds s.
        float low = 0, high = 1, s = x;
        for (int i = 0; i < 32; i++) {
            s = (low + high) * 0.5f;
            if (bezier(s, start.x, end.x) < x) low = s;
            else high = s;
        }
        return bezier(s, start.y, end.y);
    }

    private static float bezier(float s, float p1, float p2) {
        float u = 1 - s;
        return 3 * u * u * s * p1 + 3 * u * s * s * p2 + s * s * s;
    }
}
