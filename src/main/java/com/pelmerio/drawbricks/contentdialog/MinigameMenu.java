/*
 * Non-cancelable dialog with one message line and an ad view, bound eagerly in the constructor;
 * the message can be set from any thread, and the Star view is hidden on each show once the no-ads
 * purchase is recorded.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class MinigameMenu extends CustomContentDialog {
    private final MainActivity activity;
    private TextView textView;

    public MinigameMenu(MainActivity activity) {
        super(activity, R.layout.minigame_menu, true);
        this.activity = activity;
        setCancelable(false);

        create();
    }

    @Override
    public void create() {
        textView = findViewById(R.id.TextView);

        loadAdView();
        created = true;
    }

    public void setMessage(int resId) {
        // Views may only be changed on the UI thread, so callers on other threads have the update
        // posted through the activity instead of applied directly.
        if (AppUtils.isUiThread()) textView.setText(resId);
        else activity.runOnUiThread(() -> textView.setText(resId));
    }

    @Override
    public void show() {
        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.Star).setVisibility(View.GONE);
        }

        super.show();
    }
}
