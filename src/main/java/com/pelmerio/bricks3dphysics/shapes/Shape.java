/*
 * Base type for collision shapes, holding a type code fixed at construction, a free tag slot and a
 * bounding radius that subclasses fill in, plus abstract hooks for the radius, local inertia,
 * world box and display geometry.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Collision shape.
 */
public abstract class Shape {

    /**
     * Each type constant is a separate bit.
     */
    public static final byte SPHERE = 1;
    public static final byte CAPSULE = 2;
    public static final byte PLANE = 4;
    public static final byte POLYHEDRON = 8;
    public static final byte TRIMESH = 16;
    public static final byte HEIGHTFIELD = 32;

    public final byte type;

    /**
     * Any object; HeightfieldShape stores each triangle's Box3 here and casts it back in its
     * queries.
     */
    protected Object tag;

    /**
     * Stays 0 until a subclass runs computeBoundingRadius.
     */
    public float boundingRadius = 0;

    public Shape(byte type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object value) {
        tag = value;
    }

    public abstract void computeBoundingRadius();

    public abstract void computeLocalInertia(float mass, Vector3 output);

    public abstract void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 output);

    public abstract Geometry toGeometry();
}
