/*
 * Checks opening a scene from a file path or a downloaded BZip2 link, the first-run permission and
 * tenth-launch rating prompts, and the Back pause menu while editing and while playing.
 * MainActivity is driven through Start and AppDriver. BUILDING and CHARACTER are scene JSON that
 * other tests reuse; SceneTerrainJobsTest writes BUILDING to a file. Each test gets its own
 * TemporaryFolder, and the tests expect AppDriver.launchWith to open the scene as scene.brk in
 * that folder. Download tests serve the file from a JDK HttpServer on a free local port and stop
 * it in finally.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start, the first-run prompts and the pause menu, on the app as Start launches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class LaunchTest {
    /** Two bricks (piece 1): a red one at the origin and a blue one beside it. */
    static final String BUILDING = AppDriver.scene("{\"id\":1,\"color\":16711680,\"pos\":[0,32,0],\"rot\":[0,0,0,1]}",
            "{\"id\":1,\"color\":255,\"pos\":[64,32,0],\"rot\":[0,0,0,1]}");
    /** A character (piece 82) at the origin. */
    static final String CHARACTER = "{\"id\":82,\"color\":16711680,\"pos\":[0,0,0],\"rot\":[0,0,0,1]}";

    /**
     * A fresh folder is made for each test and deleted after it, so scene files never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Asserts the two bricks of BUILDING are in the scene, each with its colour. */
    static void assertBuilding(MainActivity main) {
        // The count must be exactly two, so a duplicated or dropped brick fails here before the
        // per-piece checks run.
        assertEquals(2, main.getPieceCount());
        for (PieceView view : AppDriver.pieces(main)) {
            // Both bricks sit at y 32 in BUILDING; the 0.01 tolerance absorbs float rounding in
            // the collider position.
            assertEquals(32, view.colliderMesh.position.y, 0.01f);
            // The expected colour is chosen by x. The brick at x 0 must be 0xFF0000 (16711680 in
            // the JSON), and the one at x 64 must be 0x0000FF (255).
            assertEquals(view.colliderMesh.position.x == 0 ? 0xFF0000 : 0x0000FF, view.colors[0]);
        }
    }

    // Launch with a VIEW intent holding a file path
    @Test
    public void viewIntentWithFileOpensIt() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), BUILDING);
        assertBuilding(main);
        // The opened path becomes the current file, so a later save writes back to scene.brk.
        assertEquals(new File(folder.getRoot(), "scene.brk"), main.fileManager.getCurrentFile());
    }

    // A file older than the metadata block opens as the file being edited
    @Test
    public void viewIntentWithFileWithoutMetadataOpensIt() throws Exception {
        // This scene has only a "pieces" array and no "metadata" object.
        MainActivity main = AppDriver.launchWith(folder.getRoot(), "{\"pieces\":[{\"id\":1,\"color\":16711680,\"pos\":[0,32,0],\"rot\":[0,0,0,1]}]}");
        assertEquals(1, main.getPieceCount());
        assertEquals(new File(folder.getRoot(), "scene.brk"), main.fileManager.getCurrentFile());
    }

    // Launch with a VIEW intent holding an http URL (BZip2 .brk from a local server)
    @Test
    public void viewIntentWithUrlDownloadsAndOpensIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the BZip2 stream in try-with-resources writes its final block, so bytes holds a
        // complete archive before the server sends it.
        try (OutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(BUILDING.getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served. Its last segment, 42, reappears below as the predecessorID.
        server.createContext("/buildings/7/42.brk", exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            MainActivity main = Start.launch("http://127.0.0.1:" + server.getAddress().getPort() + "/buildings/7/42.brk");
            // Waits until the preloader dialog closes, which the test treats as the end of
            // download and loading.
            AppDriver.until(main, () -> !main.preloaderDialog.isShowing());
            assertBuilding(main);
            // The download is a new building descending from 42: it saves to a new gallery file.
            assertFalse(new File(main.getCacheDir(), "temp_building.brk").exists());
            // With no current file, a save goes to a new gallery file instead of overwriting
            // anything.
            assertEquals(null, main.fileManager.getCurrentFile());
            assertEquals("42", main.fileManager.generateJSONObject(true).getJSONObject("metadata").getString("predecessorID"));
        } finally {
            // stop(0) shuts the server down at once without waiting for open exchanges; it runs
            // even when an assertion fails.
            server.stop(0);
        }
    }

    // A link that fails to download leaves the editor empty with an alert
    @Test
    public void failedDownloadShowsAlert() throws Exception {
        // No context is registered, so the JDK server answers every request, including
        // /missing.brk, with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            MainActivity main = Start.launch("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.brk");
            AppDriver.until(main, () -> !main.preloaderDialog.isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(com.pelmerio.bricks3dengine.R.id.TextView);
            assertEquals(main.getString(R.string.something_went_wrong), message.getText().toString());
            assertEquals(0, main.getPieceCount());
        } finally {
            server.stop(0);
        }
    }

    // Storage permission on the first launch, the rating prompt on the 10th
    @Test
    public void firstRunAsksPermissionThenRatingOnTenthLaunch() {
        MainActivity first = Start.launch(null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Only a showing dialog fails this check, so the first launch may create dialogs as long
        // as none is visible.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Both storage permissions are granted so that the later launch has nothing to request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The stored use count is set to 9, so the next launch is the tenth, the one the test name
        // expects to show the rating prompt.
        PreferenceManager.getDefaultSharedPreferences(first).edit().putInt("app_used_count", 9).commit();
        MainActivity tenth = Start.launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tenth.getString(R.string.msg_ask_to_rate_the_app), ((TextView) dialog.findViewById(com.pelmerio.bricks3dengine.R.id.TextView)).getText().toString());
        AppDriver.click(tenth, dialog.getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.BTConfirm);
        Intent store = shadowOf(tenth).getNextStartedActivity();
        // Confirming must start an intent whose data is the store's market URI for this app's
        // package.
        assertEquals("market://details?id=" + tenth.getPackageName(), store.getDataString());
    }

    // Pause menu on Back: resume, then save and exit
    @Test
    public void backShowsPauseMenuThatResumesAndSavesAndExits() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), BUILDING);
        // The file is captured before exiting so its saved contents can be read after the activity
        // finishes.
        File file = main.fileManager.getCurrentFile();

        AppDriver.back(main);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        AppDriver.click(main, menu.getWindow().getDecorView(), R.id.Resume);
        assertFalse(menu.isShowing());
        assertFalse(main.isFinishing());

        AppDriver.back(main);
        // The second Back is expected to show the same dialog object again, since the click goes
        // to the earlier menu's window.
        AppDriver.click(main, menu.getWindow().getDecorView(), R.id.SaveAndExit);
        // Saving and exiting is waited on, because the file is only read once the activity is
        // finishing.
        AppDriver.until(main, main::isFinishing);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, saved.getJSONObject("metadata").getInt("piece_count"));
        // A positive modified time shows the save stamped the metadata.
        assertTrue(saved.getJSONObject("metadata").getLong("modified") > 0);
    }

    // In play, Back pauses and the menu's exit leaves the character
    @Test
    public void backInPlayPausesAndExitLeavesCharacter() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(CHARACTER));
        // The character control tool is found by its toolbar tag and selected before tapping the
        // character.
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_character_control").performClick();
        // The character's world position is projected to screen coordinates so the tap lands on
        // it.
        float[] p = AppDriver.screenPoint(main, AppDriver.pieces(main).get(0).colliderMesh.position);
        AppDriver.tap(main, p[0], p[1]);
        AppDriver.until(main, () -> main.getCharacterControl().getState() == CharacterControl.State.PLAYING);

        AppDriver.back(main);
        Dialog menu = ShadowDialog.getLatestDialog();
        // In play, the menu's Exit button reads exit_character, and the character is paused while
        // the menu is open.
        assertEquals(main.getString(R.string.exit_character), ((TextView) menu.findViewById(R.id.Exit)).getText().toString());
        assertTrue(main.getCharacterControl().isPaused());
        AppDriver.click(main, menu.getWindow().getDecorView(), R.id.Exit);
        AppDriver.until(main, () -> !main.isCharacterControlMode());
        // Exiting leaves only character mode: the activity keeps running and the single character
        // piece stays in the scene.
        assertFalse(main.isFinishing());
        assertEquals(1, main.getPieceCount());
    }
}
