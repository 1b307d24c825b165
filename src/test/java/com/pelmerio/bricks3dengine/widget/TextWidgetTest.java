/*
 * Puts a full-width, auto-height TextWidget with word wrap into a 200-wide column and measures its
 * height after layout. The height of one short line becomes the unit for counting rows. That unit
 * lets the test check that long text wraps into whole rows, and that one overlong word is split
 * rather than looping.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextWidgetTest {
    @Test
    public void wordWrapBreaksALongLineIntoRowsOfTheWidth() throws InterruptedException {
        FlexLayout column = new FlexLayout(200, 400);
        column.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        TextWidget textWidget = new TextWidget(RuntimeEnvironment.getApplication(), "100%", "auto");
        textWidget.setTextSize(20);
        textWidget.setWordWrap(true);
        column.addChild(textWidget);

        textWidget.setText("Bricks");
        column.update();
        float lineHeight = textWidget.getHeight();
        // At text size 20 a single line measures 25, the row height used below.
        assertEquals(25, lineHeight, 0.01f);

        textWidget.setText("A long line of words that cannot fit in two hundred pixels at this size");
        column.update();
        // Rounding the ratio gives the row count; three or more shows the sentence wrapped.
        int rows = Math.round(textWidget.getHeight() / lineHeight);
        assertTrue(rows >= 3);
        // The height is an exact multiple of the line height, so there are no partial rows.
        assertEquals(rows * lineHeight, textWidget.getHeight(), 0.01f);

        // A word wider than the row, after a space, is broken where it overflows.
        // On a thread of its own, so a wrap that never ends fails here instead of hanging.
        textWidget.setText("A " + "x".repeat(60));
        Thread wrap = new Thread(column::update);
        // A daemon thread cannot keep the test run alive if the wrap loops forever.
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(10000);
        assertFalse(wrap.isAlive());
        // The 60-character word had to be cut into pieces, giving at least three rows with the
        // leading "A".
        assertTrue(Math.round(textWidget.getHeight() / lineHeight) >= 3);
    }
}
