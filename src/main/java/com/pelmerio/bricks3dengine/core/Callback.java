package com.pelmerio.bricks3dengine.core;

/**
 * A function called back with one value.
 *
 * @param <T> The type of the value.
 */
public interface Callback<T> {

    /**
     * @return Whether the value was handled; some callers stop or refuse when false.
     */
    boolean call(T value);

}
