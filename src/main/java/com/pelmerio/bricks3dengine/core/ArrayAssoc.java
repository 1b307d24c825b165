package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from string keys to values that keeps insertion order and is also read by index, like
 * an associative array. Iterating it gives the keys in order.
 *
 * @param <V> The type of the values.
 */
public class ArrayAssoc<V> implements Iterable<String> {

    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<V> values = new ArrayList<>();
    private final HashMap<String, Integer> indices = new HashMap<>();

    /**
     * Replaces the value of an existing key in place; a new key goes to the end.
     */
    public void put(String key, V value) {
        Integer index = indices.get(key);
        if (index != null) {
            values.set(index, value);
        } else {
            indices.put(key, keys.size());
            keys.add(key);
            values.add(value);
        }
    }

    public V get(String key) {
        return get(key, null);
    }

    public V get(String key, V defaultValue) {
        Integer index = indices.get(key);
        return index != null ? values.get(index) : defaultValue;
    }

    public boolean containsKey(String key) {
        return indices.containsKey(key);
    }

    public String keyAt(int index) {
        return keys.get(index);
    }

    public V valueAt(int index) {
        return values.get(index);
    }

    /**
     * Removes the key and returns its value; later entries move down one index.
     */
    public V remove(String key) {
        Integer index = indices.remove(key);
        if (index == null) return null;
        keys.remove((int) index);
        for (int i = index; i < keys.size(); i++) indices.put(keys.get(i), i);
        return values.remove((int) index);
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public void clear() {
        keys.clear();
        values.clear();
        indices.clear();
    }

    @Override
    public Iterator<String> iterator() {
        return keys.iterator();
    }

}
