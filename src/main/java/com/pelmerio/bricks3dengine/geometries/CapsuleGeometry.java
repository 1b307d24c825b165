package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * A capsule along the Y axis: a cylinder of the given length between two half spheres, so the
 * total height is length + 2 * radius.
 */
public class CapsuleGeometry extends LatheGeometry {
    public CapsuleGeometry(float radius, float length, int segments) {
        super(profile(radius, length, Math.max(2, segments / 2)), segments * 2);
    }

    private static ArrayList<Vector2> profile(float radius, float length, int capSegments) {
        ArrayList<Vector2> points = new ArrayList<>();
        // Bottom quarter circle from the south pole out to the equator, then the top one up to
        // the north pole.
        for (int cap = 0; cap < 2; cap++) {
            float center = cap == 0 ? -length / 2 : length / 2;
            for (int i = 0; i <= capSegments; i++) {
                double angle = Math.PI / 2 * (cap - 1 + i / (double) capSegments);
                points.add(new Vector2((float) (radius * Math.cos(angle)), center + (float) (radius * Math.sin(angle))));
            }
        }
        // cos(±π/2) is not exactly zero in floating point; the poles must sit on the axis.
        points.get(0).x = 0;
        points.get(points.size() - 1).x = 0;
        return points;
    }
}
