/*
 * Gathers the character control HUD views (buttons, d-pad, ammo display) from one container into
 * final fields. It uses the container if it is already in the layout, otherwise it inflates it
 * from its ViewStub.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.widget.AmmoView;

public class ViewHolder {
    public final FrameLayout container;
    public final ImageView jumpButton;
    public final ImageView attackButton;
    public final ImageView interactionButton;
    public final ImageView vehicleButton;
    public final ImageView cameraButton;
    public final ImageView pauseButton;
    public final FrameLayout shootButton;
    public final AmmoView ammoView;
    public final DPadControls dPadControls;

    public ViewHolder(MainActivity activity) {
        // When this lookup finds nothing, the ViewStub is inflated instead; the lookups below then
        // work in either case.
        View mainContainer = activity.findViewById(R.drawable.anythink_myoffer_video_no_mute_v2);
        container = (FrameLayout) (mainContainer != null
                ? mainContainer
                : ((ViewStub) activity.findViewById(com.pelmerio.drawbricks.myg.R.id.VSCharacterControlHUD)).inflate());
        // Every child is looked up inside the container, not the whole activity, using the
        // resource ids exactly as given.
        pauseButton = container.findViewById(R.drawable.anythink_splash_ad_right_bottom_corner_en);
        cameraButton = container.findViewById(R.drawable.anythink_reward_video_progressbar_bg);
        jumpButton = container.findViewById(R.drawable.anythink_splash_ad);
        interactionButton = container.findViewById(R.drawable.anythink_shape_splash_rightbottom_corners_10);
        dPadControls = container.findViewById(R.drawable.anythink_myoffer_splash_bg_info);
        vehicleButton = container.findViewById(R.drawable.anythink_splash_button_bg_green);
        shootButton = container.findViewById(R.drawable.anythink_reward_flag_en);
        attackButton = container.findViewById(R.drawable.anythink_reward_vast_end_ok);
        ammoView = container.findViewById(R.drawable.anythink_browser_left_icon);
    }
}
