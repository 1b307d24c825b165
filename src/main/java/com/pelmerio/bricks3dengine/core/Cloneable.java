package com.pelmerio.bricks3dengine.core;

/**
 * An object that can be duplicated, and overwritten from another of its kind.
 *
 * @param <T> The implementing type.
 */
public interface Cloneable<T> {

    /**
     * Copies the state of source into this object.
     *
     * @return This object.
     */
    T copy(T source);

    /**
     * @return A new object equal to this one.
     */
    T clone();

}
