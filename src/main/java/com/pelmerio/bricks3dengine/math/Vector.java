package com.pelmerio.bricks3dengine.math;

/**
 * Common base of the engine's vectors. Curves and paths hold their points through this type, so
 * they can work with 2-D and 3-D points alike. Every operation is in place and returns the
 * vector itself, so calls chain.
 *
 * @param <T> The concrete vector type.
 */
public abstract class Vector<T extends Vector<T>> {

    public abstract T copy(T v);

    public abstract T sub(T v);

    public abstract T normalize();

    public abstract float lengthSq();

    public abstract float distanceToSq(T v);

    public float length() {
        return (float) Math.sqrt(lengthSq());
    }

    public float distanceTo(T v) {
        return (float) Math.sqrt(distanceToSq(v));
    }

    /**
     * Compares component by component with an absolute tolerance.
     */
    public abstract boolean isAlmostEquals(T v, float tolerance);

    public boolean isAlmostEquals(T v) {
        return isAlmostEquals(v, Mathf.EPSILON);
    }

    /**
     * The vector as a 3-D one: a Vector3 returns itself, a Vector2 a new vector on z = 0.
     */
    public abstract Vector3 asVector3();

}
