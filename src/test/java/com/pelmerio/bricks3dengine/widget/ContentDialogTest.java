/*
 * Opens ContentDialog in a Robolectric activity, clicks its buttons by id, and records in
 * confirmed every value the listener is given. A confirm dialog passes the clicked confirm button
 * and closes. A prompt passes its text and stays open while the listener returns false. Whether
 * the dialog closed is checked through the latest dialog Robolectric saw shown.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentDialogTest {
    private AppCompatActivity activity;
    /**
     * Each test runs on a new instance, so this list starts empty and gathers only that test's
     * listener calls.
     */
    private final List<Object> confirmed = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so a dialog can be shown on
        // it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void confirmPassesTheConfirmedValueAndCancelDoesNot() {
        // confirmed.add returns true, so this listener accepts every value it is given.
        View view = ContentDialog.show(activity, ContentDialog.Type.CONFIRM, "Erase?", value -> confirmed.add(value));
        view.findViewById(R.id.BTCancel).performClick();
        // Cancel closes the dialog without calling the listener at all.
        assertTrue(confirmed.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        view = ContentDialog.show(activity, ContentDialog.Type.CONFIRM, "Erase?", value -> confirmed.add(value));
        View confirmButton = view.findViewById(R.id.BTConfirm);
        confirmButton.performClick();
        // For CONFIRM the value handed to the listener is the confirm button view itself.
        assertEquals(List.of(confirmButton), confirmed);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void promptStaysOpenWhileTheListenerRejectsAnEmptyName() {
        // As the gallery's new-folder prompt: an empty name is refused and the dialog stays.
        View view = ContentDialog.show(activity, ContentDialog.Type.PROMPT, "Name:", value -> {
            confirmed.add(value);
            // Returning false for empty or whitespace-only text keeps the prompt open.
            return !value.toString().trim().isEmpty();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking with the field still empty calls the listener with "" and is refused.
        view.findViewById(R.id.BTConfirm).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) view.findViewById(R.id.editText)).setText("Castle");
        view.findViewById(R.id.BTConfirm).performClick();
        // The listener runs on each click, refused or not, so both attempts are recorded in order.
        assertEquals(List.of("", "Castle"), confirmed);
        assertFalse(dialog.isShowing());
    }
}
