/*
 * Shows a splash screen for SPLASH_TIMEOUT milliseconds, then starts MainActivity and finishes
 * itself. The delayed run() is removed in onStop and posted again in onRestart, so coming back to
 * the screen restarts the full wait. When launched by a VIEW intent, run() forwards a file path or
 * an http(s) URL as an extra. Lifecycle callbacks and the back key are also passed to the external
 * API.
 */
package com.pelmerio.drawbricks;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.lemon.api.LemonApi;

public class SplashScreenActivity extends AppCompatActivity implements Runnable {
    /**
     * Delay in milliseconds before run() fires.
     */
    private static final short SPLASH_TIMEOUT = 2000;

    private Handler handler;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The external API's return value decides whether the back key is consumed; every
            // other key takes the default path.
            return LemonApi.dispatchKeyEvent(this, event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LemonApi.onCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);

        AppUtils.hideNavigationBar(this);

        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so run() executes on the UI thread.
        handler = new Handler();
        handler.postDelayed(this, SPLASH_TIMEOUT);
    }

    @Override
    public void onDestroy() {
        LemonApi.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        LemonApi.onLowMemory(this);
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        LemonApi.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        LemonApi.onResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        LemonApi.onStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        LemonApi.onStop(this);
        super.onStop();
        // Removes the pending run() so MainActivity is not started while the splash is stopped;
        // onRestart posts it again.
        handler.removeCallbacks(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.postDelayed(this, SPLASH_TIMEOUT);
    }

    public void run() {
        Intent intent = new Intent(this, MainActivity.class);

        try {
            // Open file from intent.
            Intent intentData = getIntent();

            if (Intent.ACTION_VIEW.equals(intentData.getAction())) {
                Uri data = intentData.getData();

                if (data != null) {
                    String scheme = data.getScheme();

                    // A file URI passes its path as "filename". Any scheme beginning with "http"
                    // (http or https) passes the whole URI as "building_url". Other schemes start
                    // MainActivity without extras.
                    if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                        // Open a file received externally.
                        intent.putExtra("filename", data.getPath());
                    } else if (scheme.startsWith("http")) {
                        // Open URL received externally.
                        intent.putExtra("building_url", data.toString());
                    }
                }
            }
        } catch (Exception e) {
            // An exception while reading the intent is only printed; MainActivity still starts
            // with whatever extras were already added.
            e.printStackTrace();
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
}
