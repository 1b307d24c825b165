package com.pelmerio.bricks3dengine.math;

/**
 * Spherical coordinates: radius, phi (polar angle from +Y) and theta (azimuth about Y from +Z).
 */
public class Spherical {

    private static final float EPS = 0.000001f;

    public float radius = 1;
    public float phi;
    public float theta;

    public Spherical setFromVector3(Vector3 v) {
        radius = v.length();
        if (radius == 0) {
            phi = 0;
            theta = 0;
        } else {
            theta = (float) Math.atan2(v.x, v.z);
            phi = (float) Math.acos(Mathf.clamp(v.y / radius, -1, 1));
        }
        return this;
    }

    /**
     * Keeps phi just inside (0, PI), so the poles, where theta is undefined, are never reached.
     */
    public Spherical makeSafe() {
        phi = Math.max(EPS, Math.min(Mathf.PI - EPS, phi));
        return this;
    }

}
