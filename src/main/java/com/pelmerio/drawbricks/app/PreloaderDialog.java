package com.pelmerio.drawbricks.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * The busy indicator shown while the app loads or waits: a spinner that cannot be dismissed by the
 * user, over the dimmed screen. The simple form is a small spinner that leaves the screen undimmed,
 * for short waits. The window is built on the first show, since activities create their
 * preloaders before they have a context.
 */
public class PreloaderDialog {
    private final Activity activity;
    private final boolean simple;
    private Dialog dialog;

    public PreloaderDialog(Activity activity) {
        this(activity, false);
    }

    public PreloaderDialog(Activity activity, boolean simple) {
        this.activity = activity;
        this.simple = simple;
    }

    /**
     * Must run on the UI thread. Showing while already shown, or once the activity is finishing,
     * does nothing.
     */
    public void show() {
        if (activity.isFinishing()) return;
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(new ProgressBar(activity, null, simple ?
                    android.R.attr.progressBarStyle : android.R.attr.progressBarStyleLarge));
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (simple) window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            else window.setDimAmount(0.6f);
        }
        if (!dialog.isShowing()) dialog.show();
    }

    public void showOnUiThread() {
        activity.runOnUiThread(this::show);
    }

    /**
     * Must run on the UI thread; closing a preloader that is not shown does nothing.
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void closeOnUiThread() {
        activity.runOnUiThread(this::close);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
