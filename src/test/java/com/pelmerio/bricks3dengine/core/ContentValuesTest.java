/*
 * Stores ints, floats and int arrays in ContentValues under string keys, and checks that reads
 * convert between number types. Absent keys give the default or null, and clone gives a copy that
 * does not follow later writes to the caller's array.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContentValuesTest {

    @Test
    public void numbersConvertBetweenIntAndFloat() {
        ContentValues values = new ContentValues();
        values.put("depth", 2);
        values.put("angle", 1.75f);
        values.put("size", new int[]{4, 8});
        assertEquals(2f, values.getFloat("depth"), 0);
        // 1.75f read as an int gives 1, so the conversion drops the fraction instead of rounding
        // to 2.
        assertEquals(1, values.getInt("angle"));
        assertArrayEquals(new float[]{4, 8}, values.getFloatArray("size"), 0);
        assertEquals(7, values.getInt("missing", 7));
        assertNull(values.getFloatArray("missing"));
    }

    @Test
    public void cloneCopiesArrays() {
        ContentValues values = new ContentValues();
        float[] shear = {1, 2};
        values.put("shear_x", shear);
        ContentValues copy = values.clone();
        // Writing to the caller's array after clone must leave the copy's first element at 1.
        shear[0] = -1;
        assertEquals(1, copy.getFloatArray("shear_x")[0], 0);
    }

}
