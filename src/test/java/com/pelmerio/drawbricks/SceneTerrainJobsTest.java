/*
 * Checks scene themes, the terrain generator and terrain sculpting on MainActivity as Start
 * launches it. For the generator, the test catches the for-result intent MainActivity fires and
 * builds TerrainGeneratorActivity from it. It then pumps that activity's renderer by hand with
 * frames and lays out popups with popup. Finally it passes the result back through receiveResult
 * using the same intent. Sculpting is measured with heightSum, the sum of every heightfield cell,
 * compared before and after each stroke that stroke makes.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.MaterialBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.app.SceneTheme;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.widget.CubicBezierView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Scene themes, the terrain generator (TerrainGeneratorActivity, started from the intent
 * MainActivity fires, its display played like Start plays MainActivity's, its result handed back)
 * and terrain sculpting, on the app as Start launches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class SceneTerrainJobsTest {
    /**
     * Each test gets a fresh folder for the .brk files it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Lets frames of the terrain generator's display pass. */
    private static void frames(TerrainGeneratorActivity generator, int count) {
        // Each frame advances the main looper by 16 ms and then draws once on the generator's
        // renderer with a null GL context.
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            generator.getRenderer().onDrawFrame(null);
        }
        // A final idle runs whatever the last frame posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the terrain generator from the main menu, as Android starts it, and shows its surface. */
    private static TerrainGeneratorActivity openGenerator(MainActivity main, ShadowActivity.IntentForResult[] started) {
        // The generator intent is kept in started[0], an array used as an out parameter, so a test
        // can later hand the result back with the same intent.
        AppDriver.menu(main, R.id.BTTerrain);
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        TerrainGeneratorActivity generator = Robolectric.buildActivity(TerrainGeneratorActivity.class, started[0].intent).setup().get();
        generator.getRenderer().onSurfaceCreated(null, null);
        // The surface size comes from the generator's GL view, so the renderer sees the same size
        // as the laid-out view.
        generator.getRenderer().onSurfaceChanged(null, generator.getGLView().getWidth(), generator.getGLView().getHeight());
        frames(generator, 2);
        return generator;
    }

    /** The content of the popup window last shown, laid out as its window would. */
    private static View popup(TerrainGeneratorActivity generator) {
        View content = shadowOf(generator.getApplication()).getLatestPopupWindow().getContentView();
        // Robolectric does not lay out popup windows, so the content is measured within at most
        // 1200 by 1000 px and laid out. Without this, sizes such as the curve view's width and
        // height read later would be zero.
        content.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        return content;
    }

    /**
     * Adds up every cell of the terrain heightfield. A rise or fall anywhere moves the sum, which
     * the sculpting test compares after each stroke.
     */
    private static float heightSum(MainActivity main) {
        HeightfieldGeometry geometry = (HeightfieldGeometry) main.getTerrainManager().getTerrainMesh().getGeometry();
        float sum = 0;
        for (int x = 0; x < geometry.getWidth(); x++) {
            for (int z = 0; z < geometry.getDepth(); z++) sum += geometry.getHeightAt(x, z);
        }
        return sum;
    }

    /** A sculpt stroke: press at x0, hold until the touch timer is ready, move to x1, lift. */
    private static void stroke(MainActivity main, String mode, float x0, float x1, float y) {
        View options = main.findViewById(R.id.LayoutToolOptions);
        // The mode button is clicked only when it is not already selected.
        if (!options.findViewWithTag("MODE_" + mode).isSelected()) options.findViewWithTag("MODE_" + mode).performClick();
        AppDriver.touch(main, MotionEvent.ACTION_DOWN, x0, y);
        // The 500 ms pause between press and move lets the touch timer become ready before the
        // finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.touch(main, MotionEvent.ACTION_MOVE, x1, y);
        AppDriver.touch(main, MotionEvent.ACTION_UP, x1, y);
        // One frame is drawn so the stroke's effect reaches the heightfield before heights are
        // summed.
        Start.frames(main, 1);
    }

    // Every scene theme sets the background of its kind, the fog, the light and precipitation
    @Test
    public void sceneThemesSetBackgroundFogLightAndPrecipitation() throws Exception {
        MainActivity main = Start.launch(null);
        SceneTheme[] themes = main.getSceneThemeHelper().getSceneThemes();
        for (int i = 0; i < themes.length; i++) {
            AppDriver.menu(main, R.id.BTSceneTheme);
            Dialog dialog = ShadowDialog.getLatestDialog();
            LinearLayout rows = dialog.findViewById(R.id.contentView);
            ((ViewGroup) rows.getChildAt(i / 5)).getChildAt(i % 5).performClick();
            Start.frames(main, 1);
            assertFalse(dialog.isShowing());

            SceneTheme theme = themes[i];
            Scene scene = main.getScene();
            Background background = scene.getBackground();
            // The default branch covers every remaining theme type, which must use a starfield
            // material.
            switch (theme.type) {
                case COLOR:
                    assertEquals(theme.color, ((ColorBackground) background).getColor());
                    break;
                case TEXTURE:
                    assertNotNull(((TextureBackground) background).getTexture());
                    break;
                case CUBEMAP:
                    assertTrue(((TextureBackground) background).getTexture() instanceof CubeTexture);
                    break;
                case SKY:
                    assertTrue(((MaterialBackground) background).getMaterial() instanceof SkyMaterial);
                    break;
                default:
                    assertTrue(((MaterialBackground) background).getMaterial() instanceof StarfieldMaterial);
            }
            assertEquals(theme.getInterpolatedColor(), scene.getFog().getColor());
            assertEquals(theme.lightColor, ((Light) scene.getChildByName("PrimaryLight")).getColor());
            // precipitationManager is a private field read by reflection. It must be non-null
            // exactly when the theme has precipitation.
            java.lang.reflect.Field precipitation = main.getSceneThemeHelper().getClass().getDeclaredField("precipitationManager");
            precipitation.setAccessible(true);
            assertEquals(theme.precipitation != null, precipitation.get(main.getSceneThemeHelper()) != null);
            // The chosen theme id is stored in the preferences under scene_theme.
            assertEquals(theme.id, main.getPreferences().getString("scene_theme", null));
        }
        // The thumbnails drawn off screen for cube map, sky and starfield themes all arrive.
        AppDriver.menu(main, R.id.BTSceneTheme);
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.contentView);
        // The wait ends only when no thumbnail ImageView still carries a tag; a cleared tag is
        // taken as the arrival of that thumbnail.
        AppDriver.until(main, () -> {
            for (int i = 0; i < themes.length; i++) {
                if (((ViewGroup) rows.getChildAt(i / 5)).getChildAt(i % 5).findViewById(R.id.ivThumbnail).getTag() != null) return false;
            }
            return true;
        });
    }

    // Generate a height map with settings, curve, colours and scatter, then build it in the scene
    @Test
    public void terrainGeneratorBuildsTerrainWaterAndScatterInTheScene() throws Exception {
        MainActivity main = Start.launch(null);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TerrainGeneratorActivity generator = openGenerator(main, started);
        View screen = generator.getWindow().getDecorView();
        ImageView map = generator.findViewById(R.id.ImageView);
        // The height map preview is generated after the activity starts, so the test waits for the
        // ImageView to get a drawable.
        AppDriver.until(main, () -> map.getDrawable() != null);

        // Settings: a higher maximum height, larger elements, the curve's first handle dragged to
        // the middle; the curve is kept for the next time the settings open.
        AppDriver.clickText(screen, generator.getString(R.string.settings));
        View settings = popup(generator);
        ((ViewGroup) settings.findViewById(R.id.MaxHeightNumberPicker)).getChildAt(2).performClick();
        ((ViewGroup) settings.findViewById(R.id.ElementSizeNumberPicker)).getChildAt(2).performClick();
        CubicBezierView curve = settings.findViewById(R.id.CubicBezierView);
        // The curve is drawn inside a 10 dp inset. At xxhdpi, density is 3, so the inset is 30 px,
        // and w and h are the view size minus 60 px.
        float inset = 10 * curve.getResources().getDisplayMetrics().density, w = curve.getWidth() - 2 * inset, h = curve.getHeight() - 2 * inset;
        float[] handle = curve.getPoints();
        // Handle coordinates run from 0 to 1 with y up. Screen y grows downward, so 1 - y is used:
        // a handle at y 1 maps to the top inset.
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, inset + handle[0] * w, inset + (1 - handle[1]) * h, 0));
        // Dragging to the centre of the drawing area moves the handle to about (0.5, 0.5).
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, inset + w / 2, inset + h / 2, 0));
        settings.findViewById(R.id.BTApply).performClick();
        AppDriver.clickText(screen, generator.getString(R.string.generate));
        frames(generator, 2);
        AppDriver.clickText(screen, generator.getString(R.string.settings));
        // Reopening the settings must show the dragged handle's x still at 0.5, within 0.02.
        assertEquals(0.5f, ((CubicBezierView) popup(generator).findViewById(R.id.CubicBezierView)).getPoints()[0], 0.02f);

        // Colours: the first layer takes the first colour of the picker's palette.
        AppDriver.clickText(screen, generator.getString(R.string.colors));
        ((ListView) popup(generator)).performItemClick(null, 0, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        View swatch = ((ViewGroup) picker.findViewById(com.pelmerio.bricks3dengine.R.id.color_picker_palette)).getChildAt(0);
        // The swatch's colour is read before clicking it so it can be compared with the terrain's
        // first colour after the build.
        int colour = ((ColorDrawable) swatch.getBackground()).getColor();
        swatch.performClick();
        picker.findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();

        // Scatter: the first element (trees) at full amount, then scatter again.
        AppDriver.clickText(screen, generator.getString(R.string.scatter));
        View scatter = popup(generator);
        ListView elements = scatter.findViewById(R.id.ListView);
        // The row view comes straight from the adapter's getView, since the ListView inside the
        // popup is not populated by a layout pass.
        SeekBar amount = elements.getAdapter().getView(0, null, elements).findViewById(R.id.SBAmount);
        // The engine SeekBar's listener is called with its inner Android SeekBar, progress 100 and
        // fromUser true, as a user drag would do.
        amount.onProgressChanged((android.widget.SeekBar) amount.getChildAt(0), 100, true);
        scatter.findViewById(R.id.BTGenerate).performClick();
        frames(generator, 2);

        AppDriver.clickText(screen, generator.getString(R.string.done));
        assertTrue(generator.isFinishing());
        Intent result = shadowOf(generator).getResultIntent();
        // The generator's result code and intent are delivered to MainActivity as the result for
        // the original request intent.
        shadowOf(main).receiveResult(started[0].intent, shadowOf(generator).getResultCode(), result);
        Start.frames(main, 2);

        TerrainManager terrain = main.getTerrainManager();
        assertTrue(main.hasTerrain());
        // The built terrain must hold exactly the height map the generator returned in the
        // heightMap extra.
        assertTrue(Arrays.equals(result.getIntArrayExtra("heightMap"), terrain.getHeightMapAsIntArray()));
        assertEquals(15000, terrain.getMaxHeight());
        assertEquals(640, terrain.getElementSize());
        assertEquals(colour, terrain.getColors()[0]);
        assertTrue(main.getScene().getChildren().contains(terrain.getWaterMesh()));
        // A piece count above zero shows the scattered elements were placed as pieces.
        assertTrue(main.getPieceCount() > 0);
        assertTrue(main.findViewById(R.id.BTToolTerrainSculpt).isShown());
        // Building the terrain is recorded in the undo history.
        assertFalse(main.historyManager.isEmpty());
    }

    // Backing out of the terrain generator leaves the scene as it was
    @Test
    public void backingOutOfTheGeneratorKeepsTheScene() throws Exception {
        File file = folder.newFile("two.brk");
        Files.write(file.toPath(), LaunchTest.BUILDING.getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(file.getPath());
        // Waits until both bricks of BUILDING are loaded, so the later count of 2 shows the scene
        // was kept.
        AppDriver.until(main, () -> main.getPieceCount() == 2);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TerrainGeneratorActivity generator = openGenerator(main, started);
        AppDriver.clickText(generator.getWindow().getDecorView(), generator.getString(R.string.back));
        assertTrue(generator.isFinishing());
        // The result is handed back whatever code Back left, as Android would deliver it.
        shadowOf(main).receiveResult(started[0].intent, shadowOf(generator).getResultCode(), shadowOf(generator).getResultIntent());
        Start.frames(main, 1);
        assertFalse(main.hasTerrain());
        assertEquals(2, main.getPieceCount());
    }

    // Raise, flatten, lower and blur a flat terrain
    @Test
    public void sculptingRaisesFlattensLowersAndBlursTheTerrain() throws Exception {
        StringBuilder heights = new StringBuilder();
        // Writes HEIGHT_MAP_SIZE squared comma-separated heights, all 200, making a flat terrain.
        for (int i = 0; i < TerrainManager.HEIGHT_MAP_SIZE * TerrainManager.HEIGHT_MAP_SIZE; i++) heights.append(i > 0 ? "," : "").append(200);
        File file = folder.newFile("flat.brk");
        // The file has no pieces and has water turned off. Its metadata flags has_terrain, so
        // loading builds the terrain from height_map.
        Files.write(file.toPath(), ("{\"metadata\":{\"version\":7,\"type\":\"building\",\"has_terrain\":true},\"pieces\":[],"
                + "\"terrain\":{\"height_map\":[" + heights + "],\"colors\":[1,2,3,4,5,6],\"show_water\":false,\"element_size\":128}}").getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(file.getPath());
        AppDriver.until(main, main::hasTerrain);
        AppDriver.click(main, main.getWindow().getDecorView(), R.id.BTToolTerrainSculpt);
        // The dialog the sculpt tool opens is dismissed, so the touches that follow reach the GL
        // view.
        ShadowDialog.getLatestDialog().dismiss();
        // The terrain is seen from far away; sculpting reaches only nearer ground.
        for (int i = 0; i < 8; i++) ((ViewGroup) main.findViewById(R.id.BTArea)).getChildAt(0).performClick();
        Start.frames(main, 1);

        float flat = heightSum(main);
        // Strokes are placed relative to the centre of the GL view.
        float cx = main.getGLView().getWidth() / 2f, cy = main.getGLView().getHeight() / 2f;
        stroke(main, "RAISE", cx, cx + 40, cy);
        float raised = heightSum(main);
        assertTrue(raised > flat);
        // The ground rose under the finger.
        main.raycaster.setFromMotionEventAndCamera(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0), main.getCamera());
        assertTrue(main.raycaster.intersectObject(main.getTerrainManager().getTerrainMesh()).point.y > 200);
        // Flattening from untouched ground onto the raised spot brings it back down.
        stroke(main, "FLATTEN", cx - 400, cx + 40, cy);
        assertTrue(heightSum(main) < raised);
        float flattened = heightSum(main);
        // The lower stroke is 400 px right of centre, away from the raised spot, so the drop in
        // the sum comes from new ground.
        stroke(main, "LOWER", cx + 400, cx + 440, cy);
        float lowered = heightSum(main);
        assertTrue(lowered < flattened);
        // Blurring the lowered spot fills it from the ground around it.
        stroke(main, "BLUR", cx + 440, cx + 440, cy);
        assertTrue(heightSum(main) > lowered);
        // Blurring the far edge, where no cell has all its neighbours, keeps its heights.
        float[] edge = AppDriver.screenPoint(main, new Vector3(0, 200, -8160));
        stroke(main, "BLUR", edge[0], edge[0], edge[1]);
        // A single NaN cell would make the whole sum NaN, so this checks that blurring at the edge
        // produced no NaN heights.
        assertFalse(Float.isNaN(heightSum(main)));
        // The strokes are recorded so they can be undone.
        assertTrue(main.historyManager.canUndo());
    }
}
