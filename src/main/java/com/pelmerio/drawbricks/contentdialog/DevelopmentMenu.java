/*
 * Menu of tools for the main activity: opening the character animation and piece image activities,
 * scene info, maze generation, bulk character export, saving all buildings, scene export as OBJ or
 * JSON, and character export. One click listener dispatches on the view id and then closes the
 * menu. The menu also receives the end of asynchronous file actions, closing the activity's
 * preloader and confirming success with a toast.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.drawbricks.CharacterAnimationActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.PieceImageGeneratorActivity;
import com.pelmerio.drawbricks.app.DevelopmentUtils;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Development menu.
 */
public class DevelopmentMenu extends ContentDialog implements FileManager.OnFileActionTaskListener {
    private final MainActivity activity;

    public DevelopmentMenu(MainActivity activity) {
        super(activity, R.layout.development_menu);
        this.activity = activity;
        // Built in the constructor so the listeners are in place before the first show.
        create();
    }

    @Override
    public void create() {
        // Every branch falls through to dismiss, so the menu closes right away while any dialog,
        // activity or background work it started goes on.
        View.OnClickListener buttonsOnClickListener = view -> {
            int id = view.getId();
            if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_delete)
            activity.startActivity(new Intent(activity, CharacterAnimationActivity.class));
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_close_black_28_28)
            activity.startActivity(new Intent(activity, PieceImageGeneratorActivity.class));
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_common_no_network) new SceneInfoDialog(activity).show();
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_cb_bg) {
                // The preloader is shown before the maze is generated on a background thread, and
                // closeOnUiThread hands the close back to the UI thread.
                PreloaderDialog preloaderDialog = new PreloaderDialog(activity);
                preloaderDialog.show();
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    DevelopmentUtils.generateMaze(activity);
                    preloaderDialog.closeOnUiThread();
                });
                // The generation task still runs; shutdown only stops new work being accepted.
                executor.shutdown();
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_behaviour_check_float_bg) {
                // Bulk export runs only after the user confirms.
                ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.are_you_sure_you_want_to_continue, value -> {
                    activity.fileManager.exportAllCharacters();
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_code_view_yellow) {
                ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.are_you_sure_you_want_to_continue, value -> {
                    activity.fileManager.saveAllBuildings();
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bg_no_network_retry || id == com.ss.union.game.sdk.v.ad.R.drawable.lg_browser_loading_fail) {
                ContentDialog.show(activity, ContentDialog.Type.PROMPT, "File name:", value -> {
                    // Two buttons share one prompt: the id picks OBJ or JSON, and the typed value
                    // is the file name.
                    String format = id == com.ss.union.game.sdk.v.ad.R.drawable.lg_browser_loading_fail ? "OBJ" : "JSON";
                    activity.fileManager.exportSceneAsync(value.toString(), format, DevelopmentMenu.this);
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bg_cross_promotion_video_layout) activity.fileManager.exportCharacterAsync(DevelopmentMenu.this);
            dismiss();
        };
        LinearLayout main_options_view = findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_account_close);
        // Only direct CustomTextView children become menu buttons.
        for (int i = 0; i < main_options_view.getChildCount(); i++) {
            if (main_options_view.getChildAt(i) instanceof CustomTextView)
                main_options_view.getChildAt(i).setOnClickListener(buttonsOnClickListener);
        }
        created = true;
    }

    /**
     * Called after a file action has finished.
     *
     * @param success If it was success
     */
    @Override
    public void onPostExecute(boolean success) {
        // The preloader is closed on both outcomes; the toast appears only on success.
        activity.preloaderDialog.close();
        if (success) AppUtils.showToast(activity, R.string.successfully_saved_file);
    }
}
