package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.myg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The about dialog, the help page and the help pop-ups of tools, on the app as Start launches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class AboutHelpJobsTest {

    // About dialog with the app's version, help page in the browser, a tool's help shown once
    @Test
    public void aboutHelpPageAndToolHelpShownOnce() {
        MainActivity main = Start.launch(null);
        AppDriver.menu(main, R.id.BTAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(main.getString(R.string.version) + " 1.0", ((TextView) about.findViewById(R.id.TVVersion)).getText().toString());
        AppDriver.click(main, about.getWindow().getDecorView(), R.id.BTConfirm);
        assertFalse(about.isShowing());

        AppDriver.menu(main, R.id.BTHelp);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help-site.example/help.php", browser.getDataString());

        // The settings tool's help shows on its first use; closed, it stays away.
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_settings").performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof AppHelpDialog && help.isShowing());
        assertEquals(main.getString(R.string.app_help_settings_tool), ((TextView) help.findViewById(R.id.TextView)).getText().toString());
        AppDriver.click(main, help.getWindow().getDecorView(), R.id.BTClose);
        assertFalse(help.isShowing());
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_pencil").performClick();
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_settings").performClick();
        assertSame(help, ShadowDialog.getLatestDialog());
        // Another tool still shows its own help.
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_character_control").performClick();
        assertNotSame(help, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.app_help_character_control), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView)).getText().toString());
    }
}
