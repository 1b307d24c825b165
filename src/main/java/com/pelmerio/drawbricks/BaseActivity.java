/*
 * Shared base for the app's screens: it routes the volume keys to the music stream and hides the
 * navigation bar on create, on resume and whenever the window regains focus. It also exposes the
 * GL view and renderer that subclasses assign.
 */
package com.pelmerio.drawbricks;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.app.PreloaderDialog;

public class BaseActivity extends AppCompatActivity {

    /**
     * Both stay null here until a subclass sets them, and getActiveCamera throws if it is called
     * before renderer is set.
     */
    protected GLView glView;
    protected GLRenderer renderer;

    public final PreloaderDialog simplePreloaderDialog = new PreloaderDialog(this, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AppUtils.hideNavigationBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.hideNavigationBar(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) AppUtils.hideNavigationBar(this);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public Camera getActiveCamera() {
        return renderer.getCamera();
    }

    public GLView getGLView() {
        return glView;
    }
}
