package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.List;

/**
 * Orientation and containment tests on 2D outlines (Y up: clockwise means negative area).
 */
public abstract class ShapeUtils {

    /**
     * Signed area by the shoelace formula; positive for counter-clockwise outlines.
     */
    private static float area(List<Vector2> contour) {
        float area = 0;
        for (int p = contour.size() - 1, q = 0; q < contour.size(); p = q++) {
            area += contour.get(p).x * contour.get(q).y - contour.get(q).x * contour.get(p).y;
        }
        return area * 0.5f;
    }

    public static boolean isClockwise(List<Vector2> points) {
        return area(points) < 0;
    }

    /**
     * Whether the turn (x1, y1) → (x2, y2) → (x3, y3) is clockwise.
     */
    public static boolean isClockwise(float x1, float y1, float x2, float y2, float x3, float y3) {
        return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1) < 0;
    }

    /**
     * Drops the last point while it repeats the first, so a closed outline is not closed twice.
     */
    public static void removeDuplicateEndPoints(List<Vector2> points) {
        while (points.size() > 2 && points.get(points.size() - 1).isAlmostEquals(points.get(0))) {
            points.remove(points.size() - 1);
        }
    }

    /**
     * Even-odd ray test.
     */
    public static boolean isPointInPolygon(Vector2 point, List<Vector2> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Vector2 a = polygon.get(i), b = polygon.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
