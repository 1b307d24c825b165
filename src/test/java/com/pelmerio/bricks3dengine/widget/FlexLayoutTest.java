/*
 * Lays out three 50x20 boxes in a 300x100 row with left padding 4, then checks where each box
 * lands. The box margins decide both the gaps between boxes and their offset from the top.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlexLayoutTest {
    @Test
    public void rowPlacesBoxesAfterEachOtherWithTheirMargins() {
        FlexLayout row = new FlexLayout(300, 100);
        row.setPaddingLeft(4);
        FlexLayout[] boxes = new FlexLayout[3];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new FlexLayout(50, 20);
            // The expected positions show the order top 6, right 5, bottom 0, left 10.
            boxes[i].setMargin(6, 5, 0, 10);
            row.addChild(boxes[i]);
        }
        row.update();
        // Each box starts after the previous one's right margin plus its own left margin.
        assertEquals(14, boxes[0].getX(), 0);
        // 14 + 50 width + 5 right + 10 left gives 79, and the next box repeats the 65 step to 144.
        assertEquals(79, boxes[1].getX(), 0);
        assertEquals(144, boxes[2].getX(), 0);
        // No top padding is set, so y is just the top margin.
        assertEquals(6, boxes[2].getY(), 0);
    }
}
