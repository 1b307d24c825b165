/*
 * Shows a help screen for one named feature, choosing its title and image from the identifier.
 * Each identifier has its own boolean preference: the static show opens the dialog only while that
 * preference is true (its default), and closing with preferences enabled writes false, so the help
 * appears once. With preferences disabled the dialog always opens and nothing is stored.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.myg.R;

import java.util.Locale;

public class AppHelpDialog extends ContentDialog {
    private final String identifier;
    private final SharedPreferences preferences;
    private final boolean usePreferences;
    /**
     * Formatted with the identifier, for example "building" gives "show_building_help".
     */
    private static final String PREFERENCE_KEY = "show_%s_help";

    public AppHelpDialog(AppCompatActivity activity, String identifier, boolean use_preferences) {
        super(activity, R.layout.app_help_dialog);
        this.identifier = identifier;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        usePreferences = use_preferences;
    }

    @Override
    public void create() {
        // Zero means no resource; an unknown identifier leaves the layout's own text and image.
        int titleId = 0;
        int imageId = 0;
        switch (identifier) {
            case "building":
                titleId = R.string.app_help_building;
                imageId = R.drawable.app_help_building;
                break;
            case "character_control":
                titleId = R.string.app_help_character_control;
                imageId = R.drawable.app_help_character_control;
                break;
            case "settings_tool":
                titleId = R.string.app_help_settings_tool;
                imageId = R.drawable.app_help_settings_tool;
                break;
            case "terrain_sculpt_tool":
                titleId = R.string.app_help_terrain_sculpt_tool;
                imageId = R.drawable.app_help_terrain_sculpt_tool;
                break;
        }
        if (titleId > 0) {
            TextView textView = findViewById(R.id.TextView);
            textView.setText(titleId);
        }
        if (imageId > 0) {
            ImageView imageView = findViewById(R.id.imageView);
            imageView.setImageResource(imageId);
        }
        // Same key that show reads, so closing here suppresses later calls for this identifier.
        String preferenceName = String.format(Locale.ENGLISH, PREFERENCE_KEY, identifier);
        findViewById(R.id.BTClose).setOnClickListener(view -> {
            if (usePreferences) preferences.edit().putBoolean(preferenceName, false).apply();
            dismiss();
        });
    }

    public static boolean show(AppCompatActivity activity, String identifier, boolean use_preferences) {
        String preferenceName = String.format(Locale.ENGLISH, PREFERENCE_KEY, identifier);
        // Shows when preferences are ignored or the stored flag is still true; returns whether the
        // dialog was opened.
        if (!(use_preferences) || PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(preferenceName, true)) {
            new AppHelpDialog(activity, identifier, use_preferences).show();
            return true;
        }
        return false;
    }

    /**
     * Defaults to using the stored preference.
     */
    public static boolean show(AppCompatActivity activity, String identifier) {
        return show(activity, identifier, true);
    }
}
