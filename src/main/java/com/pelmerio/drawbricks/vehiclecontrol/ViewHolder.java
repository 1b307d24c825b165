/*
 * Holds direct references to every view of the vehicle-control HUD so callers look each one up
 * only once. The constructor finds the HUD container in the activity. If the container is not
 * there yet, it inflates the layout's ViewStub to create it. It then resolves each button,
 * indicator and control from inside that container.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.controls.ThrottleControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.ActivationButton;
import com.pelmerio.drawbricks.widget.AmmoView;
import com.pelmerio.drawbricks.widget.HUDSection;
import com.pelmerio.drawbricks.widget.Speedometer;

public class ViewHolder {
    public final FrameLayout container;
    public final ImageView pauseButton;
    public final ImageView cameraButton;
    public final ImageView interactionButton;
    public final Speedometer speedometer;
    public final DPadControls steeringButton;
    public final ImageView reverseButton;
    public final ImageView accelerateButton;
    public final FrameLayout shootButton;
    public final FrameLayout gunButton;
    public final AmmoView ammoView;
    public final LinearLayout accelerationButtons;
    public final DPadControls dPadControls;
    public final ThrottleControls throttleControls;
    public final HUDSection altitudeIndicator;
    public final ActivationButton activationButton;

    public ViewHolder(MainActivity mainActivity) {
        View view = mainActivity.findViewById(R.id.LLVehicleControlHUD);
        // A ViewStub is replaced by its layout on inflate, so a later construction finds the
        // container by id and does not inflate it again.
        container = (FrameLayout) (view != null ? view : ((ViewStub) mainActivity.findViewById(R.id.VSVehicleControlHUD)).inflate());
        // Children are looked up within the container rather than the whole activity, so ids are
        // matched only inside the HUD.
        pauseButton = container.findViewById(R.id.IVPauseButton);
        cameraButton = container.findViewById(R.id.IVCameraButton);
        interactionButton = container.findViewById(R.id.IVInteractionButton);
        speedometer = container.findViewById(R.id.Speedometer);
        steeringButton = container.findViewById(R.id.PVSteeringButton);
        reverseButton = container.findViewById(R.id.IVReverseButton);
        accelerateButton = container.findViewById(R.id.IVAccelerateButton);
        shootButton = container.findViewById(R.id.FLShootButton);
        gunButton = container.findViewById(R.id.FLGunButton);
        ammoView = container.findViewById(R.id.AVAmmoView);
        accelerationButtons = container.findViewById(R.id.LLAccelerationButtons);
        dPadControls = container.findViewById(R.id.DPadControls);
        throttleControls = container.findViewById(R.id.ThrottleControls);
        altitudeIndicator = container.findViewById(R.id.AltitudeIndicator);
        activationButton = container.findViewById(R.id.ABActivationButton);
    }
}
