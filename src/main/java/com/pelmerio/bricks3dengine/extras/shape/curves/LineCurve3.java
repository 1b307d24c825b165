/*
 * Describes a straight 3D segment as a Curve. getPoint interpolates linearly from v1 to v2, and
 * getPointAt returns the same point.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A straight 3D segment.
 */
public class LineCurve3 extends Curve {
    public final Vector3 v1;
    public final Vector3 v2;

    public LineCurve3(Vector3 v1, Vector3 v2) {
        this.v1 = v1.clone();
        this.v2 = v2.clone();
    }

    @Override
    public Vector3 getPoint(float t, Vector pointOut) {
        // A given pointOut must be a Vector3 or the cast fails; without one, a new vector is
        // returned.
        Vector3 point = pointOut != null ? (Vector3) pointOut : new Vector3();
        return point.set(v1.x + (v2.x - v1.x) * t, v1.y + (v2.y - v1.y) * t, v1.z + (v2.z - v1.z) * t);
    }

    @Override
    public Vector3 getPointAt(float u, Vector pointOut) {
        // On a line, arc length grows linearly with t, so u maps straight to t.
        return getPoint(u, pointOut);
    }
}
