/*
 * Runs the jobs of the development menu on MainActivity as Start launches it. Each test opens the
 * menu, clicks an entry, may fill and confirm the follow-up dialog, waits for the preloader to
 * close, and then checks the files written to the temp, root or piece-image folders, or the scene
 * itself. The batch jobs read a "buildings" folder in the gallery directory, which bundled fills
 * by copying from the project's assets using a path relative to the working directory. For the two
 * entries that start other activities, the test builds each activity from the fired intent and
 * draws its GL renderer by hand, advancing the main looper 16 ms per frame.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The development menu, opened from the main menu of the app as Start launches it: scene and
 * character exports, re-saving the bundled buildings, the maze, scene info, and the two
 * activities it starts (driven from the intents it fires, their GL surface played as Start does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class DevelopmentMenuJobsTest {
    /**
     * A new folder is made for each test and deleted after it. Only the scene export test uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the development menu from the main menu and clicks the entry with that id. */
    private static void devMenu(MainActivity main, int id) {
        // Opens the development dialog from the main menu and clicks one of its entries.
        AppDriver.menu(main, R.id.BTDevelopment);
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    private static void confirm(MainActivity main, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null text leaves the field as the dialog filled it, for dialogs that only need
        // confirming.
        if (text != null) ((EditText) dialog.findViewById(com.pelmerio.bricks3dengine.R.id.editText)).setText(text);
        AppDriver.click(main, dialog.getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.BTConfirm);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(com.pelmerio.bricks3dengine.R.id.TextView)).getText().toString();
    }

    /** A bundled building copied into the gallery's "buildings" folder, where the batch jobs read. */
    private static File bundled(String name) throws Exception {
        File dir = new File(FileManager.getGalleryDir(RuntimeEnvironment.getApplication()), "buildings");
        dir.mkdirs();
        File file = new File(dir, name);
        // Files.copy without a REPLACE option throws if the target exists, so each name is copied
        // at most once per test.
        Files.copy(Paths.get("src/main/assets/buildings", name), file.toPath());
        return file;
    }

    /** Plays the GL surface of another activity as Start does for MainActivity; frames are drawn by draw. */
    private static GLRenderer surface(BaseActivity activity) {
        GLRenderer renderer = activity.getRenderer();
        // Null GL objects are passed, and the surface is sized to the activity's GL view so touch
        // coordinates map the same way as on screen.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, activity.getGLView().getWidth(), activity.getGLView().getHeight());
        return renderer;
    }

    private static void draw(GLRenderer renderer, int frames) {
        for (int i = 0; i < frames; i++) {
            // Idling 16 ms before each frame lets posted UI work and timers run between frames, at
            // about sixty frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            renderer.onDrawFrame(null);
        }
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Export the scene as JSON and as OBJ
    @Test
    public void sceneExportsWriteJsonAndObjToTemp() throws Exception {
        File file = folder.newFile("two.brk");
        // LaunchTest.BUILDING is a two-piece building, so the export must list two children.
        Files.write(file.toPath(), LaunchTest.BUILDING.getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(file.getPath());
        AppDriver.until(main, () -> main.getPieceCount() == 2);
        // Both exports write into the "scene" folder under temp, with the name confirmed in the
        // dialog.
        File dir = new File(FileManager.getTempDir(main), "scene");

        devMenu(main, R.id.BTExportJSON);
        confirm(main, "scene");
        AppDriver.until(main, () -> !main.preloaderDialog.isShowing());
        assertEquals(main.getString(R.string.successfully_saved_file), ShadowToast.getTextOfLatestToast());
        JSONArray children = new JSONObject(FileUtils.readString(new File(dir, "scene.json"))).getJSONArray("children");
        assertEquals(2, children.length());
        // Exported objects are named Brick-1, Brick-2, and so on, the same names the OBJ groups
        // use below.
        assertEquals("Brick-1", children.getJSONObject(0).getString("name"));

        devMenu(main, R.id.BTExportOBJ);
        confirm(main, "scene");
        AppDriver.until(main, () -> !main.preloaderDialog.isShowing());
        String obj = FileUtils.readString(new File(dir, "scene.obj"));
        assertTrue(obj.startsWith("mtllib scene.mtl") && obj.contains("o Brick-1") && obj.contains("o Brick-2"));
        // The MTL must give a diffuse colour line for the brick's material.
        assertTrue(FileUtils.readString(new File(dir, "scene.mtl")).contains("Kd 1.000000 0.000000 0.000000"));
        // Each export empties temp first.
        assertFalse(new File(dir, "scene.json").exists());
    }

    // Export the open character, then all bundled characters
    @Test
    public void characterExportsWriteTheCharacterModel() throws Exception {
        MainActivity main = Start.launch(bundled("character-1.brk").getPath());
        AppDriver.until(main, () -> main.getPieceCount() == 1);
        // The character model is written to temp as 2_1.json by both the single and the batch
        // export.
        File model = new File(FileManager.getTempDir(main), "2_1.json");

        devMenu(main, R.id.BTExportCharacter);
        AppDriver.until(main, () -> !main.preloaderDialog.isShowing());
        Geometry geometry = (Geometry) JSONLoader.load(model);
        // A non-empty bone array shows the skinned character was written, not just a plain mesh.
        assertTrue(geometry.getBones().length > 0);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.character_exporter_texture_view) != null);

        // Deleting the model first means the batch below has to write it again.
        model.delete();
        devMenu(main, R.id.BTExportCharacters);
        confirm(main, null);
        AppDriver.until(main, () -> !main.preloaderDialog.isShowing() && ShadowDialog.getLatestDialog().isShowing());
        // The count after ": " is how many characters were processed, here the one bundled
        // character.
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith(": 1"));
        assertTrue(((Geometry) JSONLoader.load(model)).getBones().length > 0);
        // The batch leaves the scene empty.
        assertEquals(0, main.getPieceCount());
    }

    // Re-save all bundled buildings
    @Test
    public void resaveWritesEachBundledBuildingToRootBuildings() throws Exception {
        bundled("vehicle-1.brk");
        // A third, non-bundled building sits next to the two bundled ones. The count of 2 and the
        // missing mine.brk show it is not re-saved.
        Files.write(new File(bundled("building-1.brk").getParentFile(), "mine.brk").toPath(), LaunchTest.BUILDING.getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(null);
        devMenu(main, R.id.BTResaveBuildings);
        confirm(main, null);
        AppDriver.until(main, () -> !main.preloaderDialog.isShowing() && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith(": 2"));
        // The screen is kept on only while the batch runs.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File out = new File(FileManager.getRootDir(main), "buildings");
        assertEquals(2, out.list().length);
        JSONObject vehicle = new JSONObject(FileUtils.readString(new File(out, "vehicle-1.brk")));
        // The re-saved vehicle keeps all six of its pieces.
        assertEquals(6, vehicle.getJSONArray("pieces").length());
        assertFalse(new File(out, "mine.brk").exists());
    }

    // With no bundled buildings in the gallery nothing is written
    @Test
    public void resaveWithoutBuildingsFolderProcessesNothing() throws Exception {
        MainActivity main = Start.launch(null);
        devMenu(main, R.id.BTResaveBuildings);
        confirm(main, null);
        AppDriver.until(main, () -> !main.preloaderDialog.isShowing() && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith(": 0"));
        // With no source folder, the output "buildings" folder is not created either.
        assertFalse(new File(FileManager.getRootDir(main), "buildings").exists());
    }

    // Generate a maze
    @Test
    public void mazeBuildsCentredWalls() throws Exception {
        MainActivity main = Start.launch(null);
        devMenu(main, R.id.BTMaze);
        // The dialog is captured right after the click, so the wait is on the maze preloader
        // rather than on whatever dialog shows later.
        Dialog preloader = ShadowDialog.getLatestDialog();
        AppDriver.until(main, () -> !preloader.isShowing());
        Box3 bounds = new Box3(), box = new Box3();
        int walls = 0;
        for (Object3D object : main.objects) {
            // Only scene objects that are pieces count. Their tag is the PieceView holding the
            // piece and its meshes.
            if (!PieceHelper.isPiece(object)) continue;
            PieceView wall = (PieceView) object.getTag();
            assertTrue(wall.piece instanceof TransformablePiece);
            // All walls share collider y 576, while their drawn mesh starts at ground level.
            assertEquals(576, wall.colliderMesh.position.y, 0.01f);
            bounds.union(wall.computeBoundingBox(box));
            // Each wall, as drawn, stands on the ground and is one 384-unit grid cell thick.
            Box3 drawn = new Box3().setFromObject(wall.viewMesh);
            assertEquals(0, drawn.min.y, 1);
            assertEquals(384, Math.min(drawn.getSize().x, drawn.getSize().z), 1);
            walls++;
        }
        // Above 100 walls shows the whole maze was built, and the union box centred within 1 unit
        // of the origin in x and z shows it was placed around the centre.
        assertTrue(walls > 100);
        Vector3 centre = bounds.getCenter();
        assertEquals(0, centre.x, 1);
        assertEquals(0, centre.z, 1);
    }

    // Scene info
    @Test
    public void sceneInfoShowsTheCamera() {
        MainActivity main = Start.launch(null);
        devMenu(main, R.id.BTSceneInfo);
        // The info text gives the camera position rounded to whole units.
        Vector3 p = main.getCamera().position;
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSceneInfo)).getText().toString();
        assertTrue(text, text.startsWith("Camera | Pos: " + Math.round(p.x) + ", " + Math.round(p.y) + ", " + Math.round(p.z) + " | Rot: "));
    }

    // Character animation viewer
    @Test
    public void animationViewerSwitchesAndRemembersTheCharacter() {
        MainActivity main = Start.launch(null);
        devMenu(main, R.id.BTAnimationViewer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CharacterAnimationActivity viewer = Robolectric.buildActivity(CharacterAnimationActivity.class, intent).setup().get();
        // The surface is created and sized but no frame has been drawn yet.
        GLRenderer renderer = surface(viewer);
        // A touch before the first frame has built the widgets is ignored.
        tap(viewer.getGLView(), 100, 36);
        draw(renderer, 2);
        // The model shown for the remembered or default character, kept to check that it gets
        // replaced.
        SkinnedMesh shown = skinnedMesh(renderer);
        // The character box heads the timeline at the top left; its list opens below it.
        tap(viewer.getGLView(), 100, 36);
        draw(renderer, 1);
        tap(viewer.getGLView(), 100, 229);
        draw(renderer, 2);
        // The chosen character is stored in the activity's private preferences under char_name,
        // which is how it is remembered.
        assertEquals("2_1", viewer.getPreferences(Context.MODE_PRIVATE).getString("char_name", null));
        assertNotSame(shown, skinnedMesh(renderer));
    }

    /** The one character model in the viewer's scene. */
    private static SkinnedMesh skinnedMesh(GLRenderer renderer) {
        SkinnedMesh mesh = null;
        for (Object3D child : renderer.getScene().getChildren()) {
            if (child instanceof SkinnedMesh) {
                // The viewer's scene may hold at most one character model at a time.
                assertTrue(mesh == null);
                mesh = (SkinnedMesh) child;
            }
        }
        return mesh;
    }

    // Piece image generator
    @Test
    public void pieceImageGeneratorWritesAnImageEachPiece() throws Exception {
        MainActivity main = Start.launch(null);
        devMenu(main, R.id.BTPieceImages);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PieceImageGeneratorActivity generator = Robolectric.buildActivity(PieceImageGeneratorActivity.class, intent).setup().get();
        GLRenderer renderer = surface(generator);
        AppDriver.clickText(generator.getWindow().getDecorView(), generator.getString(R.string.piece_images));
        // Images are rendered as frames are drawn, so frames are drawn until the preloader closes,
        // with a 60-second wall-clock limit.
        long deadline = System.currentTimeMillis() + 60000;
        while (generator.simplePreloaderDialog.isShowing()) {
            assertTrue(System.currentTimeMillis() < deadline);
            draw(renderer, 1);
        }
        // Idling runs the UI updates the last frame posted, before the folder, grid and text are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        int expected = 0;
        for (Piece piece : main.getPieceHelper().getPieces()) {
            // Only pieces with an id below 10000 get an image, so these are the only ones counted.
            if (piece.getId() < 10000) expected++;
        }
        File dir = FileManager.getPieceImageDir(generator);
        assertEquals(expected, dir.list().length);
        Bitmap image = BitmapFactory.decodeFile(new File(dir, "1.png").getPath());
        // Each image is 144 by 144 pixels, as checked on piece 1.
        assertEquals(144, image.getWidth());
        assertEquals(144, image.getHeight());
        assertEquals(expected, ((GridView) generator.findViewById(R.id.GridView)).getAdapter().getCount());
        assertEquals("Finished, " + expected + " pieces processed", ((TextView) generator.findViewById(R.id.TextView)).getText().toString());
    }
}
