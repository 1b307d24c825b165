package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.myg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Undo, redo and the history list, from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class HistoryJobsTest {

    /** Picks the main menu entry, then waits until the scene holds that many pieces. */
    private static void menuAndWait(MainActivity main, int id, int pieces) throws Exception {
        AppDriver.menu(main, id);
        AppDriver.until(main, () -> main.getPieceCount() == pieces && !main.simplePreloaderDialog.isShowing());
    }

    // Undo, redo and a step picked from the history list
    @Test
    public void undoRedoAndHistoryListRestoreTheScene() throws Exception {
        MainActivity main = Start.launch(null);
        AppDriver.tapAt(main, new Vector3(0, 0, 0));
        AppDriver.tapAt(main, new Vector3(0, 64, 0));
        AppDriver.tapAt(main, new Vector3(0, 128, 0));
        assertEquals(3, main.historyManager.getCount());

        menuAndWait(main, R.id.BTUndo, 2);
        assertEquals(1, main.historyManager.getCurrentIndex());
        menuAndWait(main, R.id.BTRedo, 3);
        assertEquals(160, AppDriver.pieces(main).get(2).colliderMesh.position.y, 0.5f);

        AppDriver.menu(main, R.id.BTHistory);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AppDriver.until(main, () -> main.getPieceCount() == 1 && !main.simplePreloaderDialog.isShowing());
        assertEquals(0, main.historyManager.getCurrentIndex());
        assertEquals(32, AppDriver.pieces(main).get(0).colliderMesh.position.y, 0.5f);

        // At the 30-step limit: two steps undone, a new one taken and undone leaves them undone.
        for (int i = 0; i < 30; i++) AppDriver.tapAt(main, new Vector3(128 * (i % 6) - 320, 0, 128 * (i / 6) - 256));
        menuAndWait(main, R.id.BTUndo, 30);
        menuAndWait(main, R.id.BTUndo, 29);
        AppDriver.tapAt(main, new Vector3(512, 0, 0));
        AppDriver.menu(main, R.id.BTUndo);
        AppDriver.until(main, () -> !main.simplePreloaderDialog.isShowing());
        assertEquals(29, main.getPieceCount());

        // The list holds at most 30 steps; a new step taken from the oldest one keeps that one.
        for (int i = 0; i < 3; i++) AppDriver.tapAt(main, new Vector3(512, 0, 128 * i - 256));
        assertEquals(30, main.historyManager.getCount());
        AppDriver.menu(main, R.id.BTHistory);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView)).performItemClick(null, 0, 0);
        AppDriver.until(main, () -> !main.simplePreloaderDialog.isShowing());
        AppDriver.tapAt(main, new Vector3(512, 0, 128));
        assertEquals(2, main.historyManager.getCount());
    }

    // The first step cannot be undone: undo and redo are off, and undo keeps the piece
    @Test
    public void firstStepCannotBeUndone() {
        MainActivity main = Start.launch(null);
        AppDriver.tapAt(main, new Vector3(0, 0, 0));
        ((ViewGroup) main.findViewById(R.id.LayoutMenuButton)).getChildAt(0).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertFalse(menu.findViewById(R.id.BTUndo).isEnabled());
        assertFalse(menu.findViewById(R.id.BTRedo).isEnabled());
        assertTrue(menu.findViewById(R.id.BTHistory).isEnabled());
        menu.findViewById(R.id.BTUndo).performClick();
        Start.frames(main, 2);
        assertEquals(1, main.getPieceCount());
        assertEquals(0, main.historyManager.getCurrentIndex());
    }
}
