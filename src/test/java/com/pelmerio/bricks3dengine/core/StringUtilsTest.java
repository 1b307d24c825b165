/*
 * Round-trips repetitive text that includes non-ASCII characters through gzCompress and
 * gzDecompress. The packed string must be under a quarter of the input length, and the exact text
 * must come back.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void gzipRoundTripKeepsTextAndShrinksIt() {
        StringBuilder builder = new StringBuilder();
        // 200 copies of one line, each ending in a digit from 0 to 6.
        for (int i = 0; i < 200; i++) builder.append("0.5,-12.25,3e-4\nçà€ ").append(i % 7);
        String text = builder.toString();
        String packed = StringUtils.gzCompress(text);
        assertTrue(packed.length() < text.length() / 4);
        assertEquals(text, StringUtils.gzDecompress(packed));
    }
}
