package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A shape made of triangles, each a one-face PolyhedronShape, tested one by one against convex
 * shapes. Queries are in the shape's local frame and append to output.
 */
public interface ConcaveShape {
    /**
     * Adds the triangles near the sphere of the given centre and radius.
     */
    void query(Vector3 position, float radius, ArrayList<PolyhedronShape> output);

    /**
     * Adds the triangles whose bounds meet the box.
     */
    void query(Box3 aabb, ArrayList<PolyhedronShape> output);
}
