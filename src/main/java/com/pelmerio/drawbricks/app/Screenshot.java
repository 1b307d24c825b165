/*
 * Puts the app into a capture mode: take hides three activity views, switches on rotation, clears
 * the active tool and shows a screenshot HUD whose buttons toggle the visual grid, cancel, or grab
 * a bitmap from the GL view. The capture button hands the bitmap to the optional callback and then
 * runs the same teardown as cancel. That teardown detaches both action listeners, brings back two
 * of the hidden views, hides the HUD, reselects the default tool and puts the grid back before
 * rendering.
 */
package com.pelmerio.drawbricks.app;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewStub;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.drawbricks.MainActivity;
import com.ss.union.game.sdk.v.ad.R;

public class Screenshot {

    private final MainActivity activity;
    private final Callback<Bitmap> callback;
    private View view;

    private Screenshot(MainActivity activity, Callback<Bitmap> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private void init() {
        activity.findViewById(R.drawable.lg_automatic_detection_pass).setVisibility(View.GONE);
        activity.findViewById(R.drawable.lg_automatic_detection_un_handle).setVisibility(View.GONE);
        activity.findViewById(R.drawable.lg_automatic_detection_fail).setVisibility(View.GONE);
        activity.setEnableRotate(true);
        activity.setActiveTool(null);

        view = activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_end_shape_oval);
        // The HUD is inflated from its stub only the first time; later calls find the already
        // inflated view by id and reuse it.
        if (view == null) {
            ViewStub viewStub = activity.findViewById(com.pelmerio.drawbricks.myg.R.id.VSScreenshotHUD);
            view = viewStub.inflate();
        }

        final VisualGrid visualGrid = activity.getVisualGrid();

        View buttonTitle = view.findViewById(com.anythink.sdk.core.R.drawable.anythink_expressad_forward);
        buttonTitle.setSelected(true);
        // Each click flips the selected state, adds or removes the grid to match, then renders so
        // the change shows before capture; cancel does not clear this listener, and the next take
        // replaces it.
        buttonTitle.setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                visualGrid.addToScene();
            } else {
                visualGrid.removeFromScene();
            }
            activity.render();
        });

        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_browser_unright_icon).setOnClickListener(v -> cancel());
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setOnClickListener(v -> {
            Bitmap bitmap = activity.getGLView().generateBitmap();

            // The callback may be null, in which case the capture is discarded but the mode still
            // ends.
            if (callback != null) {
                callback.call(bitmap);
            }

            cancel();
        });

        view.setVisibility(View.VISIBLE);
    }

    private void cancel() {
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_browser_unright_icon).setOnClickListener(null);
        view.findViewById(com.anythink.sdk.core.R.drawable.anythink_cm_exits_nor).setOnClickListener(null);

        activity.findViewById(R.drawable.lg_automatic_detection_pass).setVisibility(View.VISIBLE);
        activity.findViewById(R.drawable.lg_automatic_detection_un_handle).setVisibility(View.VISIBLE);
        activity.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_end_shape_oval).setVisibility(View.GONE);

        activity.setDefaultToolSelected();
        // The grid is put back whatever the toggle left; addToScene returns early if it is already
        // attached.
        activity.getVisualGrid().addToScene();
        activity.render();
    }

    public static void take(MainActivity activity, Callback<Bitmap> callback) {
        new Screenshot(activity, callback).init();
    }
}
