package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A map from int keys to int values, kept sorted by key.
 */
public class SparseIntArray {

    private int[] keys = new int[8];
    private int[] values = new int[8];
    private int size;

    public void put(int key, int value) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        if (index >= 0) {
            values[index] = value;
            return;
        }
        index = ~index;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }

    /**
     * @return The value, or 0 for a missing key.
     */
    public int get(int key) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        return index >= 0 ? values[index] : 0;
    }

}
