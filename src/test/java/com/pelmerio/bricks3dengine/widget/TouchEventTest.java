/*
 * Feeds TouchEvent sequences of down, move and up, checking the type after each step and whether
 * the gesture counts as a tap. Small jitter keeps a tap, a large move ends it for good, and a
 * second finger also rules it out.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchEventTest {
    @Test
    public void jitterStaysATapButADragDoesNotComeBack() {
        TouchEvent<FlexLayout> event = new TouchEvent<>();
        event.update(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(TouchEvent.Type.TOUCH_DOWN, event.type);
        // Moves of a pixel or two from the down point stay within tap range.
        event.update(MotionEvent.ACTION_MOVE, 102, 101);
        event.update(MotionEvent.ACTION_UP, 101, 102);
        assertEquals(TouchEvent.Type.TOUCH_UP, event.type);
        assertTrue(event.isTap());

        event.update(MotionEvent.ACTION_DOWN, 100, 100);
        // A 60-pixel move makes it a drag; returning to the start on release does not make it a
        // tap again.
        event.update(MotionEvent.ACTION_MOVE, 160, 100);
        event.update(MotionEvent.ACTION_UP, 100, 100);
        assertFalse(event.isTap());
    }

    @Test
    public void aSecondFingerIsNoTap() {
        TouchEvent<FlexLayout> event = new TouchEvent<>();
        // The arguments are down time, event time, action, x, y and meta state, so the gesture
        // starts at time 0.
        event.update(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The second finger lifts again where it touched; the first never moves.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = coords[0].y = 10;
        // The pointer index 1 sits in the action's index bits, so this reports the second of two
        // pointers lifting at time 50.
        event.update(MotionEvent.obtain(0, 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The first finger is still down, so the gesture goes on.
        assertEquals(TouchEvent.Type.TOUCH_MOVE, event.type);
        event.update(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 10, 10, 0));
        // Even though the first finger never moved, having had a second finger means no tap.
        assertFalse(event.isTap());
        // Total time runs from the down at 0 to the up at 200.
        assertEquals(200, event.getTotalTime());
    }
}
