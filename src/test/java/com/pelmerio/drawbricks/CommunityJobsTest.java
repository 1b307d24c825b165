/*
 * Runs the app's community features end to end under Robolectric against a local GameServer. Each
 * test first seeds the server over plain HTTP with accounts, uploads and likes, then launches
 * MainActivity through Start and clicks through the buildings grid, the building dialog, the share
 * dialog or the register dialog. A fresh server is started before every test, and its URL is
 * published in a system property before the test launches the app. The UI helpers (openCommunity,
 * upload, option, choose) do what a user would do. The HTTP helpers (share, call, fetch) read the
 * server directly, so assertions can check what actually reached it and not only what the screen
 * shows.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.building.CommunityBuildingAdapter;
import com.pelmerio.drawbricks.building.CommunityBuildingDialog;
import com.pelmerio.drawbricks.contentdialog.RegisterDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.stubs.server.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The community screens against the server stand-in, started here on a free port of 127.0.0.1 and
 * given to the app through the bricks.server property. The local account's ID token is the sign-in
 * stand-in's default, "local-user". Other users' buildings are sent to the server as their app
 * would send them. The purchase gate opens only by the test setting the billing provider to paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class CommunityJobsTest {
    /**
     * Replaced in every startServer call. Both the app and the HTTP helpers below talk to this
     * instance, and they find it through getUrl.
     */
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick any free port, which is why the URL is read back from getUrl
        // instead of being built from a fixed number.
        server = new GameServer(0, null);
        System.setProperty("bricks.server", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property stops this test's URL from reaching the next test, whose server
        // listens on a different port.
        System.clearProperty("bricks.server");
    }

    // Community list: trending, load more, best, newest
    @Test
    public void browseCommunity() throws Exception {
        // Thirteen users share one tower each, and Tower i has its single brick at x = i * 64.
        // Because share registers each token, every tower has its own owner, and Tower 13 is the
        // last uploaded.
        for (int i = 1; i <= 13; i++) share("user" + i, "Tower " + i, building(i * 64), null);
        // A single like on building 5 is what puts Tower 5 at the head of the default order, as
        // the first name check expects.
        call("like_building.php", "id_token", "user2", "building_id", "5");
        BuildingsActivity buildings = openCommunity(Start.launch(null));
        GridView grid = buildings.findViewById(R.id.GVCommunity);
        // A page holds 12 buildings and the "load more" tile.
        assertEquals(13, grid.getAdapter().getCount());
        assertEquals("Tower 5", name(grid, 0));
        // Position 12 is the load-more tile, and clicking it fetches page 2. The wait ends once
        // position 12 holds a building instead of null, and the thirteenth tower, Tower 1, is the
        // one that spills onto that page.
        grid.performItemClick(null, 12, 12);
        AppDriver.until(buildings, () -> grid.getAdapter().getItem(12) != null);
        assertEquals("Tower 1", name(grid, 12));

        // Filter entry 2 gives the newest-first order, led by Tower 13. Entry 1 below brings back
        // the liked Tower 5. Each change reloads the list to one full page plus the tile, 13
        // cells.
        choose(buildings, buildings.findViewById(R.id.CBFilter), 2);
        AppDriver.until(buildings, () -> grid.getAdapter().getCount() == 13);
        assertEquals("Tower 13", name(grid, 0));
        choose(buildings, buildings.findViewById(R.id.CBFilter), 1);
        AppDriver.until(buildings, () -> grid.getAdapter().getCount() == 13);
        assertEquals("Tower 5", name(grid, 0));
    }

    // A community building: like, comments, share, report, its predecessor
    @Test
    public void communityBuildingActions() throws Exception {
        // Alice's Castle is uploaded first and local-user's Castle 2 second, naming building "1"
        // as its predecessor. The dialog opened from grid position 0 is Castle 2, so its
        // predecessor line names alice's Castle.
        share("alice", "Castle", building(0), null);
        share("local-user", "Castle 2", building(0, 64), "1");
        BuildingsActivity buildings = openCommunity(Start.launch(null));
        ((GridView) buildings.findViewById(R.id.GVCommunity)).performItemClick(null, 0, 0);
        Dialog building = ShadowDialog.getLatestDialog();
        View dialog = building.getWindow().getDecorView();
        assertEquals(" Castle (alice)", text(dialog, R.id.predecessorNameTextView));

        dialog.findViewById(R.id.likeButton).performClick();
        // The count only changes after the server answers. The selected state and the "2" stored
        // in liked_buildings record the like on the device as well.
        AppDriver.until(buildings, () -> text(dialog, R.id.likeButtonTextView).endsWith(" 1"));
        assertTrue(dialog.findViewById(R.id.likeButton).isSelected());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(buildings).getStringSet("liked_buildings", null).contains("2"));

        // Options 0, 1 and 2 of the building's menu each use this server link: 0 opens it with the
        // comment anchor, 1 wraps it as EXTRA_TEXT inside a chooser intent, and 2 opens the report
        // dialog.
        String link = server.getUrl() + "building/2";
        option(buildings, dialog, 0);
        assertEquals(link + "#disqus_thread", shadowOf(buildings).getNextStartedActivity().getDataString());
        option(buildings, dialog, 1);
        Intent chooser = shadowOf(buildings).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        option(buildings, dialog, 2);
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Any reason other than the first is picked before sending, and the thank-you toast only
        // appears once the report request has returned.
        choose(buildings, report.findViewById(R.id.PickOptionsView), 1);
        report.findViewById(R.id.SendButton).performClick();
        AppDriver.until(buildings, () -> buildings.getString(R.string.thank_you_for_reporting).equals(ShadowToast.getTextOfLatestToast()));

        dialog.findViewById(R.id.predecessorNameTextView).performClick();
        // Comparing with the first dialog matters because that one is still showing. Without the
        // check the wait could pass before the predecessor's own dialog has opened.
        AppDriver.until(buildings, () -> ShadowDialog.getLatestDialog() instanceof CommunityBuildingDialog && ShadowDialog.getLatestDialog() != building);
        assertEquals("Castle", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.buildingNameTextView));
    }

    // Download a community building and open it
    @Test
    public void downloadCommunityBuilding() throws Exception {
        // Two bricks 128 units apart, so the distance between pieces after the download shows the
        // geometry survived the round trip.
        share("alice", "Wall", building(0, 128), null);
        MainActivity main = Start.launch(null);
        BuildingsActivity buildings = openCommunity(main);
        ((GridView) buildings.findViewById(R.id.GVCommunity)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.downloadButton).performClick();
        AppDriver.result(main, buildings);
        // The open's callback sets the predecessor, then deletes the downloaded file.
        AppDriver.until(main, () -> main.getPieceCount() == 2 && !new File(main.getCacheDir(), "temp_building.brk").exists());
        // The x gap between the two loaded pieces must still be 128, within 0.01.
        assertEquals(128, Math.abs(AppDriver.pieces(main).get(0).colliderMesh.position.x - AppDriver.pieces(main).get(1).colliderMesh.position.x), 0.01);
        // Shared again, it names the building it came from.
        assertEquals("1", main.fileManager.generateJSONObject(true).getJSONObject("metadata").getString("predecessorID"));
    }

    // Upload the current building, signing in and registering first
    @Test
    public void uploadBuilding() throws Exception {
        // The three-brick building is written to a temp file whose path Start opens. Local-user
        // has no account yet, so the upload stops at the register dialog.
        MainActivity main = Start.launch(file(building(0, 64, 128)));
        upload(main, "My tower");
        AppDriver.until(main, () -> ShadowDialog.getLatestDialog() instanceof RegisterDialog);
        View register = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) register.findViewById(R.id.UsernameEditText)).setText("builder");
        register.findViewById(R.id.RegisterButton).performClick();
        // This toast appears only after registration and the upload have both completed.
        AppDriver.until(main, () -> main.getString(R.string.your_building_has_been_successfully_shared).equals(ShadowToast.getTextOfLatestToast()));

        // The newest-first list is read straight from the server, so name, owner and piece count
        // are checked as stored rather than as displayed.
        JSONObject item = new JSONObject(call("load_buildings.php?page=1&filter=NEWEST&appvs=1")).getJSONArray("data").getJSONObject(0);
        assertEquals("My tower builder 3", item.getString("name") + " " + item.getString("username") + " " + item.getInt("piece_count"));
        // Stored files live at buildings/<user_id>/<id>.brk as BZip2-compressed JSON, and must
        // still hold all three pieces.
        String brk = BZip2Utils.decompress(fetch("buildings/" + item.getString("user_id") + "/" + item.getString("id") + ".brk"));
        assertEquals(3, new JSONObject(brk).getJSONArray("pieces").length());
    }

    // A username already taken is refused, and the screen is given back
    @Test
    public void registerWithTakenUsernameClosesThePreloader() throws Exception {
        // "builder" is taken by another token beforehand, so the register step for local-user is
        // refused with the message for response code 124.
        call("create_user_account.php", "username", "builder", "id_token", "someone-else");
        MainActivity main = Start.launch(file(building(0)));
        upload(main, "My tower");
        AppDriver.until(main, () -> ShadowDialog.getLatestDialog() instanceof RegisterDialog);
        View register = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) register.findViewById(R.id.UsernameEditText)).setText("builder");
        register.findViewById(R.id.RegisterButton).performClick();
        String taken = main.getString(R.string.msg_response_code_124);
        AppDriver.until(main, () -> ShadowDialog.getLatestDialog().findViewById(R.id.TextView) != null
                && taken.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.TextView)));
        // Once the refusal is shown, the preloader must be closed too, or it would keep covering
        // the screen.
        assertFalse(main.simplePreloaderDialog.isShowing());
    }

    // A face-select face is raw geometry, which the community refuses, showing its picture
    @Test
    public void uploadRawGeometryIsRefusedWithItsPicture() throws Exception {
        // Registering local-user up front means the upload goes through without a register dialog
        // and reaches the server's check on its content.
        call("create_user_account.php", "username", "builder", "id_token", "local-user");
        MainActivity main = Start.launch(file(building(0)));
        // Face select, a tap on the brick at height 64, and Merge together turn the picked face
        // into its own piece before the upload.
        AppDriver.tool(main, "face_select");
        AppDriver.tapAt(main, new Vector3(0, 64, 0));
        AppDriver.click(main, main.getWindow().getDecorView(), R.id.BTMerge);
        upload(main, "Face");
        String refused = main.getString(R.string.msg_response_code_126);
        AppDriver.until(main, () -> ShadowDialog.getLatestDialog().findViewById(R.id.TextView) != null
                && refused.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.TextView)));
        // The refused piece's picture stands after the message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.TextView);
        // Index 2 of the relative compound drawables is the end side, where the refused piece's
        // picture is placed.
        assertNotNull(message.getCompoundDrawablesRelative()[2]);
    }

    // My uploaded buildings, and removing one of mine
    @Test
    public void myUploadedBuildings() throws Exception {
        // Only Bridge belongs to local-user, so the "my buildings" list holds one item while the
        // server keeps both.
        share("alice", "Castle", building(0), null);
        share("local-user", "Bridge", building(0, 64), null);
        MainActivity main = Start.launch(null);
        View dialog = shareDialog(main);
        main.billingProvider.setPremiumPackPurchased(true);
        dialog.findViewById(R.id.showMyBuildingsButton).performClick();
        // The button starts BuildingsActivity by intent, and the test builds that activity from
        // the same intent.
        BuildingsActivity buildings = Robolectric.buildActivity(BuildingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = buildings.findViewById(R.id.GVCommunity);
        AppDriver.until(buildings, () -> grid.getAdapter().getCount() == 1);
        assertEquals("Bridge", name(grid, 0));

        grid.performItemClick(null, 0, 0);
        // Option 3 is removal, which has to be confirmed. The warning view shows when the list is
        // left empty, and the server then holds only alice's Castle.
        option(buildings, ShadowDialog.getLatestDialog().getWindow().getDecorView(), 3);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.BTConfirm).performClick();
        AppDriver.until(buildings, () -> buildings.findViewById(R.id.LLWarning).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(1, new JSONObject(call("load_buildings.php?page=1&filter=NEWEST&appvs=1")).getJSONArray("data").length());
    }

    // An upload without a name is refused before anything is sent
    @Test
    public void uploadWithoutName() throws Exception {
        MainActivity main = Start.launch(file(building(0)));
        // The missing name is caught on the device: the message dialog shows and the server still
        // holds no buildings.
        shareDialog(main).findViewById(R.id.btUpload).performClick();
        assertEquals(main.getString(R.string.you_need_to_provide_a_name), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.TextView));
        assertEquals(0, new JSONObject(call("load_buildings.php?page=1&filter=NEWEST&appvs=1")).getJSONArray("data").length());
    }

    /**
     * Opens the buildings screen as a paid user and its community tab, once the first page is in.
     */
    private static BuildingsActivity openCommunity(MainActivity main) throws Exception {
        // Setting the premium pack as purchased opens the purchase gate in front of the buildings
        // screen.
        main.billingProvider.setPremiumPackPurchased(true);
        main.findViewById(R.id.BPlaceBuilding).performClick();
        BuildingsActivity buildings = AppDriver.started(main, BuildingsActivity.class);
        // The community list is the tab tagged "tab-1". Its preloader hides once the first page
        // has loaded, which is what the wait relies on.
        buildings.findViewById(R.id.tabs_layout).findViewWithTag("tab-1").performClick();
        AppDriver.until(buildings, () -> !buildings.simplePreloaderDialog.isShowing());
        return buildings;
    }

    /**
     * Opens the upload dialog from the main menu as a paid user.
     */
    /**
     * Names the building in the share dialog, takes its screenshot and uploads it.
     */
    private static void upload(MainActivity main, String name) {
        // Order matters here: name, screenshot, one drawn frame so the screenshot HUD exists, its
        // confirm button, then upload.
        View dialog = shareDialog(main);
        ((EditText) dialog.findViewById(R.id.buildingNameEditText)).setText(name);
        dialog.findViewById(R.id.takeScreenshotButton).performClick();
        Start.frames(main, 1);
        AppDriver.click(main, main.findViewById(R.id.LLScreenshotHUD), R.id.BTConfirm);
        dialog.findViewById(R.id.btUpload).performClick();
    }

    /**
     * Opens the upload dialog from the main menu as a paid user and returns its root view.
     */
    private static View shareDialog(MainActivity main) {
        main.billingProvider.setPremiumPackPurchased(true);
        AppDriver.menu(main, R.id.BTUpload);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Opens the building dialog's options popup and picks one entry. One frame is then advanced so
     * the choice can take effect before any assertion.
     */
    private static void option(BuildingsActivity buildings, View dialog, int position) {
        dialog.findViewById(R.id.optionsButton).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
        AppDriver.frames(buildings, 1);
    }

    /**
     * Picks an entry of a combo box's drop-down, as the user does.
     */
    private static void choose(BuildingsActivity buildings, View comboBox, int position) {
        comboBox.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
        AppDriver.frames(buildings, 1);
    }

    private static String name(GridView grid, int position) throws Exception {
        // Items in the grid adapter are JSON objects, and their "name" field is what the tests
        // compare.
        return ((CommunityBuildingAdapter) grid.getAdapter()).getItem(position).getString("name");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A building file's JSON with one brick at each x.
     */
    private static JSONObject building(int... xs) throws Exception {
        JSONArray pieces = new JSONArray();
        for (int x : xs) {
            // Every brick has piece id 1 and a uid made from its x, so distinct xs give distinct
            // uids. Each sits at (x, 32, 0) with the identity rotation (0, 0, 0, 1) and the same
            // colour.
            pieces.put(new JSONObject().put("id", 1).put("uid", String.valueOf(x)).put("color", 0xD32F2F)
                    .put("pos", new JSONArray().put(x).put(32).put(0)).put("rot", new JSONArray().put(0).put(0).put(0).put(1)));
        }
        // Metadata piece_count always equals the number of xs passed in.
        return new JSONObject().put("metadata", new JSONObject().put("version", 7).put("type", "building").put("piece_count", xs.length)).put("pieces", pieces);
    }

    private static String file(JSONObject building) throws Exception {
        // A fresh temp file is written as UTF-8 JSON, and its path is what Start.launch opens.
        File file = File.createTempFile("building", ".brk");
        Files.write(file.toPath(), building.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Registers a user and shares a building as that user's app does.
     */
    private void share(String token, String name, JSONObject building, String predecessorId) throws Exception {
        // The username is the token with '-' turned into '_', so "local-user" registers as
        // "local_user".
        call("create_user_account.php", "username", token.replace("-", "_"), "id_token", token);
        // The predecessor is written into the caller's JSONObject before compression, so the
        // upload carries it inside the building data.
        if (predecessorId != null) building.getJSONObject("metadata").put("predecessorID", predecessorId);
        // Each upload sends a tiny image, app version 1, an empty purchase list and the compressed
        // building JSON.
        call("upload_building.php", "id_token", token, "name", name, "app_version", "1", "image_data", "AAAA",
                "building_data", BZip2Utils.compress(building.toString()), "purchases", "[]");
    }

    /**
     * A GET of the route, or a POST of the fields when there are any.
     */
    private String call(String route, String... fields) throws Exception {
        // The fields must come as name/value pairs. With no fields the request is a GET, and with
        // any fields it becomes a form POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + route).openConnection();
        if (fields.length > 0) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // Only the values are URL-encoded; the names are used as written. For example,
                // "user 2" goes out as "user+2".
                form.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The body is decoded as UTF-8. The JSON routes above then parse it as an object with a
        // "data" array.
        return new String(fetch(connection), StandardCharsets.UTF_8);
    }

    private byte[] fetch(String path) throws Exception {
        return fetch((HttpURLConnection) new URL(server.getUrl() + path).openConnection());
    }

    private static byte[] fetch(HttpURLConnection connection) throws Exception {
        // HttpURLConnection throws on an error status when the stream is opened, so a refused
        // request fails the test instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
