/*
 * Main menu dialog with an ad area, whose one click listener dispatches on the view id to file
 * opening and appending, saving, clearing, about and help, sharing, the store, scene themes,
 * screenshot sharing, terrain generation, the vehicle creator, a camera reset, and undo, redo and
 * history. Every tap closes the menu after its action starts. The constructor builds the views,
 * and show refreshes purchase-dependent visibility and history button states each time before
 * display.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.TerrainGeneratorActivity;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.app.Screenshot;
import com.pelmerio.drawbricks.building.ShareBuildingDialog;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

public class MainMenu extends CustomContentDialog {
    private final MainActivity activity;

    public MainMenu(MainActivity activity) {
        super(activity, R.layout.main_menu, true);
        this.activity = activity;
        create();
    }

    @Override
    public void create() {
        View.OnClickListener taskButtonsOnClickListener = view -> {
            int id = view.getId();
            // Opens the development tools menu.
            if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_load_more)
                new DevelopmentMenu(activity).show();
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_circle_99000000) {
                // The gallery opens with the "open_file" action; its result carries a filename and
                // an is_vehicle flag, defaulting to false, and null data is ignored.
                Intent intent = new Intent(activity, UserGalleryActivity.class);
                intent.setAction("open_file");
                AppUtils.startActivityForResult(activity, "OPEN_FILE", intent, data -> {
                    if (data != null)
                        activity.openFile(data.getStringExtra("filename"), data.getBooleanExtra("is_vehicle", false));
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_content_empty) {
                // Same flow as opening, under its own action and request key, with the result
                // passed to appendFile.
                Intent intent = new Intent(activity, UserGalleryActivity.class);
                intent.setAction("append_file");
                AppUtils.startActivityForResult(activity, "APPEND_FILE", intent, data -> {
                    if (data != null)
                        activity.appendFile(data.getStringExtra("filename"), data.getBooleanExtra("is_vehicle", false));
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_code_view_gray) {
                activity.setDefaultToolSelected();
                // The callback closes the activity's preloader on both outcomes and shows a toast
                // only on success.
                activity.fileManager.saveAsync(success -> {
                    activity.preloaderDialog.close();
                    if (success) AppUtils.showToast(activity, R.string.successfully_saved_file);
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_delete_warning_selector) {
                // The scene is cleared only after the user confirms.
                ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_clear_all_pieces, value -> {
                    activity.setDefaultToolSelected();
                    activity.clear();
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_back)
                new AboutDialog(activity).show();
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_cb_checked) {
                // Opens the help web page in a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help-site.example/help.php"));
                activity.startActivity(browserIntent);
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_cross_promotion_download_icon)
                new ShareBuildingDialog(activity).show();
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_dark_common_border) {
                // The preloader covers the product query; the result is handled on the UI thread,
                // and the store opens only for an OK response with at least one product, otherwise
                // a toast reports it unavailable.
                activity.preloaderDialog.show();
                activity.getBillingManager().queryProductDetailsAsync((billingResult, productDetailsList) ->
                        activity.runOnUiThread(() -> {
                            activity.preloaderDialog.close();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && !productDetailsList.isEmpty())
                                new StoreDialog(activity, productDetailsList).show();
                            else
                                AppUtils.showToast(activity, R.string.store_unavailable);
                        }));
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_common_right_arrow)
                new SceneThemeDialog(activity, activity.getSceneThemeHelper()).show();
            else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_common_white_back_3x) {
                // The captured bitmap is handed straight to the share action.
                Screenshot.take(activity, bitmap -> {
                    FileManager.shareImage(activity, bitmap);
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_dark_common_loading) {
                Intent intent = new Intent(activity, TerrainGeneratorActivity.class);
                // Terrain data returned by the generator builds a terrain manager; null data is
                // ignored.
                AppUtils.startActivityForResult(activity, "GENERATE_TERRAIN", intent, data -> {
                    if (data != null) activity.createTerrainManager(data);
                    return true;
                });
            } else if (id == com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_init)
                activity.setVehicleCreatorManager(new VehicleCreatorManager(activity));
            else if (id == com.anythink.sdk.core.R.drawable.anythink_expressad_alertview_cancel_bg_nor) {
                // Resets the orbit camera, then renders once so the reset shows at once.
                activity.getOrbitControls().reset();
                activity.render();
            } else if (id == com.anythink.sdk.core.R.drawable.anythink_myoffer_base_close_icon)
                activity.historyManager.undo();
            else if (id == com.anythink.sdk.core.R.drawable.anythink_core_icon_close)
                activity.historyManager.redo();
            else if (id == com.anythink.sdk.core.R.drawable.anythink_cm_forward_disabled)
                new HistoryDialog(activity).show();
            // Runs for every tap, including ids no branch matched.
            dismiss();
        };
        // Both button containers share the same dispatching listener.
        setViewsOnClickListener(findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_account_close), taskButtonsOnClickListener);
        setViewsOnClickListener(findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_age_8_tips), taskButtonsOnClickListener);
        // The ad loads asynchronously, after the views are wired.
        loadAdView();
        created = true;
    }

    @Override
    public void show() {
        // The ad area is hidden once the no-ads purchase is present.
        if (activity.billingProvider.isNoAdsPurchased())
            findViewById(com.anythink.sdk.core.R.drawable.anythink_video_common_full_star).setVisibility(View.GONE);
        View shareButtons = findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_cross_promotion_download_icon);
        // Share buttons are hidden first on every show and revealed only when either purchase
        // exists, so they follow the current purchase state.
        shareButtons.setVisibility(View.GONE);
        if (activity.billingProvider.isNoAdsPurchased() || activity.billingProvider.isPremiumPackPurchased())
            shareButtons.setVisibility(View.VISIBLE);

        // Undo, redo and the history list are enabled from the history state at the moment of
        // showing.
        AppUtils.setButtonEnabled(findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_base_close_icon), activity.historyManager.canUndo());
        AppUtils.setButtonEnabled(findViewById(com.anythink.sdk.core.R.drawable.anythink_core_icon_close), activity.historyManager.canRedo());
        AppUtils.setButtonEnabled(findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_forward_disabled), !activity.historyManager.isEmpty());
        super.show();
    }
}
