package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set of ints kept sorted in an array; iterating it gives them in ascending order.
 */
public class ArrayIntSet implements Iterable<Integer> {

    private int[] values = new int[8];
    private int size;

    /**
     * Adds the value unless it is already there.
     */
    public void put(int value) {
        int index = Arrays.binarySearch(values, 0, size, value);
        if (index >= 0) return;
        index = ~index;
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
    }

    public boolean contains(int value) {
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }

    /**
     * @return The value at index, in ascending order.
     */
    public int valueAt(int index) {
        return values[index];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public Integer next() {
                if (index >= size) throw new NoSuchElementException();
                return values[index++];
            }
        };
    }

}
