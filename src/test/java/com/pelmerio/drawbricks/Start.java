package com.pelmerio.drawbricks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the app as Android does, with Robolectric standing in for the device.
 * SplashScreenActivity (the launcher) is built and resumed, its delay runs out and it opens
 * MainActivity, which is built and resumed. With no display or GPU here, this class plays the
 * display: it reports the GL surface created and sized (a phone's screen) and has the renderer draw
 * a frame whenever the app asks for one, as the GL thread would.
 * <p>
 * Run: {@code mvn -q test -Dtest=Start [-Dstart.data=<file path or http(s) URL>]}. The data is
 * handed to SplashScreenActivity as a VIEW intent's data. It prints what is on screen and writes
 * a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class Start {

    /**
     * Launches the app; data (a file path or http(s) URL, or null) goes in a VIEW intent.
     */
    public static MainActivity launch(String data) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (data != null) {
            intent = new Intent(Intent.ACTION_VIEW, data.startsWith("http") ? Uri.parse(data) : Uri.fromFile(new File(data)));
        }
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GLRenderer renderer = main.getRenderer();
        View glView = main.getGLView();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, glView.getWidth(), glView.getHeight());
        frames(main, 2);
        return main;
    }

    /**
     * Lets count frames pass: the main thread's queue runs for one frame's time (16 ms), then the
     * renderer draws, as the GL thread would.
     */
    public static void frames(MainActivity main, int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getRenderer().onDrawFrame(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch(System.getProperty("start.data"));
        System.out.println("activity: " + main.getClass().getSimpleName()
                + ", pieces: " + main.getPieceCount()
                + ", tool: " + main.getActiveTool().getClass().getSimpleName());
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
