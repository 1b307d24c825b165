package com.pelmerio.drawbricks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * User input for tests of the app launched by {@link Start#launch}: touches on the 3D view at a
 * screen point, clicks on views, and waiting for background work while frames pass.
 */
public class AppDriver {

    /**
     * Empties FileProvider's static path cache, as a new app process starts with: each test's
     * files live under another folder, but the cache outlives a test in the same class loader.
     */
    public static void newProcess() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A building file's JSON holding the given piece entries (each a JSON object).
     */
    public static String scene(String... pieces) {
        return "{\"metadata\":{\"version\":7,\"type\":\"building\"},\"pieces\":[" + String.join(",", pieces) + "]}";
    }

    /**
     * Writes the JSON to dir/scene.brk, launches the app with that file as a VIEW intent's data
     * and waits until it is open.
     */
    public static MainActivity launchWith(File dir, String json) throws Exception {
        File file = new File(dir, "scene.brk");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        MainActivity main = Start.launch(file.getPath());
        until(main, () -> !main.preloaderDialog.isShowing());
        return main;
    }

    /**
     * Dispatches one touch event (MotionEvent.ACTION_*) at screen point x, y to the GL view.
     */
    public static void touch(MainActivity main, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        main.getGLView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A tap at x, y on the GL view, then one frame.
     */
    public static void tap(MainActivity main, float x, float y) {
        touch(main, MotionEvent.ACTION_DOWN, x, y);
        touch(main, MotionEvent.ACTION_UP, x, y);
        Start.frames(main, 1);
    }

    /**
     * A one-finger drag on the GL view from x0, y0 to x1, y1 in the given number of moves.
     */
    public static void drag(MainActivity main, float x0, float y0, float x1, float y1, int steps) {
        touch(main, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            touch(main, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(main, MotionEvent.ACTION_UP, x1, y1);
        Start.frames(main, 1);
    }

    /**
     * A two-finger pinch on the GL view centred at x, y, the fingers' gap going from fromGap to
     * toGap in the given number of moves.
     */
    public static void pinch(MainActivity main, float x, float y, float fromGap, float toGap, int steps) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(main, MotionEvent.ACTION_DOWN, x - fromGap / 2, y);
        for (int i = 0; i <= steps; i++) {
            touch2(main, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, x, y, fromGap + (toGap - fromGap) * i / steps);
        }
        touch2(main, MotionEvent.ACTION_POINTER_UP | second, x, y, toGap);
        touch(main, MotionEvent.ACTION_UP, x - toGap / 2, y);
        Start.frames(main, 1);
    }

    private static void touch2(MainActivity main, int action, float x, float y, float gap) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = x + (i == 0 ? -gap : gap) / 2;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        main.getGLView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The screen point where the camera shows a world point.
     */
    public static float[] screenPoint(MainActivity main, Vector3 world) {
        return screenPoint(main.getCamera(), world);
    }

    /**
     * The screen point where a camera (e.g. a minigame's, the renderer's active one) shows a
     * world point.
     */
    public static float[] screenPoint(Camera camera, Vector3 world) {
        camera.updateMatrix();
        Vector3 ndc = world.clone().applyMatrix4(camera.inverseMatrix).applyMatrix4(camera.projectionMatrix);
        return new float[]{camera.viewport.x + (ndc.x + 1) / 2 * camera.viewport.width,
                camera.viewport.y + (1 - ndc.y) / 2 * camera.viewport.height};
    }

    /**
     * A tap where the camera shows the world point, then one frame.
     */
    public static void tapAt(MainActivity main, Vector3 world) {
        float[] p = screenPoint(main, world);
        tap(main, p[0], p[1]);
    }

    /**
     * Taps the toolbar button of the tool with that key ("move", "settings"…), then one frame.
     */
    public static void tool(MainActivity main, String key) {
        assertTrue(key, main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_" + key).performClick());
        Start.frames(main, 1);
    }

    /**
     * Clicks the view with that id under root (an activity's or a dialog's view), then one frame.
     */
    public static void click(MainActivity main, View root, int id) {
        View view = root.findViewById(id);
        assertTrue("no view " + id, view != null && view.performClick());
        Start.frames(main, 1);
    }

    /**
     * Clicks the one view under root that shows that text (buttons that have no id).
     */
    public static void clickText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no single view " + text, views.size() == 1 && views.get(0).performClick());
    }

    /**
     * Opens the main menu with its button on the toolbar and clicks the menu entry with that id.
     */
    public static void menu(MainActivity main, int id) {
        ((ViewGroup) main.findViewById(R.id.LayoutMenuButton)).getChildAt(0).performClick();
        click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /**
     * Builds and resumes the activity that main last started for a result (the screen Android
     * would open); one with a 3D view gets its surface, as Start gives main's.
     */
    public static <T extends Activity> T started(MainActivity main, Class<T> type) {
        T activity = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        if (activity instanceof BaseActivity && ((BaseActivity) activity).getGLView() != null) {
            View glView = ((BaseActivity) activity).getGLView();
            ((BaseActivity) activity).getRenderer().onSurfaceCreated(null, null);
            ((BaseActivity) activity).getRenderer().onSurfaceChanged(null, glView.getWidth(), glView.getHeight());
        }
        return activity;
    }

    /**
     * Hands the result of an activity that finished back to main, as Android does, then one frame.
     */
    public static void result(MainActivity main, Activity finished) {
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Start.frames(main, 1);
    }

    /**
     * Presses and releases the Back key, then one frame.
     */
    public static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Start.frames(main, 1);
    }

    /**
     * The pieces in the scene.
     */
    public static List<PieceView> pieces(MainActivity main) {
        List<PieceView> pieces = new ArrayList<>();
        for (Object3D object : main.objects) {
            if (PieceHelper.isPiece(object)) pieces.add((PieceView) object.getTag());
        }
        return pieces;
    }

    /**
     * Lets frames pass until the condition holds (background loads, downloads); fails after 15 s.
     * A condition that reads a list still being filled by a background load is tried again.
     */
    public static void until(BaseActivity activity, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            frames(activity, 1);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    /**
     * Start.frames for any activity with a 3D view: its queue runs for a frame's time, then its
     * renderer draws.
     */
    public static void frames(BaseActivity activity, int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getRenderer().onDrawFrame(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
