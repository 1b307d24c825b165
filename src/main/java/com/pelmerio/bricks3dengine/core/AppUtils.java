package com.pelmerio.bricks3dengine.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Small Android helpers shared by the activities and dialogs: toasts, popups, button state,
 * immersive mode and activity results delivered to callbacks.
 */
public class AppUtils {
    private static final String RESULT_FRAGMENT_TAG = "AppUtils.ActivityResults";

    public static Toast showToast(Context context, int resId) {
        return showToast(context, context.getString(resId));
    }

    public static Toast showToast(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * Disabled buttons are also dimmed, since custom button backgrounds often have no disabled
     * state of their own.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    public static PopupWindow showPopupWindow(View anchor, View contentView) {
        return showPopupWindow(anchor, contentView, 0, 0);
    }

    /**
     * Shows contentView in a focusable popup below the anchor. A width or height of 0 wraps the
     * content; other sizes are in dp.
     */
    public static PopupWindow showPopupWindow(View anchor, View contentView, int width, int height) {
        PopupWindow popupWindow = new PopupWindow(contentView,
                width > 0 ? (int) UnitUtils.dpToPx(width) : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? (int) UnitUtils.dpToPx(height) : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor, 0, 0, Gravity.START);
        return popupWindow;
    }

    /**
     * Hides the navigation and status bars in sticky immersive mode.
     */
    public static void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Registers the result launchers of an activity under the given keys. A headless fragment
     * added to the activity receives the results, so they reach the callbacks passed to
     * startActivityForResult. Call it from onCreate.
     */
    public static void registerActivityResultLaunchers(Activity activity, String... keys) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) fragmentManager.findFragmentByTag(RESULT_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            fragmentManager.beginTransaction().add(fragment, RESULT_FRAGMENT_TAG).commit();
            fragmentManager.executePendingTransactions();
        }
        fragment.keys = keys;
    }

    /**
     * Drops the launchers registered under keys and their pending callbacks. Call it from
     * onDestroy with the keys given to registerActivityResultLaunchers.
     */
    public static void unregisterActivityResultLaunchers(Activity activity, String... keys) {
        ResultFragment fragment = getResultFragment(activity);
        if (fragment == null) return;
        for (String key : keys) {
            int requestCode = fragment.getRequestCode(key);
            if (requestCode >= 0) fragment.callbacks.remove(requestCode);
        }
    }

    /**
     * Starts intent with the launcher registered under key. The callback gets the result data,
     * or null when the activity was cancelled.
     *
     * @throws IllegalStateException if no launcher was registered under key.
     */
    public static void startActivityForResult(Activity activity, String key, Intent intent, Callback<Intent> callback) {
        ResultFragment fragment = getResultFragment(activity);
        int requestCode = fragment != null ? fragment.getRequestCode(key) : -1;
        if (requestCode < 0) {
            throw new IllegalStateException("No activity result launcher registered for " + key);
        }
        fragment.callbacks.put(requestCode, callback);
        fragment.startActivityForResult(intent, requestCode);
    }

    private static ResultFragment getResultFragment(Activity activity) {
        return (ResultFragment) activity.getFragmentManager().findFragmentByTag(RESULT_FRAGMENT_TAG);
    }

    /**
     * Receives the activity results. The request code of a launcher is the index of its key.
     */
    @SuppressWarnings("deprecation")
    public static class ResultFragment extends Fragment {
        private String[] keys = new String[0];
        private final SparseArray<Callback<Intent>> callbacks = new SparseArray<>();

        private int getRequestCode(String key) {
            return Arrays.asList(keys).indexOf(key);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback<Intent> callback = callbacks.get(requestCode);
            if (callback == null) return;
            callbacks.remove(requestCode);
            callback.call(resultCode == Activity.RESULT_OK ? data : null);
        }
    }
}
