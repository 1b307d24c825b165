package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;

/**
 * Reuses objects of one class instead of allocating new ones; the class needs a public no-arg
 * constructor.
 */
public class Pool<T> {

    private final Class<T> type;
    private final ArrayList<T> free = new ArrayList<>();

    public Pool(Class<T> type) {
        this.type = type;
    }

    /**
     * @return A freed object, or a new one when none is free.
     */
    public T get() {
        if (!free.isEmpty()) return free.remove(free.size() - 1);
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + type.getName(), e);
        }
    }

    /**
     * Gives an object back for reuse; the caller must no longer use it.
     */
    public Pool<T> free(T object) {
        free.add(object);
        return this;
    }

    /**
     * Gives every object of the list back and empties the list, so it can collect the next batch.
     */
    public Pool<T> free(ArrayList<T> objects) {
        free.addAll(objects);
        objects.clear();
        return this;
    }

    /**
     * Drops the free objects.
     */
    public void clear() {
        free.clear();
    }

}
