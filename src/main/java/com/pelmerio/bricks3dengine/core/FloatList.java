/*
 * Appends floats into a backing array that starts at 16 slots and grows on demand, with size
 * marking how many slots are in use; toArray hands out a trimmed copy.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A growable list of primitive floats.
 */
public class FloatList {

    private float[] values = new float[16];
    private int size;

    private void ensureCapacity(int capacity) {
        // Grows to at least double: at size 15 with capacity 16, adding three needs 18 and gets
        // 32, while adding 40 to an empty list gets 40.
        if (capacity > values.length) values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
    }

    public void add(float a) {
        ensureCapacity(size + 1);
        values[size++] = a;
    }

    public void add(float a, float b) {
        ensureCapacity(size + 2);
        values[size++] = a;
        values[size++] = b;
    }

    public void add(float a, float b, float c) {
        ensureCapacity(size + 3);
        values[size++] = a;
        values[size++] = b;
        values[size++] = c;
    }

    public void add(float a, float b, float c, float d) {
        ensureCapacity(size + 4);
        values[size++] = a;
        values[size++] = b;
        values[size++] = c;
        values[size++] = d;
    }

    public void addAll(float... array) {
        ensureCapacity(size + array.length);
        System.arraycopy(array, 0, values, size, array.length);
        size += array.length;
    }

    public float get(int index) {
        return values[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // The backing array is kept, so later adds reuse its capacity and overwrite old values.
        size = 0;
    }

    /**
     * @return A new array of exactly size() floats.
     */
    public float[] toArray() {
        return Arrays.copyOf(values, size);
    }

}
