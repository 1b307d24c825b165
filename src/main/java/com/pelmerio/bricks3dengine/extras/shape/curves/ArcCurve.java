package com.pelmerio.bricks3dengine.extras.shape.curves;

/**
 * A circular arc: an ellipse with equal radii. clockwise as in {@link EllipseCurve}.
 */
public class ArcCurve extends EllipseCurve {
    public ArcCurve(float x, float y, float radius, float startAngle, float endAngle, boolean clockwise) {
        super(x, y, radius, radius, startAngle, endAngle, clockwise, 0);
    }
}
