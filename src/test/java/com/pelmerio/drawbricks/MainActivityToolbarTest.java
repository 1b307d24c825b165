/*
 * Checks that every tool registered in activity.tools becomes the active tool when its toolbar
 * button is clicked. The key is the button's tag with "tool_" removed. Buttons inside nested
 * layouts are reached by walking the toolbar breadth-first. The set of reached keys, plus
 * eyedropper added by hand, must equal the registered keys.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelmerio.drawbricks.myg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityToolbarTest {

    @Test
    public void everyRegisteredToolIsReachableFromItsToolbarTag() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tools such as the 3D cursor need the camera made on the first surface change.
        activity.getRenderer().onSurfaceCreated(null, null);
        activity.getRenderer().onSurfaceChanged(null, 640, 480);
        LinearLayout toolbar = activity.findViewById(R.id.toolbar_layout);
        Set<String> reached = new HashSet<>();
        // Tool buttons may sit in sub-layouts (the editor-only group LayoutTool).
        ArrayList<View> buttons = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) buttons.add(toolbar.getChildAt(i));
        for (int i = 0; i < buttons.size(); i++) {
            View button = buttons.get(i);
            if (button instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) button).getChildCount(); j++) buttons.add(((ViewGroup) button).getChildAt(j));
                // A group only adds its children to the list; it is never clicked or counted as a
                // tool itself.
                continue;
            }
            // For example, the tag "tool_character_control" gives the key "character_control".
            String key = button.getTag().toString().replace("tool_", "");
            button.performClick();
            assertNotNull(key, activity.tools.get(key));
            // assertSame requires the very instance registered under the key to become active, not
            // an equal copy.
            assertSame(key, activity.tools.get(key), activity.getActiveTool());
            reached.add(key);
        }
        // The eyedropper has no toolbar button: the colour picker's copy button enters it.
        reached.add("eyedropper");
        for (int i = 0; i < activity.tools.size(); i++) {
            assertTrue(reached.contains(activity.tools.keyAt(i)));
        }
        // reached is a set that contains every registered key. Matching sizes then proves it holds
        // no extra key, so the two key sets are equal.
        assertEquals(activity.tools.size(), reached.size());
    }
}
