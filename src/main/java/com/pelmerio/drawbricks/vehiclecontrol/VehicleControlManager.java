/*
 * Runs one session of driving a player-controlled vehicle. setControllableVehicle must be called
 * first, because the AsyncLoader callbacks dereference that vehicle. onPreLoad builds the
 * vehicle's VehicleControlList, or reuses it, and configures the HUD. onLoad creates the cameras,
 * releases the brakes and switches the character state. From then on, update runs every frame: it
 * switches cameras, steps physics, turns HUD control state into vehicle inputs, and drives engine
 * sounds and activation-button pieces. onTouch writes the shared action field that
 * updateVehicleInputs reads. Contact callbacks play impact sounds and destroy pieces hit hard, and
 * exit hands control back to the character.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.LandVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays three listener roles: touches on the accelerate, reverse and shoot buttons, the loader
 * lifecycle, and physics world contacts. It registers itself with the world in onPreLoad and
 * unregisters in destroy.
 */
public class VehicleControlManager implements View.OnTouchListener, AsyncLoader.OnLoadListener,
        EventListeners.OnContactListener {

    public final CharacterControl characterControl;
    public final MainActivity activity;

    public final PhysicsManager physicsManager;
    public final SoundHandler soundHandler;
    /**
     * Holds the controls of the vehicle currently driven. It is set in onPreLoad and becomes null
     * after exit, so code that uses it outside a session must check for null first.
     */
    protected VehicleControlList vehicleControlList;
    /**
     * Created lazily on the first onPreLoad and kept across later sessions. showVehicleHUD and
     * showCharacterHUD return early while it is still null.
     */
    protected ViewHolder viewHolder;
    /**
     * Set by the camera button's click listener and consumed by the next update call. The actual
     * camera switch and toast therefore happen inside the frame loop, not in the click handler.
     */
    protected boolean requestChangeCamera = false;
    /**
     * Index 0 is always the third-person TargetCamera built first in createCameras. Touch
     * forwarding in onTouchEvent only happens at this index.
     */
    private int currentCameraIndex = 0;
    /**
     * Accumulates frame time so updateHUD refreshes the HUD views only once 0.06 has been reached.
     */
    private float updateHUDTime;
    /**
     * Written by onTouch: the button's tag on ACTION_DOWN and NONE on ACTION_UP. It is read each
     * frame by updateVehicleInputs, so a held button keeps acting until it is released.
     */
    private Action action = Action.NONE;
    private ControllableVehicle controllableVehicle;
    /**
     * Filled by createCameras and cleared in exit and destroy. Several casts assume element 0 is a
     * TargetCamera, which holds because createCameras adds it before any piece camera.
     */
    private final ArrayList<PerspectiveCamera> vehicleCameras = new ArrayList<>();
    protected final ContactMaterial vehicleContactMaterial = new ContactMaterial(0.01f, 0.01f);
    protected final ContactMaterial wheelContactMaterial = new ContactMaterial(0.01f, 0.05f);
    protected final ContactMaterial trainWheelContactMaterial = new ContactMaterial(0.001f, 0.01f);

    /**
     * Built once but reads currentCameraIndex and the camera count when it runs. For the second of
     * three cameras it passes 2 and 3 to the camera_n_of_n format string.
     */
    private final Runnable showCurrentCameraIndexMsg;
    /**
     * True when the chosen vehicle already carried a VehicleControlList. In that case onPreLoad
     * reuses the list instead of calling preLoad again, and onPostLoad skips the crossfade.
     */
    private boolean vehicleWasLoaded = false;

    public VehicleControlManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
        this.activity = this.characterControl.activity;
        this.physicsManager = this.characterControl.getPhysicsManager();
        this.soundHandler = this.characterControl.getSoundHandler();
        this.showCurrentCameraIndexMsg = () -> {
            String message = String.format(Locale.ENGLISH, activity.getString(R.string.camera_n_of_n),
                    currentCameraIndex + 1, vehicleCameras.size());
            AppUtils.showToast(activity, message);
        };
    }

    /**
     * Scratch vector overwritten by each getWorldPosition call in playVehicleEngineSounds. Its
     * value means nothing between calls.
     */
    public final Vector3 tmpVector = new Vector3();

    /**
     * Hides every mode-specific control so that onPreLoad can reveal only the ones matching the
     * vehicle class. It also zeroes the throttle, leaves D-pad mode off and clears the activation
     * groups, so nothing carries over from a previous vehicle. The speedometer maximum is 400 for
     * aerial vehicles and 200 otherwise.
     */
    private void showVehicleHUD() {
        if (viewHolder == null) return;
        viewHolder.speedometer.setMaxSpeed(controllableVehicle.vehicleClass.isAerialVehicle() ? 400 : 200);
        characterControl.getViewHolder().container.setVisibility(View.GONE);
        viewHolder.accelerationButtons.setVisibility(View.GONE);
        viewHolder.steeringButton.setVisibility(View.GONE);
        viewHolder.dPadControls.setVisibility(View.GONE);
        viewHolder.throttleControls.setVisibility(View.GONE);
        viewHolder.altitudeIndicator.setVisibility(View.GONE);
        viewHolder.container.setVisibility(View.VISIBLE);
        viewHolder.throttleControls.setValue(0);
        viewHolder.throttleControls.setDPadMode(false);
        viewHolder.activationButton.groupSet.clear();
    }

    /**
     * Posts to the UI thread. It detaches this manager from the reverse, accelerate and shoot
     * buttons, so presses made while walking no longer reach onTouch.
     */
    private void showCharacterHUD() {
        if (viewHolder == null) return;
        activity.runOnUiThread(() -> {
            viewHolder.container.setVisibility(View.GONE);

            viewHolder.reverseButton.setOnTouchListener(null);
            viewHolder.accelerateButton.setOnTouchListener(null);
            viewHolder.shootButton.setOnTouchListener(null);
            characterControl.getViewHolder().container.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Order matters here. The list must exist, either built or reused, before setupDriverSeatPiece
     * runs and before its listener, connector and gun collections are read to decide which buttons
     * appear.
     */
    @Override
    public void onPreLoad() {
        physicsManager.world.addEventListener(this);
        if (viewHolder == null)
            viewHolder = new ViewHolder(activity);
        soundHandler.addSound("piece_impact", "sounds/piece_impact.ogg", false);
        soundHandler.setMinMillisToPlay("piece_impact", 500);
        showVehicleHUD();
        // On a first load the new list is stored on the vehicle, so a later session with the same
        // vehicle takes the reuse branch below.
        if (!vehicleWasLoaded) {
            vehicleControlList = new VehicleControlList(this, controllableVehicle);
            vehicleControlList.preLoad();
            controllableVehicle.vehicleControlList = vehicleControlList;
        } else {
            vehicleControlList = controllableVehicle.vehicleControlList;
        }
        // Call setupDriverSeatPiece after preLoad.
        vehicleControlList.setupDriverSeatPiece();
        // Verify if it is a vehicle with main rotors.
        if (controllableVehicle.numMainRotorPieces > 0) {
            // D-pad mode changes how updateVehicleInputs maps the D-pad and throttle for aerial
            // vehicles.
            viewHolder.throttleControls.setDPadMode(true);
        }
        // Setup the activation buttons.
        viewHolder.activationButton.setVisibility(View.GONE);
        // Becomes true if any activation listener reports a group above 0, or if any connector is
        // a hinge or slider. The activation button is shown and initialised only in that case.
        boolean enable = false;
        if (!vehicleControlList.activationButtonListeners.isEmpty()) {
            for (PieceView pieceView : vehicleControlList.activationButtonListeners) {
                ActivationButtonListener buttonListener = (ActivationButtonListener) pieceView.piece;
                int activationGroup = buttonListener.getActivationGroup(this, pieceView);
                // Groups of 0 or below mean the piece takes no button group, so it is left out of
                // the group set.
                if (activationGroup > 0) {
                    viewHolder.activationButton.groupSet.put(activationGroup);
                    enable = true;
                }
            }
        }
        if (!vehicleControlList.connectorPieces.isEmpty()) {
            for (PieceView pieceView : vehicleControlList.connectorPieces) {
                ArrowHelper.setVisible(pieceView, false);
                Marker male = pieceView.piece.getMarkerByName("Connector");
                // Only connectors whose Connector marker is tagged Hinge or Slider add a group and
                // the looping rotator sound. Other connectors just have their arrows hidden.
                if (male.tag.equals("Hinge") || male.tag.equals("Slider")) {
                    soundHandler.addSound("rotator_piece", "sounds/rotator_piece.ogg", true);
                    // The group comes from the piece's config attribute. A piece without that
                    // attribute falls into group 1.
                    viewHolder.activationButton.groupSet.put(!pieceView.hasAttribute("config") ? 1 : ((ContentValues) pieceView.getAttribute("config")).getInt("group"));
                    enable = true;
                }
            }
        }
        if (enable) {
            viewHolder.activationButton.setVisibility(View.VISIBLE);
            viewHolder.activationButton.init();
        }
        // Verify if this vehicle have cameras.
        if (!controllableVehicle.cameraPieces.isEmpty()) {
            viewHolder.cameraButton.setVisibility(View.VISIBLE);
            // The click only raises a flag; update performs the switch on its next call.
            viewHolder.cameraButton.setOnClickListener(v -> requestChangeCamera = true);
        } else {
            viewHolder.cameraButton.setVisibility(View.GONE);
        }
        // Setup the pause button.
        viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());
        // Setup the vehicle controls.
        if (controllableVehicle.vehicleClass.isLandVehicle()) {
            // Exactly one class branch runs. Whatever showVehicleHUD hid and the chosen branch
            // does not show stays hidden, so a sea vehicle never gets the accelerate buttons or
            // the D-pad.
            viewHolder.reverseButton.setOnTouchListener(this);
            viewHolder.accelerateButton.setOnTouchListener(this);
            viewHolder.accelerationButtons.setVisibility(View.VISIBLE);
            viewHolder.steeringButton.setVisibility(View.VISIBLE);
        } else if (controllableVehicle.vehicleClass.isAerialVehicle()) {
            viewHolder.altitudeIndicator.setVisibility(View.VISIBLE);
            viewHolder.dPadControls.setVisibility(View.VISIBLE);
            viewHolder.throttleControls.setVisibility(View.VISIBLE);
        } else if (controllableVehicle.vehicleClass.isSeaVehicle()) {
            viewHolder.steeringButton.setVisibility(View.VISIBLE);
            viewHolder.throttleControls.setVisibility(View.VISIBLE);
        }
        // Check vehicle gun managers.
        if (vehicleControlList.gunManagers.isEnabled()) {
            // Rewound before the buttons appear, so gun selection starts from the beginning for
            // this session.
            vehicleControlList.gunManagers.rewind();

            viewHolder.shootButton.setOnTouchListener(this);
            viewHolder.shootButton.setVisibility(View.VISIBLE);

            viewHolder.gunButton.setOnClickListener(v -> vehicleControlList.gunManagers.next());
            viewHolder.gunButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gunButton.setVisibility(View.GONE);
            viewHolder.shootButton.setVisibility(View.GONE);
        }
        // Set up the interaction button.
        InteractionManager manager = characterControl.getInteractionManager();
        // The interaction listener is attached only when the interaction manager allows
        // interaction from a vehicle.
        if (manager.isCanInteractFromVehicle()) {
            viewHolder.interactionButton.setOnClickListener(manager);
        }
    }

    /**
     * In vehicle creator mode it asks for the preloader dialog to close. Otherwise it fades the
     * crossfade view out, but only on a vehicle's first load.
     */
    @Override
    public void onPostLoad() {
        if (activity.isVehicleCreatorMode()) {
            activity.setRequestClosePreloaderDialog(true);
        } else if (!vehicleWasLoaded) {
            activity.getCrossfadeView().animateOut();
        }
    }

    /**
     * load must come before createCameras, because the cameras read the first control's group
     * bounds and mesh. The ray test gets the body of every control, not only the main one. The
     * state change to USING_VEHICLE comes last; it is what enables the vehicle branch of update.
     */
    @Override
    public void onLoad() {
        vehicleControlList.load();
        createCameras();

        int length = vehicleControlList.vehicleControls.length;
        Body[] vehicleBodies = new Body[length];
        for (int i = 0; i < length; i++) {
            vehicleBodies[i] = vehicleControlList.vehicleControls[i].vehicleBody;
        }
        CameraRayTest cameraRayTest = new CameraRayTest(physicsManager.world, vehicleBodies);
        ((TargetCamera) vehicleCameras.get(0)).setCameraRayTest(cameraRayTest);
        unbrakeVehicle();
        activity.getRenderer().setCamera(vehicleCameras.get(0));
        characterControl.setState(CharacterControl.State.USING_VEHICLE);
    }

    /**
     * Undoes brakeVehicle. Land wheels lose their brake force. Aerial engines are powered again,
     * and their wheels get friction slip 0.3 with no brake. Sea vehicles need nothing here.
     */
    private void unbrakeVehicle() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        if (vehicle instanceof LandVehicle) {
            ArrayList<VehicleWheel> landVehicleWheels = vehicle.getWheels();
            for (VehicleWheel vehicleWheel : landVehicleWheels) {
                vehicleWheel.setBrakeForce(0);
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            ArrayList<VehicleEngine> engines = aerialVehicle.getEngines();
            for (VehicleEngine engine : engines) {
                engine.setPowered(true);
            }
            ArrayList<VehicleWheel> landVehicleWheels = vehicle.getWheels();
            for (VehicleWheel vehicleWheel : landVehicleWheels) {
                vehicleWheel.setFrictionSlip(0.3f);
                vehicleWheel.setBrakeForce(0);
            }
        }
    }

    /**
     * Clears all control inputs. A full brake is applied only when the speed, scaled by 0.015625
     * and rounded, is 10 or less: a raw 640 gives 10 and brakes, while 704 gives 11 and only
     * clears the inputs.
     */
    private void brakeVehicle() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        boolean fullBrake = Mathf.round(vehicle.getCurrentSpeedKmh() * 0.015625f) <= 10;
        if (vehicle instanceof LandVehicle) {
            LandVehicle landVehicle = (LandVehicle) vehicle;
            landVehicle.setSteeringInput(0);
            landVehicle.setAccelerationInput(0);
            if (fullBrake) {
                ArrayList<VehicleWheel> landVehicleWheels = landVehicle.getWheels();
                for (VehicleWheel vehicleWheel : landVehicleWheels) {
                    // Each land wheel brakes with twice its own engine force.
                    vehicleWheel.setBrakeForce(vehicleWheel.getEngineForce() * 2);
                }
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            aerialVehicle.setThrottleInput(0);
            aerialVehicle.setYawInput(0);
            aerialVehicle.setRollInput(0);
            aerialVehicle.setPitchInput(0);
            if (fullBrake) {
                // Aerial full brake: every engine's force is summed and the engine unpowered. Each
                // wheel then brakes with twice the sum, so engines of 300 and 500 give every wheel
                // a brake force of 1600.
                float engineForce = 0;
                ArrayList<VehicleEngine> engines = aerialVehicle.getEngines();
                for (VehicleEngine engine : engines) {
                    engineForce += engine.getEngineForce();
                    engine.setPowered(false);
                }
                ArrayList<VehicleWheel> landVehicleWheels = vehicle.getWheels();
                for (VehicleWheel vehicleWheel : landVehicleWheels) {
                    vehicleWheel.setFrictionSlip(1);
                    vehicleWheel.setBrakeForce(engineForce * 2);
                }
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;
            seaVehicle.setThrottleInput(0);
            seaVehicle.setSteeringInput(0);
        }
    }

    /**
     * Runs every frame while driving and rebuilds all inputs from the current HUD state. A
     * released control therefore returns to neutral on the next frame.
     */
    private void updateVehicleInputs() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        if (vehicle == null) return;
        if (vehicle instanceof LandVehicle) {
            LandVehicle landVehicle = (LandVehicle) vehicle;
            // Mathf.sign reduces the steering delta to -1, 0 or 1, so land steering is digital.
            landVehicle.setSteeringInput(Mathf.sign(viewHolder.steeringButton.getDeltaX()));
            landVehicle.setAccelerationInput(0);

            // Brakes are cleared every frame before the action is applied. A reverse brake
            // therefore lasts only while REVERSE stays held above the speed limit.
            ArrayList<VehicleWheel> landVehicleWheels = vehicle.getWheels();
            for (VehicleWheel vehicleWheel : landVehicleWheels) {
                vehicleWheel.setBrakeForce(0);
            }
            if (action == Action.ACCELERATE) {
                landVehicle.setAccelerationInput(1);
            } else if (action == Action.REVERSE) {
                // While the scaled speed is above 10, reverse brakes the front wheels only. At 10
                // or less it drives backwards at half input.
                if (Mathf.round(vehicle.getCurrentSpeedKmh() * 0.015625f) > 10) {
                    for (VehicleWheel vehicleWheel : landVehicleWheels) {
                        if (vehicleWheel.isFront()) {
                            vehicleWheel.setBrakeForce(vehicleWheel.getEngineForce() * 2);
                        }
                    }
                } else {
                    landVehicle.setAccelerationInput(-0.5f);
                }
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            float throttle = viewHolder.throttleControls.getValue();
            boolean onGround = aerialVehicle.isOnGround();
            float dPadDeltaX = viewHolder.dPadControls.getDeltaX();
            float dPadDeltaY = viewHolder.dPadControls.getDeltaY();
            // In D-pad mode a vertical delta of magnitude 0.3 or more sends the horizontal delta
            // to roll, and anything smaller sends it to yaw. Pitch is the negated vertical delta.
            // With dx 0.5 and dy 0.4 this gives roll 0.5, yaw 0 and pitch -0.4; with dy 0.1 it
            // gives yaw 0.5 and roll 0.
            if (viewHolder.throttleControls.isDPadMode()) {
                aerialVehicle.setThrottleInput(throttle);
                aerialVehicle.setYawInput(dPadDeltaY <= -0.3f || dPadDeltaY >= 0.3f ? 0 : dPadDeltaX);
                aerialVehicle.setRollInput(dPadDeltaY <= -0.3f || dPadDeltaY >= 0.3f ? dPadDeltaX : 0);
                aerialVehicle.setPitchInput(-dPadDeltaY);
            } else {
                // Any negative throttle becomes a fixed -0.2. The horizontal delta yaws on the
                // ground and rolls in the air, and pitch is the unnegated vertical delta.
                aerialVehicle.setThrottleInput(throttle < 0 ? -0.2f : throttle);
                aerialVehicle.setYawInput(onGround ? dPadDeltaX : 0);
                aerialVehicle.setRollInput(onGround ? 0 : dPadDeltaX);
                aerialVehicle.setPitchInput(dPadDeltaY);
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;
            float throttle = viewHolder.throttleControls.getValue();
            // Uses the same throttle rule as non-D-pad aerial vehicles: any negative value becomes
            // -0.2.
            seaVehicle.setThrottleInput(throttle < 0 ? -0.2f : throttle);
            seaVehicle.setSteeringInput(Mathf.sign(viewHolder.steeringButton.getDeltaX()));
        }
    }

    /**
     * The delta is added after the check. With frames of 0.016 the accumulator reads 0.064 on the
     * fifth call, the HUD refreshes and resets, and it then refreshes every fourth frame.
     */
    private void updateHUD(float delta) {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        if (vehicle == null) return;
        int speed = Mathf.round(vehicle.getCurrentSpeedKmh() * 0.015625f);
        if (updateHUDTime >= 0.06f) {
            viewHolder.speedometer.setCurrentSpeed(speed);
            if (vehicle instanceof AerialVehicle && viewHolder.altitudeIndicator.isVisible()) {
                // Altitude is scaled by the same 0.015625 as speed, and only written while the
                // indicator is visible.
                viewHolder.altitudeIndicator.setValue(((AerialVehicle) vehicle).getAltitudeFt() * 0.015625f);
            }
            updateHUDTime = 0;
        }
        updateHUDTime += delta;
    }

    /**
     * Order per frame: camera switch, constraint manager, physics step, then the driving work. The
     * physics step always runs, even when the character is not in a vehicle. The target camera
     * updates last, so it follows the poses just produced by the physics step.
     */
    public void update(float delta) {
        GLRenderer renderer = activity.getRenderer();
        // Update camera.
        if (requestChangeCamera && !vehicleCameras.isEmpty()) {
            // The index wraps around the list: with three cameras, index 2 goes back to 0.
            currentCameraIndex = (currentCameraIndex + 1) % vehicleCameras.size();
            renderer.setCamera(vehicleCameras.get(currentCameraIndex));
            activity.runOnUiThread(showCurrentCameraIndexMsg);
            requestChangeCamera = false;
        }
        boolean usingVehicle = characterControl.getState() == CharacterControl.State.USING_VEHICLE;
        // The constraint manager of the driven vehicle is updated before the physics step, and
        // only while the character is driving.
        if (usingVehicle && vehicleControlList.constraintManager != null) {
            vehicleControlList.constraintManager.update();
        }
        physicsManager.update(delta);

        if (usingVehicle) {
            updateHUD(delta);
            updateVehicleInputs();
            playVehicleEngineSounds();
            if (!vehicleControlList.activationButtonListeners.isEmpty()) {
                // On every update in which a listener's group equals the button's active group,
                // that listener's onButtonPress is called.
                int activeGroup = viewHolder.activationButton.getActiveGroup();
                for (PieceView pieceView : vehicleControlList.activationButtonListeners) {
                    ActivationButtonListener buttonListener = (ActivationButtonListener) pieceView.piece;
                    if (buttonListener.getActivationGroup(this, pieceView) == activeGroup) {
                        buttonListener.onButtonPress(this, vehicleControlList, pieceView);
                    }
                }
            }
            vehicleControlList.update(delta);
        }
        for (ControllableVehicle controllableVehicle : activity.controllableVehicles) {
            // Every other vehicle that has controls is updated too. The current list is skipped
            // because the branch above already updated it.
            if (controllableVehicle.vehicleControlList != null && controllableVehicle.vehicleControlList != vehicleControlList) {
                controllableVehicle.vehicleControlList.update(delta);
            }
        }
        if (!vehicleCameras.isEmpty()) {
            ((TargetCamera) vehicleCameras.get(0)).update(delta);
        }
    }

    public void onTouchEvent(MotionEvent event) {
        // Touches steer the orbiting camera only while the third-person camera, index 0, is
        // active.
        if (!vehicleCameras.isEmpty() && currentCameraIndex == 0) {
            ((TargetCamera) vehicleCameras.get(0)).onTouchEvent(event);
        }
    }

    /**
     * Every vehicle camera gets the new aspect ratio and a rebuilt projection matrix.
     */
    public void onSurfaceChanged(Viewport viewport) {
        for (PerspectiveCamera camera : vehicleCameras) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        }
    }

    private void createCameras() {
        PerspectiveCamera mainCamera = activity.getCamera();
        // THIRD PERSON CAMERA
        TargetCamera targetCamera = new TargetCamera(mainCamera);
        // Offsets come from the main group's bounding box. For a size of (200, 100, 400) this
        // gives a look offset of 25, a horizontal offset of -850 and a vertical offset of 150.
        targetCamera.setRotationDamping(0.2f);
        targetCamera.setRotateSpeed(0.2f);
        targetCamera.setPositionDamping(0.8f);
        Vector3 size = vehicleControlList.vehicleControls[0].group.aabb.getSize();
        targetCamera.setCameraMode(TargetCamera.CameraMode.THIRD_PERSON);
        targetCamera.setLookOffsetY(size.y * 0.25f);
        targetCamera.setHorizontalOffset(-(size.z + 450f));
        targetCamera.setVerticalOffset(size.y + 50);
        targetCamera.setTargetObject(vehicleControlList.vehicleControls[0].vehicleMesh);
        vehicleCameras.add(targetCamera);
        // OTHER CAMERAS
        for (PieceView pieceView : controllableVehicle.cameraPieces) {
            // Each camera piece gets a camera parented to its mesh, so the camera moves with the
            // piece. It sits at half the piece's height and depth and is turned half a turn about
            // Y.
            PerspectiveCamera camera = new PerspectiveCamera(mainCamera);
            camera.setParent(pieceView.viewMesh);
            camera.position.set(0, pieceView.piece.getHeight() / 2, pieceView.piece.getDepth() / 2);
            camera.rotateY(3.1415927f);
            vehicleCameras.add(camera);
        }
    }

    public void exit() {
        // Place the character close to its vehicle.
        Body exp = characterControl.controllableCharacter.pieceView.body;
        // The character is placed at the exit position of the first control that holds it, facing
        // the same angle about the up axis as that vehicle's mesh. If no control holds it, its
        // body is left where it is.
        for (VehicleControl vehicleControl : vehicleControlList.vehicleControls) {
            if (vehicleControl.holdsCharacter) {
                exp.position.copy(vehicleControl.computeExitPosition());
                float rotation = vehicleControl.vehicleMesh.quaternion.getAngle(Vector3.up);
                exp.quaternion.setFromAxisAngle(Vector3.up, rotation);
                break;
            }
        }
        // Braking comes before the session fields are nulled, because brakeVehicle reads
        // vehicleControlList.
        brakeVehicle();
        soundHandler.stopAll();
        characterControl.showCharacter();
        vehicleCameras.clear();
        currentCameraIndex = 0;
        showCharacterHUD();
        vehicleControlList = null;
        controllableVehicle = null;
        // Resetting these fields means the next session starts from setControllableVehicle and
        // onPreLoad.
        vehicleWasLoaded = false;
    }

    /**
     * Tears down the controls of every controllable vehicle, not only the driven one, and clears
     * each vehicle after its controls are destroyed.
     */
    public void destroy() {
        physicsManager.world.removeEventListener(this);
        for (ControllableVehicle controllableVehicle : activity.controllableVehicles) {
            if (controllableVehicle.vehicleControlList != null) {
                controllableVehicle.vehicleControlList.destroy();
            }
            controllableVehicle.clear();
        }
        vehicleCameras.clear();
        characterControl.showCharacter();
        showCharacterHUD();
    }


    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Views without a tag are ignored, but the touch is still consumed. Any tag must match an
        // Action name exactly, or valueOf throws IllegalArgumentException.
        if (v.getTag() == null) return true;
        Action tag = Action.valueOf(v.getTag().toString());
        // SHOOT starts the selected gun firing on ACTION_DOWN and stops it on ACTION_UP. Other
        // tags set or clear the shared action. All other event types change nothing.
        if (tag == Action.SHOOT) {
            if (vehicleControlList != null && vehicleControlList.gunManagers.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vehicleControlList.gunManagers.getSelected().setShooting(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    vehicleControlList.gunManagers.getSelected().setShooting(false);
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                action = tag;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                action = Action.NONE;
            }
        }
        return true;
    }

    /**
     * The first control is treated as the main vehicle everywhere in this class. Outside a session
     * this returns null.
     */
    public VehicleControl getMainVehicleControl() {
        return vehicleControlList != null ? vehicleControlList.vehicleControls[0] : null;
    }

    /**
     * Must be called before loading begins. It records whether controls already exist, which
     * decides between building and reusing them in onPreLoad.
     */
    public void setControllableVehicle(ControllableVehicle controllableVehicle) {
        vehicleWasLoaded = controllableVehicle.vehicleControlList != null;
        this.controllableVehicle = controllableVehicle;
    }

    /**
     * Only contacts in which at least one side is a shape belonging to a vehicle piece are
     * considered. Strength is the relative velocity of the two bodies at the first contact point.
     * inverseLerp over 200 to 2000 turns 1100 into 0.5, and 200 or less into a factor of 0 or
     * below, which plays nothing.
     */
    @Override
    public void onBeginContact(ContactDetails details) {

        // Verify the type of contact (Vehicle X Vehicle / Vehicle X Others bodies).
        boolean pieceACollision = details.bodyA.getTag() instanceof VehicleControl
                && details.shapeA.getTag() instanceof PieceView;
        boolean pieceBCollision = details.bodyB.getTag() instanceof VehicleControl
                && details.shapeB.getTag() instanceof PieceView;
        if (!pieceACollision && !pieceBCollision) return;
        ContactConstraint contactConstraint = details.contactConstraints.get(0);
        Vector3 pointVelocityA = details.bodyA.getVelocityAtWorldPoint(contactConstraint.contactPoint, Vector3Pool.get());
        Vector3 pointVelocityB = details.bodyB.getVelocityAtWorldPoint(contactConstraint.contactPoint, Vector3Pool.get());
        // Calculate the impact strength based on the speed difference.
        float impactStrength = pointVelocityA.sub(pointVelocityB).length();
        // Both pooled vectors are returned here, right after their last use.
        Vector3Pool.free(pointVelocityA).free(pointVelocityB);
        // Calculate the impact strength factor.
        float factor = Mathf.inverseLerp(200, 2000, impactStrength);
        boolean playSound = factor > 0;
        // Check if it hit on the wheels (should not play sounds in this case).
        if ((details.shapeA.getTag() instanceof VehicleWheel) || (details.shapeB.getTag() instanceof VehicleWheel)) {
            // Contacts involving a wheel shape stay silent, even at high strength.
            playSound = false;
        }
        // Play the impact sound.
        if (playSound) {
            // The squared distance to the camera is what gets passed to calculateVolume, with 6000
            // as the range. The result is scaled by the impact factor.
            float distance = contactConstraint.contactPoint.distanceToSq(characterControl.cameraWorldPosition);
            float volume = factor * SoundUtils.calculateVolume(distance, 6000);
            soundHandler.play("piece_impact", volume);
        }
    }

    /**
     * Only impulses above 500000 destroy anything. If one side is a vehicle piece, that piece is
     * destroyed. If both are, their pieces are destroyed only when they belong to different
     * control lists. Two parts of the same vehicle colliding destroys nothing.
     */
    @Override
    public void onSolveContact(ContactDetails details, ContactConstraint contactConstraint, float impulse) {
        if (impulse > 500000) {
            boolean pieceACollision = details.bodyA.getTag() instanceof VehicleControl
                    && details.shapeA.getTag() instanceof PieceView;
            boolean pieceBCollision = details.bodyB.getTag() instanceof VehicleControl
                    && details.shapeB.getTag() instanceof PieceView;
            if (!pieceACollision && !pieceBCollision) return;
            VehicleControl vehicleAControl = null;
            if (pieceACollision) {
                vehicleAControl = (VehicleControl) details.bodyA.getTag();
            }
            VehicleControl vehicleBControl = null;
            if (pieceBCollision) {
                vehicleBControl = (VehicleControl) details.bodyB.getTag();
            }
            if (vehicleAControl != null && vehicleBControl == null) {
                vehicleAControl.vehicleControlList.destroyPiece((PieceView) details.shapeA.getTag());
            } else if (vehicleAControl == null && vehicleBControl != null) {
                vehicleBControl.vehicleControlList.destroyPiece((PieceView) details.shapeB.getTag());
            } else if (vehicleAControl.vehicleControlList != vehicleBControl.vehicleControlList) {
                vehicleAControl.vehicleControlList.destroyPiece((PieceView) details.shapeA.getTag());
                vehicleBControl.vehicleControlList.destroyPiece((PieceView) details.shapeB.getTag());
            }
        }
    }

    /**
     * Land vehicles play one main engine sound. Every sound id in engineMap then plays separately,
     * each from the engine closest to the camera.
     */
    private void playVehicleEngineSounds() {
        VehicleControl primaryVehicle = vehicleControlList.vehicleControls[0];

        // Play the land vehicle engine sound.
        if (primaryVehicle.vehicle instanceof LandVehicle) {
            // The id comes from the LandVehicleEnginePiece nearest the camera. A group with engine
            // pieces but none of that type plays no main sound. A group with no engine pieces but
            // with wheels falls back to a default id, chosen by whether it has motorcycle pieces.
            String mainEngineSoundId = null;
            float moreApproximatePieceDistance = Float.MAX_VALUE;
            if (!primaryVehicle.group.enginePieces.isEmpty()) {
                for (PieceView pieceView : primaryVehicle.group.enginePieces) {
                    if (pieceView.piece instanceof LandVehicleEnginePiece) {
                        pieceView.viewMesh.getWorldPosition(tmpVector);
                        float distance = tmpVector.distanceToSq(characterControl.cameraWorldPosition);
                        if (distance < moreApproximatePieceDistance) {
                            moreApproximatePieceDistance = distance;
                            mainEngineSoundId = VehicleEnginePiece.getSoundName(pieceView);
                        }
                    }
                }
            } else if (!primaryVehicle.vehicle.getWheels().isEmpty()) {
                if (primaryVehicle.group.numMotorcyclePieces > 0) {
                    mainEngineSoundId = "land_vehicle_engine_5";
                } else {
                    mainEngineSoundId = "land_vehicle_engine_1";
                }
            }
            if (mainEngineSoundId != null) {
                int velocity = Math.abs(Mathf.round(primaryVehicle.vehicle.getCurrentSpeedKmh() * 0.015625f));
                float factor = velocity * viewHolder.speedometer.getInvMaxSpeed();
                // The factor is the scaled speed times getInvMaxSpeed(). A factor of 0.5 gives
                // pitch 1.0 within the 0.6 to 1.4 range.
                float pitch = Mathf.lerp(0.6f, 1.4f, factor);
                float volume = SoundUtils.calculateVolume(primaryVehicle.vehicleMesh,
                        characterControl.activity.getActiveCamera(), 6000);
                soundHandler.play(mainEngineSoundId, volume, pitch);
            }
        }
        // Play any other vehicle engine sound.
        if (!vehicleControlList.engineMap.isEmpty()) {
            // For each sound id only the closest engine sounds. Its rotation factor sets the
            // frequency between 0.5 and 1.3, so 0.5 gives 0.9, and the volume comes from its
            // squared distance.
            for (int i = 0; i < vehicleControlList.engineMap.size(); i++) {
                String soundId = vehicleControlList.engineMap.keyAt(i);
                ArrayList<VehicleEngine> engines = vehicleControlList.engineMap.get(soundId);
                VehicleEngine closer = null;
                float moreApproximatePieceDistance = Float.MAX_VALUE;
                for (int x = 0; x < engines.size(); x++) {
                    PieceView pieceView = (PieceView) engines.get(x).getTag();
                    pieceView.viewMesh.getWorldPosition(tmpVector);
                    float distance = tmpVector.distanceToSq(characterControl.cameraWorldPosition);
                    if (distance < moreApproximatePieceDistance) {
                        moreApproximatePieceDistance = distance;
                        closer = engines.get(x);
                    }
                }
                if (closer != null) {
                    float frequency = Mathf.lerp(0.5f, 1.3f, closer.getRotationFactor());
                    float volume = SoundUtils.calculateVolume(moreApproximatePieceDistance, 6000);
                    soundHandler.play(soundId, volume, frequency);
                }
            }
        }
    }

    /**
     * onTouch maps view tags onto these names with valueOf, so a tag must spell a constant
     * exactly. NONE means no driving button is held.
     */
    public enum Action {
        NONE, ACCELERATE, REVERSE, SHOOT
    }
}
