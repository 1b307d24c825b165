package com.pelmerio.bricks3dengine.math;

/**
 * A 2-D segment from start to end.
 */
public class Line2 {

    public final Vector2 start = new Vector2();
    public final Vector2 end = new Vector2();

}
