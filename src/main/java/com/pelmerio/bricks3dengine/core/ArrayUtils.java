/*
 * Helpers that append to arrays, search them, cut a run out of them, reverse them and copy vectors
 * deeply. Each method works only on its arguments and keeps no state. The appenders share one
 * pattern: Arrays.copyOf grows the first array and pads the tail with zeros or nulls, and
 * System.arraycopy then writes the new values over that tail.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers on arrays. Methods that change length return a new array; a null first array
 * counts as empty.
 */
public class ArrayUtils {

    public static float[] addAll(float[] array, float... values) {
        // Cloning means the result is never the same array object as values.
        if (array == null) return values.clone();
        // For example, {1,2} plus {3}: copyOf gives {1,2,0}, and arraycopy then writes 3 at index
        // 2, giving {1,2,3}.
        float[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    public static short[] addAll(short[] array, short... values) {
        if (array == null) return values.clone();
        short[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    public static int[] addAll(int[] array, int... values) {
        if (array == null) return values.clone();
        int[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    @SafeVarargs
    public static <T> T[] addAll(T[] array, T... values) {
        if (array == null) return values.clone();
        // The result keeps the runtime component type of array, not that of values.
        T[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    /**
     * Appends each item to list; an item that is itself a collection has all its elements
     * appended instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> void addAll(List<T> list, Object... items) {
        for (Object item : items) {
            // Only Collection items are unpacked, one level deep, so an array item is added as a
            // single element.
            if (item instanceof Collection) list.addAll((Collection<T>) item);
            else list.add((T) item);
        }
    }

    public static boolean contains(byte[] array, byte value) {
        for (byte item : array) if (item == value) return true;
        return false;
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value) >= 0;
    }

    public static <T> boolean contains(T[] array, T value) {
        return indexOf(array, value) >= 0;
    }

    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) if (array[i] == value) return i;
        return -1;
    }

    /**
     * Compares with equals, so arrays of arrays match by identity.
     */
    public static <T> int indexOf(T[] array, T value) {
        // With Objects.equals, both value and the entries may be null, so a null value finds the
        // first null entry.
        for (int i = 0; i < array.length; i++) if (Objects.equals(array[i], value)) return i;
        return -1;
    }

    /**
     * @return A copy without the count elements starting at index.
     */
    public static int[] remove(int[] array, int index, int count) {
        // For example, {5,6,7,8} with index 1 and count 2: copyOf keeps {5,6}, and arraycopy moves
        // 8 down to index 1, giving {5,8}. index plus count must not pass the length.
        int[] result = Arrays.copyOf(array, array.length - count);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        return result;
    }

    public static <T> T[] remove(T[] array, int index, int count) {
        T[] result = Arrays.copyOf(array, array.length - count);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        return result;
    }

    /**
     * Reverses the array in place and returns it.
     */
    public static short[] reverse(short[] array) {
        // The indices meet in the middle, so the middle element of an odd-length array stays in
        // place.
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            short tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
        return array;
    }

    public static boolean isArray(Object object) {
        // This checks the runtime class, so it is true for primitive arrays too.
        return object != null && object.getClass().isArray();
    }

    /**
     * A deep copy: every vector is cloned.
     */
    public static Vector3[] clone(Vector3[] array) {
        Vector3[] result = new Vector3[array.length];
        // Every element must be non-null, because each one is cloned.
        for (int i = 0; i < array.length; i++) result[i] = array[i].clone();
        return result;
    }

}
