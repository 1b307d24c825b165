/*
 * Runs the main menu's file jobs end to end under Robolectric: clear, save, open, append, the
 * gallery's file and folder entries, and the screenshot share. For gallery jobs, openGallery
 * catches the intent the main activity starts for a result, builds UserGalleryActivity from it and
 * waits for its list. select and galleryMenu then act on that gallery, and confirm hands the
 * gallery's result code and intent back to the main activity. openGallery must run before confirm,
 * because confirm reads the intent that openGallery stored in the shared started field.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.tool.Cursor3DTool;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Clear, save, open, append, the gallery screen and screenshots, from the main menu of the app as
 * Start launches it. The gallery (UserGalleryActivity) is started from the intent MainActivity
 * fires, used, and its result handed back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class GalleryJobsTest {
    /**
     * Holds the scene file that the clear test passes to Start.launch.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * openGallery sets this and confirm reads it, so each confirm answers the request from the
     * latest openGallery.
     */
    private ShadowActivity.IntentForResult started;

    /** Writes a file into the app's gallery (a folder name may lead the path) and returns it. */
    private static File galleryFile(MainActivity main, String path, String text) throws Exception {
        File file = new File(FileManager.getGalleryDir(main), path);
        // The parent folders are created first, so a path that begins with a folder name can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens the gallery with a main menu entry, as Android starts it, and waits for its list. */
    private UserGalleryActivity openGallery(MainActivity main, int menuEntry) throws Exception {
        AppDriver.menu(main, menuEntry);
        // The next intent started for a result is taken off the shadow's queue, so each
        // openGallery uses up one request.
        started = shadowOf(main).getNextStartedActivityForResult();
        UserGalleryActivity gallery = Robolectric.buildActivity(UserGalleryActivity.class, started.intent).setup().get();
        waitForList(main, gallery);
        return gallery;
    }

    private static void waitForList(MainActivity main, UserGalleryActivity gallery) throws Exception {
        GridView grid = gallery.findViewById(R.id.gridView);
        // The list counts as ready only once the grid has an adapter and the preloader dialog has
        // closed.
        AppDriver.until(main, () -> grid.getAdapter() != null && !gallery.simplePreloaderDialog.isShowing());
    }

    /** Taps the gallery entry with that file name. */
    private static void select(UserGalleryActivity gallery, String name) {
        GridView grid = gallery.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Entries are matched by file name and the click passes the child view at that
            // position; a name that is not listed fails the test with an AssertionError.
            if (((FileInfo) grid.getAdapter().getItem(i)).name.equals(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Confirms the selection and hands the gallery's result back to MainActivity. */
    private void confirm(MainActivity main, UserGalleryActivity gallery) {
        AppDriver.clickText(gallery.getWindow().getDecorView(), gallery.getString(R.string.confirm));
        assertTrue(gallery.isFinishing());
        // Robolectric does not deliver activity results by itself, so the gallery's result code
        // and intent are passed to the main activity against the intent it started.
        shadowOf(main).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    /** Picks an entry of the gallery's options menu, answering its dialog with text if given. */
    private static void galleryMenu(MainActivity main, UserGalleryActivity gallery, int entry, String text) throws Exception {
        AppDriver.clickText(gallery.getWindow().getDecorView(), gallery.getString(R.string.options));
        // The options menu is a popup window, found as the application's latest popup; the entry
        // is looked up in its content view.
        shadowOf(gallery.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Text is typed only when given; with null, the dialog is confirmed as it stands.
        if (text != null) ((EditText) dialog.findViewById(com.pelmerio.bricks3dengine.R.id.editText)).setText(text);
        dialog.findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();
        waitForList(main, gallery);
    }

    // Clear all pieces
    @Test
    public void clearEmptiesTheSceneAndItsHistory() throws Exception {
        File file = folder.newFile("two.brk");
        Files.write(file.toPath(), LaunchTest.BUILDING.getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(file.getPath());
        // BUILDING holds two pieces, and the test waits because loading may finish after launch.
        AppDriver.until(main, () -> main.getPieceCount() == 2);
        // The point 128 units along negative x is free grid, so the tap adds a third piece and a
        // history step.
        float[] free = AppDriver.screenPoint(main, new Vector3(-128, 0, 0));
        AppDriver.tap(main, free[0], free[1]);
        assertEquals(3, main.getPieceCount());
        assertFalse(main.historyManager.isEmpty());
        AppDriver.menu(main, R.id.BTClear);
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.BTConfirm);
        assertEquals(0, main.getPieceCount());
        assertTrue(main.historyManager.isEmpty());
        // Clearing also drops the current file, besides the pieces and the history.
        assertNull(main.fileManager.getCurrentFile());
    }

    // Save the scene to the gallery
    @Test
    public void saveWritesTheSceneToANewGalleryFile() throws Exception {
        MainActivity main = Start.launch(null);
        float[] origin = AppDriver.screenPoint(main, new Vector3());
        AppDriver.tap(main, origin[0], origin[1]);
        assertEquals(1, main.getPieceCount());
        AppDriver.menu(main, R.id.BTSave);
        File gallery = FileManager.getGalleryDir(main);
        // The file is written on the loader's thread; the toast follows on the UI thread.
        AppDriver.until(main, () -> gallery.list().length == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.successfully_saved_file), ShadowToast.getTextOfLatestToast());
        File saved = gallery.listFiles()[0];
        // The name must be digits in the shape ####-##-##_##-##-## followed by .brk.
        assertTrue(saved.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.brk"));
        JSONObject json = new JSONObject(FileUtils.readString(saved));
        assertEquals(1, json.getJSONObject("metadata").getInt("piece_count"));
        assertEquals(1, json.getJSONArray("pieces").length());
        // The saved JSON must hold the piece count in metadata, a pieces array of the same length
        // and a non-empty image string; opening it again after clear brings back the single piece.
        assertFalse(json.getString("image").isEmpty());
        main.clear();
        main.fileManager.open(json);
        assertEquals(1, main.getPieceCount());
    }

    // Open a scene, then a vehicle, from the gallery
    @Test
    public void openLoadsASceneOrAVehicleChosenInTheGallery() throws Exception {
        MainActivity main = Start.launch(null);
        File scene = galleryFile(main, "two.brk", LaunchTest.BUILDING);
        galleryFile(main, "car.brk", FileUtils.readString(main, "buildings/vehicle-1.brk"));
        UserGalleryActivity gallery = openGallery(main, R.id.BTOpen);
        select(gallery, "two.brk");
        confirm(main, gallery);
        AppDriver.until(main, () -> main.getPieceCount() == 2);
        LaunchTest.assertBuilding(main);
        // The opened file becomes the current file, and a plain scene leaves vehicle creator mode
        // off.
        assertEquals(scene, main.fileManager.getCurrentFile());
        assertFalse(main.isVehicleCreatorMode());

        gallery = openGallery(main, R.id.BTOpen);
        select(gallery, "car.brk");
        confirm(main, gallery);
        // The vehicle file switches the editor into vehicle creator mode and loads more than two
        // pieces.
        AppDriver.until(main, () -> main.isVehicleCreatorMode() && main.getPieceCount() > 2);
    }

    // Append a gallery file at the 3D cursor
    @Test
    public void appendAddsTheFilesPiecesAtTheCursor() throws Exception {
        MainActivity main = Start.launch(null);
        galleryFile(main, "two.brk", LaunchTest.BUILDING);
        // Pan the view, then put the 3D cursor where it now looks.
        main.findViewById(R.id.bt_enable_pan).performClick();
        // Dragging 300 px left with pan on moves the view, so the cursor tool's tap back at 600,
        // 300 sets the cursor more than 100 units from the origin.
        AppDriver.drag(main, 600, 300, 300, 300, 5);
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_cursor_3d").performClick();
        AppDriver.tap(main, 600, 300);
        Vector3 cursor = ((Cursor3DTool) main.tools.get("cursor_3d")).getPosition().clone();
        assertTrue(cursor.length() > 100);

        UserGalleryActivity gallery = openGallery(main, R.id.BTAppend);
        select(gallery, "two.brk");
        confirm(main, gallery);
        // An append shows a BStart button, and the pieces are only added after it is clicked.
        AppDriver.until(main, () -> main.findViewById(R.id.BStart) != null && main.findViewById(R.id.BStart).isShown());
        AppDriver.click(main, main.getWindow().getDecorView(), R.id.BStart);
        AppDriver.until(main, () -> main.getPieceCount() == 2);
        Vector3 center = new Vector3();
        for (Object3D object : main.objects) {
            if (PieceHelper.isPiece(object)) center.add(object.position);
        }
        // Halving the sum gives the mean position of the two appended pieces, which must lie
        // within 64 units of the cursor on x and z.
        center.multiply(0.5f);
        assertEquals(cursor.x, center.x, 64);
        assertEquals(cursor.z, center.z, 64);
    }

    // New folder, duplicate, rename, move into the folder, remove
    @Test
    public void galleryMenuManagesFilesAndFolders() throws Exception {
        MainActivity main = Start.launch(null);
        File dir = FileManager.getGalleryDir(main);
        galleryFile(main, "a.brk", LaunchTest.BUILDING);
        UserGalleryActivity gallery = openGallery(main, R.id.BTOpen);

        galleryMenu(main, gallery, R.id.mc, "box");
        // The first entry, given "box", must leave a folder named box in the gallery.
        assertTrue(new File(dir, "box").isDirectory());
        select(gallery, "a.brk");
        galleryMenu(main, gallery, R.id.mb, null);
        // The next entry, with no text, must leave a copy named a (2).brk beside a.brk.
        assertTrue(new File(dir, "a (2).brk").isFile());
        select(gallery, "a.brk");
        galleryMenu(main, gallery, R.id.my, "b");
        assertTrue(new File(dir, "b.brk").isFile());
        // Given "b", this entry must replace a.brk by b.brk, keeping the extension.
        assertFalse(new File(dir, "a.brk").exists());

        select(gallery, "b.brk");
        AppDriver.clickText(gallery.getWindow().getDecorView(), gallery.getString(R.string.options));
        // This entry is confirmed without a text dialog. The folder selected and confirmed next
        // receives b.brk, which leaves the gallery root.
        shadowOf(gallery.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.md).performClick();
        waitForList(main, gallery);
        select(gallery, "box");
        AppDriver.clickText(gallery.getWindow().getDecorView(), gallery.getString(R.string.confirm));
        waitForList(main, gallery);
        assertTrue(new File(dir, "box/b.brk").isFile());
        assertFalse(new File(dir, "b.brk").exists());

        select(gallery, "a (2).brk");
        // With a (2).brk selected, this entry confirmed must delete the file.
        galleryMenu(main, gallery, R.id.mr, null);
        assertFalse(new File(dir, "a (2).brk").exists());
    }

    // An empty folder name is refused and the prompt stays open
    @Test
    public void emptyFolderNameIsRefused() throws Exception {
        MainActivity main = Start.launch(null);
        UserGalleryActivity gallery = openGallery(main, R.id.BTOpen);
        // A name made only of spaces is refused: the prompt stays open and the gallery stays at
        // zero entries.
        galleryMenu(main, gallery, R.id.mc, "  ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, FileManager.getGalleryDir(main).list().length);
    }

    // Screenshot and share it
    @Test
    public void screenshotIsSharedAsAPng() throws Exception {
        AppDriver.newProcess();
        MainActivity main = Start.launch(null);
        AppDriver.menu(main, R.id.BTScreenshot);
        View hud = main.findViewById(R.id.LLScreenshotHUD);
        // The screenshot entry shows a HUD; its confirm button hides the HUD and starts a chooser
        // that wraps a send intent.
        assertTrue(hud.isShown());
        AppDriver.click(main, hud, R.id.BTConfirm);
        assertFalse(hud.isShown());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File[] shared = FileManager.getTempDir(main).listFiles();
        assertEquals(1, shared.length);
        // The temp dir holds exactly one file, and the shared content URI has the app's file
        // provider authority and ends in that file's name.
        assertTrue(uri.toString().startsWith("content://com.pelmerio.drawbricks.fileprovider/") && uri.toString().endsWith(shared[0].getName()));
        byte[] png = Files.readAllBytes(shared[0].toPath());
        // Decoding to a non-null bitmap shows that the file holds a real image.
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    }
}
