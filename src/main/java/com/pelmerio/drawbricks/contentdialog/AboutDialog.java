/*
 * Shows the app's about layout, filling one text view with a localized version label followed by
 * the installed package's version name.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.myg.R;

/**
 * Contains information about the app.
 */
public class AboutDialog extends ContentDialog {
    public AboutDialog(AppCompatActivity activity) {
        super(activity, R.layout.about_dialog);
    }

    @Override
    public void create() {
        try {
            // Looks up this app's own package with no extra flags.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            TextView versionTextView = findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_star_view_rating_full);
            versionTextView.setText(activity.getString(R.string.version) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
    }
}
