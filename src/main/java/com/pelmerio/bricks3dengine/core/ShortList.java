package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A growable list of primitive shorts, such as triangle indices.
 */
public class ShortList {

    private short[] values = new short[16];
    private int size;

    private void ensureCapacity(int capacity) {
        if (capacity > values.length) values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
    }

    public void add(short a) {
        ensureCapacity(size + 1);
        values[size++] = a;
    }

    public void add(short a, short b, short c) {
        ensureCapacity(size + 3);
        values[size++] = a;
        values[size++] = b;
        values[size++] = c;
    }

    public short get(int index) {
        return values[index];
    }

    public int size() {
        return size;
    }

    /**
     * @return A new array of exactly size() shorts.
     */
    public short[] toArray() {
        return Arrays.copyOf(values, size);
    }

}
