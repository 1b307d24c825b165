/*
 * Appends ints to a backing array that starts with 16 slots and doubles when full, so each add
 * costs amortized constant time.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * A growable list of primitive ints.
 */
public class IntList {

    private int[] values = new int[16];
    private int size;

    public void add(int value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int get(int index) {
        return values[index];
    }

    public int size() {
        return size;
    }

}
