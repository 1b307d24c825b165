/*
 * Base for the editing tools: it holds the activity, an optional tool-options view, and flags the
 * host can query or set (orbit controls enabled, cancel action selection). All of its event hooks
 * are empty, so subclasses override only the events they handle.
 */
package com.pelmerio.drawbricks.tool;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;

public class Tool {
    protected final MainActivity activity;
    protected View toolOptionsView;
    /**
     * useToolOptions defaults to false, so tools without an options panel get it hidden; orbit
     * controls start enabled.
     */
    protected boolean useToolOptions, enableOrbitControls = true, cancelActionSelection = false;

    public Tool(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isEnableOrbitControls() {
        return enableOrbitControls;
    }

    public void setEnableOrbitControls(boolean value) {
        enableOrbitControls = value;
    }

    public boolean isCancelActionSelection() {
        return cancelActionSelection;
    }

    public void setCancelActionSelection(boolean value) {
        cancelActionSelection = value;
    }

    /**
     * Relies on naming conventions: the icon drawable is "icon_tool_" plus toolName and the
     * options layout is "tool_options_" plus toolName, both resolved by getIdentifier in the app
     * package.
     */
    public void setupToolOptions(String toolName) {
        if (useToolOptions) {
            FrameLayout container = activity.findViewById(R.drawable.anythink_reward_more_offer_default_bg);
            container.removeAllViews();
            String packageName = activity.getPackageName();
            ImageView toolIcon = activity.findViewById(R.drawable.anythink_splash_button_bg_gray);
            Resources resources = activity.getResources();
            int toolIconId = resources.getIdentifier("icon_tool_" + toolName, "drawable", packageName);
            toolIcon.setImageResource(toolIconId);
            // The options view is inflated only once and cached, so listeners a subclass attaches
            // to it stay on the same view instances across later calls.
            if (toolOptionsView == null) {
                int toolOptionsId = resources.getIdentifier("tool_options_" + toolName, "layout", packageName);
                // Inflated with attachToRoot false and then added explicitly, so the cached view
                // can be reattached to the cleared container on each call.
                toolOptionsView = activity.getLayoutInflater().inflate(toolOptionsId, container, false);
            }
            container.addView(toolOptionsView);
            activity.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_automatic_detection_fail).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_automatic_detection_fail).setVisibility(View.GONE);
        }
    }

    // Event Handlers
    public void onChange(Tool oldTool, Tool newTool) {}

    public void onClear() {}

    public void onRender() {}

    public void onTouchEvent(MotionEvent event) {}

    public void onActionDown(Raycaster raycaster) {}

    public void onActionUp(Raycaster raycaster) {}

    public void onActionMove(Raycaster raycaster) {}

    public void onActionSelection(RaycastHit<Object3D> hit) {}

    public void onPickColor(int color) {}

}
