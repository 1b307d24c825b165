/*
 * Each test fills one structure, changes it, then checks order, index access and membership.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

/**
 * The engine's own maps, sets and buffers.
 */
public class CollectionsTest {

    @Test
    public void arrayAssocKeepsOrderAndIndices() {
        ArrayAssoc<Integer> map = new ArrayAssoc<>();
        map.put("b", 1);
        map.put("a", 2);
        map.put("c", 3);
        // Putting b again replaces its value in place, so once a is removed the order is b, c and
        // c sits at index 1.
        map.put("b", 4);
        map.remove("a");
        assertEquals("c", map.keyAt(1));
        assertEquals(3, (int) map.get("c"));
        assertEquals(4, (int) map.valueAt(0));
        ArrayList<String> keys = new ArrayList<>();
        for (String key : map) keys.add(key);
        assertEquals("[b, c]", keys.toString());
    }

    @Test
    public void sparseStructuresSortByKey() {
        SparseArray<String> array = new SparseArray<>();
        for (int key : new int[]{30, 10, 20}) array.put(key, "v" + key);
        array.remove(20);
        // Keys went in as 30, 10, 20; with 20 removed, index 0 holds 10 and index 1 holds 30, so
        // keys stay sorted.
        assertEquals(10, array.keyAt(0));
        assertEquals("v30", array.valueAt(1));
        ArrayIntSet set = new ArrayIntSet();
        set.put(5);
        set.put(-2);
        set.put(5);
        // The second 5 is not added, and -2 sorts before 5.
        assertEquals(2, set.size());
        assertEquals(-2, set.valueAt(0));
        TupleDictionary<String> pairs = new TupleDictionary<>();
        pairs.put(1, 2, "x");
        assertTrue(pairs.has(1, 2));
        // Keys are ordered pairs: (2, 1) differs from (1, 2).
        assertFalse(pairs.has(2, 1));
    }

    @Test
    public void buffersReadItems() {
        FloatArrayBuffer buffer = new FloatArrayBuffer(3);
        // Nine zeros make three items of three floats; put with an index then overwrites item 1
        // and set item 2, so the count stays 3.
        buffer.put(new float[9]);
        buffer.put(1, 4, 5, 6);
        buffer.set(2, 7, 8, 9);
        assertEquals(3, buffer.count());
        assertEquals(5, buffer.getY(1), 0);
        // array(1, 3) returns items 1 and 2, the end being exclusive.
        assertArrayEquals(new float[]{4, 5, 6, 7, 8, 9}, buffer.array(1, 3), 0);
        buffer.remove(0);
        FloatArrayBuffer copy = new FloatArrayBuffer(3);
        // toString and fromString carry the two remaining items across.
        copy.fromString(buffer.toString());
        assertArrayEquals(buffer.array(), copy.array(), 0);

        ElementArrayBuffer indices = new ElementArrayBuffer();
        indices.put(new short[]{0, 1, 2, 3, 4, 5});
        indices.flip();
        indices.remove(3, 3);
        // flip turned 0, 1, 2 into 0, 2, 1, and remove(3, 3) dropped the three indices from
        // position 3, leaving the first triangle.
        assertArrayEquals(new short[]{0, 2, 1}, indices.array());
    }

}
