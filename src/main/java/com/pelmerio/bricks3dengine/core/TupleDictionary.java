package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map keyed by an ordered pair of ints, also read by index in insertion order.
 *
 * @param <T> The type of the values.
 */
public class TupleDictionary<T> {

    private final HashMap<Long, Integer> indices = new HashMap<>();
    private final ArrayList<T> values = new ArrayList<>();

    private static long key(int i, int j) {
        return ((long) i << 32) | (j & 0xFFFFFFFFL);
    }

    public void put(int i, int j, T value) {
        Integer index = indices.get(key(i, j));
        if (index != null) {
            values.set(index, value);
        } else {
            indices.put(key(i, j), values.size());
            values.add(value);
        }
    }

    public void set(int i, int j, T value) {
        put(i, j, value);
    }

    public T get(int i, int j) {
        Integer index = indices.get(key(i, j));
        return index != null ? values.get(index) : null;
    }

    public boolean has(int i, int j) {
        return indices.containsKey(key(i, j));
    }

    public T valueAt(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    /**
     * Empties the dictionary.
     */
    public void reset() {
        indices.clear();
        values.clear();
    }

}
