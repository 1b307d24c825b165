/*
 * Traces an elliptic arc. getPoint maps t from 0 to 1 onto an angle sweep worked out from
 * startAngle, endAngle and clockwise, scales that angle by the radii and turns the point by
 * rotation about the centre; scale and translate change the centre, radii and rotation in place.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * An elliptic arc around (x, y). The angle goes from startAngle to endAngle increasing, or
 * decreasing when clockwise is set; rotation turns the ellipse about its centre.
 */
public class EllipseCurve extends Curve {
    private static final float TWO_PI = (float) (Math.PI * 2);

    public float x;
    public float y;
    public float radiusX;
    public float radiusY;
    public final float startAngle;
    public final float endAngle;
    public final boolean clockwise;
    public float rotation;

    public EllipseCurve(float x, float y, float radiusX, float radiusY) {
        this(x, y, radiusX, radiusY, 0, TWO_PI, false, 0);
    }

    public EllipseCurve(float x, float y, float radiusX, float radiusY, float startAngle, float endAngle, boolean clockwise, float rotation) {
        this.x = x;
        this.y = y;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.clockwise = clockwise;
        this.rotation = rotation;
    }

    @Override
    public Vector2 getPoint(float t, Vector pointOut) {
        Vector2 point = pointOut != null ? (Vector2) pointOut : new Vector2();
        float delta = endAngle - startAngle;
        // Equality is judged before the sweep is wrapped, so equal angles give an empty arc while
        // angles a whole number of turns apart give a full turn.
        boolean samePoints = Math.abs(delta) < 1e-6f;
        // Brings the sweep into [0, 2π], where 0 stays 0 only if start and end were equal.
        while (delta < 0) delta += TWO_PI;
        while (delta > TWO_PI) delta -= TWO_PI;
        // For example 0 to −2π wraps to 0 here and becomes a full turn because the angles differ.
        if (delta < 1e-6f) delta = samePoints ? 0 : TWO_PI;
        // With clockwise set, the sweep runs the other way: 0 to π/2 gives π/2 − 2π = −3π/2, three
        // quarters of a turn clockwise, and a full turn becomes −2π.
        if (clockwise && !samePoints) delta = delta == TWO_PI ? -TWO_PI : delta - TWO_PI;

        double angle = startAngle + t * delta;
        float px = (float) (radiusX * Math.cos(angle)), py = (float) (radiusY * Math.sin(angle));
        if (rotation != 0) {
            float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
            float rx = px * cos - py * sin;
            py = px * sin + py * cos;
            px = rx;
        }
        return point.set(x + px, y + py);
    }

    @Override
    public void scale(float x, float y) {
        // Scaling is about the origin, so the centre moves as well as the radii, and a negative
        // factor leaves a negative radius.
        this.x *= x;
        this.y *= y;
        radiusX *= x;
        radiusY *= y;
        // When only one axis is mirrored, negating rotation makes each traced point land where
        // scaling the unscaled point would put it.
        if (x * y < 0) rotation = -rotation;
    }

    @Override
    public void translate(float x, float y) {
        this.x += x;
        this.y += y;
    }
}
