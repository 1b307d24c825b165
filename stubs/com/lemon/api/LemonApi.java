/*
 * Stand-in for the ad hooks com.lemon.api.LemonApi that the splash screen calls in each lifecycle
 * method (and MainActivity by reflection). No ad SDK is here: every hook does nothing, and a key is
 * reported as not handled.
 */
package com.lemon.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class LemonApi {
    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        return false;
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onLowMemory(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void showFullScreen() {
    }
}
