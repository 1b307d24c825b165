/*
 * Builds the vehicle-creator menu dialog, where a single click listener routes the buttons inside
 * the two containers to actions on the main activity and then dismisses the menu. The actions are
 * clearing after a confirmation, an async save, sharing a screenshot, resetting the mirror
 * vehicle, stage selection, undo and redo, a camera reset, history and closing. Before each
 * appearance, show refreshes the buttons that depend on purchases and the enabled state of undo,
 * redo and history from the history manager.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.View;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.Screenshot;
import com.pelmerio.drawbricks.building.ShareBuildingDialog;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.contentdialog.HistoryDialog;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;

public class VehicleCreatorMenu extends CustomContentDialog {
    private final MainActivity activity;

    public VehicleCreatorMenu(MainActivity activity) {
        super(activity, R.layout.vehicle_creator_menu, true);
        this.activity = activity;
        create();
    }

    @Override
    public void create() {
        // Every branch falls through to the shared dismiss below, so the menu closes after any
        // tap, including one on a view whose id has no case here.
        final View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.vc_btn_clear:
                    // The clearing steps live inside the confirmation callback, so nothing is
                    // cleared until that dialog invokes it; the tool is reset to the default
                    // before the pieces are removed.
                    show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_clear_all_pieces, dialog -> {
                        activity.setDefaultToolSelected();
                        activity.clear();
                        return true;
                    });
                    break;
                case R.id.vc_btn_save:
                    // The callback gets whether the save succeeded; the preloader is closed either
                    // way, but the toast appears only on success, so a failed save shows no
                    // message from here.
                    activity.fileManager.saveAsync(saved -> {
                        activity.setDefaultToolSelected();
                        activity.preloaderDialog.close();
                        if (saved) {
                            AppUtils.showToast(activity, R.string.successfully_saved_file);
                        }
                    });
                    break;
                case R.id.vc_btn_share:
                    Screenshot.take(activity, bitmap -> {
                        FileManager.shareImage(activity, bitmap);
                        return true;
                    });
                    break;
                case R.id.vc_btn_reset:
                    activity.getVehicleCreatorManager().initMirrorVehicle();
                    break;
                case R.id.vc_vehicle_setting_1_4:
                    activity.getVehicleCreatorManager().showStageSelectDialog();
                    break;
                case R.id.cb_share_building:
                    new ShareBuildingDialog(activity).show();
                    break;
                case R.id.vc_btn_undo:
                    activity.historyManager.undo();
                    break;
                case R.id.vc_btn_redo:
                    activity.historyManager.redo();
                    break;
                case R.id.vc_btn_reset_camera:
                    activity.getOrbitControls().reset();
                    activity.render();
                    break;
                case R.id.vc_btn_history:
                    new HistoryDialog(activity).show();
                    break;
                case R.id.vc_btn_close:
                    // Closing sets the activity's vehicle creator manager to null.
                    activity.setVehicleCreatorManager(null);
                    break;
            }
            dismiss();
        };
        // Both containers get the same listener, so buttons in either one go through the switch
        // above.
        setViewsOnClickListener(findViewById(R.id.vc_menu_buttons), onClickListener);
        setViewsOnClickListener(findViewById(R.id.vc_menu_options), onClickListener);

        loadAdView();

        // Set only after the listeners and the ad view are in place.
        created = true;
    }

    @Override
    public void show() {
        // The no-ads button is hidden once that purchase exists, and nothing here makes it visible
        // again.
        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.cb_no_ads).setVisibility(View.GONE);
        }

        // Hidden first on every show and re-shown only if either purchase exists, so the button
        // follows the current purchase state rather than an earlier call.
        View btnShareBuilding = findViewById(R.id.cb_share_building);
        btnShareBuilding.setVisibility(View.GONE);
        if (activity.billingProvider.isNoAdsPurchased() || activity.billingProvider.isPremiumPackPurchased()) {
            btnShareBuilding.setVisibility(View.VISIBLE);
        }

        // Recomputed on each show because undo, redo and clear change the history while the menu
        // is closed.
        AppUtils.setButtonEnabled(findViewById(R.id.vc_btn_undo), activity.historyManager.canUndo());
        AppUtils.setButtonEnabled(findViewById(R.id.vc_btn_redo), activity.historyManager.canRedo());
        AppUtils.setButtonEnabled(findViewById(R.id.vc_btn_history), !activity.historyManager.isEmpty());

        super.show();
    }
}
