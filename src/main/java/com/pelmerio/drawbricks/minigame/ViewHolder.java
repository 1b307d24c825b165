/*
 * Holds the shared minigame HUD views (the container, pause and action buttons, scoreboard and
 * D-pad) for Minigame and its subclasses.
 */
package com.pelmerio.drawbricks.minigame;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class ViewHolder {
    public final FrameLayout container;
    public final ImageView pauseButton;
    public final ImageView actionButton;
    public final LinearLayout scoreboard;
    public final DPadControls dPadControls;

    public ViewHolder(MainActivity activity) {
        // A ViewStub removes itself when it inflates, so the already inflated HUD is looked up
        // first. The stub is used only when that lookup returns null, which happens on first use.
        View containerView = activity.findViewById(R.id.RMinigameHUD);
        if (containerView == null) {
            ViewStub stub = activity.findViewById(R.id.VSMinigameHUD);
            containerView = stub.inflate();
        }
        container = (FrameLayout) containerView;
        pauseButton = container.findViewById(R.id.IVPause);
        actionButton = container.findViewById(R.id.IVAction);
        scoreboard = container.findViewById(R.id.LLScoreboard);
        dPadControls = container.findViewById(R.id.DPVDPadControls);
    }
}
