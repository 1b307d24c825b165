/*
 * Stores int-keyed values in two parallel arrays that stay sorted by key over their first size
 * entries. Puts, lookups and removals find a slot by binary search over that range and shift the
 * tails with arraycopy. keyAt and valueAt read entries by index 0..size-1 in ascending key order.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A map from int keys to values, kept sorted by key in two arrays; compact for few entries.
 *
 * @param <V> The type of the values.
 */
public class SparseArray<V> {

    private int[] keys = new int[8];
    private Object[] values = new Object[8];
    private int size;

    public void put(int key, V value) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        if (index >= 0) {
            values[index] = value;
            return;
        }
        // A missing key makes binarySearch return minus the insertion point minus one, and ~ turns
        // that back into the slot: -3 becomes 2.
        index = ~index;
        // Both arrays double together so keys and values keep the same indexes; they start at 8,
        // so doubling never stays at zero.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        // Shifts every entry from index onward one place right to open the slot, keeping keys
        // ascending.
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }

    public V get(int key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public V get(int key, V defaultValue) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        return index >= 0 ? (V) values[index] : defaultValue;
    }

    public boolean containsKey(int key) {
        return Arrays.binarySearch(keys, 0, size, key) >= 0;
    }

    public void remove(int key) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        if (index >= 0) removeAt(index);
    }

    public void removeAt(int index) {
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        // Nulls the vacated last slot so the array holds no reference to the removed value.
        values[--size] = null;
    }

    /**
     * @return The key at index, in ascending key order.
     */
    public int keyAt(int index) {
        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public V valueAt(int index) {
        return (V) values[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Only value references need clearing; stale keys past size are never searched because
        // every search is bounded by size.
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

}
