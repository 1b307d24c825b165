/*
 * Non-cancelable dialog with an icon and a message that can be updated from any thread; each
 * setter applies at once on the UI thread or posts the change there.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class MessageDialog extends CustomContentDialog {
    private final MainActivity activity;
    private ImageView imageView;
    private TextView textView;


    public MessageDialog(MainActivity activity) {
        super(activity, R.layout.message_dialog, true);
        this.activity = activity;
        // Back presses and outside taps cannot close it.
        setCancelable(false);
        // Runs in the constructor, so imageView and textView are already set when any setter runs.
        create();
    }

    public void setIcon(int icon) {
        if (AppUtils.isUiThread()) imageView.setImageResource(icon);
        else activity.runOnUiThread(() -> imageView.setImageResource(icon));
    }

    public void setMessage(int message) {
        if (AppUtils.isUiThread()) textView.setText(message);
        else activity.runOnUiThread(() -> textView.setText(message));
    }

    @Override
    public void create() {
        imageView = findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice);
        textView = findViewById(R.id.TextView);
        created = true;
    }
}
