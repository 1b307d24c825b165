/*
 * Owns one interaction per mode found among the character's interactive pieces and drives them
 * from the game loop. update forwards state changes and runs each interaction's pending requests
 * while the character is playing or in a vehicle. After every 0.1 of accumulated deltaTime it
 * picks the nearest interactive piece and posts run to the UI thread to show or hide the
 * interaction button. onClick turns a press into a start request for that piece's interaction, or
 * into a cancel request while interacting. instantiateInteractions must run first, since lookups
 * assume each piece's mode was registered.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import java.util.ArrayList;

public class InteractionManager implements Runnable, View.OnClickListener {
    private final SparseArray<Interaction> interactions = new SparseArray<>();
    /**
     * interacting is raised by the chair and motorcycle requestStart and cleared when the start
     * fails or a cancel runs; canInteractFromVehicle becomes true if any registered interaction
     * allows use from a vehicle.
     */
    protected boolean
            interacting = false,
            canInteractFromVehicle = false;
    public final CharacterControl characterControl;
    private float updateTime = 0;

    private PieceView activePiece;
    protected Interaction currentInteraction;
    private CharacterControl.State currentState = CharacterControl.State.NONE;

    public InteractionManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    public void instantiateInteractions() {
        ArrayList<Interaction.Mode> modes = new ArrayList<>();
        Interaction interaction;

        for (PieceView pieceView : characterControl.interactionPieces) {
            Interaction.Mode mode = pieceView.piece.getInteractionMode();

            // Duplicates are skipped, so each mode gets exactly one interaction shared by all
            // pieces of that mode.
            if (!modes.contains(mode)) {
                modes.add(mode);
            }
        }
        for (Interaction.Mode mode : modes) {
            interaction = null;

            switch (mode) {
                case DOOR:
                    interaction = new DoorInteraction(this);
                    break;
                case MINIGAME:
                    interaction = new MinigameInteraction(this);
                    break;
                case CHAIR:
                    interaction = new ChairInteraction(this);
                    break;
                case MOTORCYCLE:
                    interaction = new MotorcycleInteraction(this);
                    break;
                case RAIL_SWITCH:
                    interaction = new RailSwitchInteraction(this);
                    break;
                case RADIO:
                    interaction = new RadioInteraction(this);
                    break;
            }

            interactions.put(mode.ordinal(), interaction);
        }

        for (int i = 0; i < interactions.size(); i++) {
            if (interactions.valueAt(i).canInteractFromVehicle) {
                canInteractFromVehicle = true;
                break;
            }
        }
    }

    public void setActivePiece(PieceView activePiece) {
        this.activePiece = activePiece;
    }

    public PieceView getActivePiece() {
        return activePiece;
    }

    public synchronized void update(float deltaTime) {
        if (interactions.isEmpty()) {
            return;
        }

        CharacterControl.State currentState = characterControl.getState();

        // Listeners get both the previous and the new state; the stored state starts as NONE, so
        // the first update reports a change unless the state is still NONE.
        if (currentState != this.currentState) {
            for (int i = 0; i < interactions.size(); i++) {
                interactions.valueAt(i).onCharacterControlStateChange(this.currentState, currentState);
            }
            this.currentState = currentState;
        }

        if (currentState == CharacterControl.State.PLAYING
                || (currentState == CharacterControl.State.USING_VEHICLE && canInteractFromVehicle)) {
            for (int i = 0; i < interactions.size(); i++) {
                Interaction interaction = interactions.valueAt(i);

                // In a vehicle only interactions allowed from a vehicle are updated, so pending
                // requests of the others wait.
                if (currentState != CharacterControl.State.USING_VEHICLE || interaction.canInteractFromVehicle) {
                    interaction.update(deltaTime);
                }
            }

            if (characterControl.controllableCharacter.piece.getSkin() != null) {
                // The check comes before the increment, so with deltaTime 0.016 the timer reads
                // 0.016, 0.032 … 0.112, and the search runs every seventh frame.
                if (updateTime >= 0.1f) {
                    // While interacting, the previous activePiece is kept, so the button stays on
                    // the piece in use.
                    if (!interacting) {
                        if (currentState == CharacterControl.State.USING_VEHICLE) {
                            VehicleControl vehicleControl = characterControl.getVehicleControlManager().getMainVehicleControl();
                            // From a vehicle, the reach is the vehicle's AABB radius plus 1536,
                            // measured from the vehicle mesh.
                            float maxDistance = vehicleControl.getVehicleBody().aabb.getRadius() + 1536.0f;
                            activePiece = findClosestPiece(vehicleControl.vehicleMesh.position, maxDistance);
                        } else {
                            activePiece = findClosestPiece(characterControl.controllableCharacter.mesh.position, characterControl.controllableCharacter.pieceView.getRadius());
                        }
                    }

                    characterControl.activity.runOnUiThread(this);
                    updateTime = 0;
                }

                updateTime += deltaTime;
            }
        }
    }

    private PieceView findClosestPiece(Vector3 center, float maxDistance) {
        CharacterControl.State currentState = characterControl.getState();
        PieceView pieceView;
        float distance, closestDistance = Float.MAX_VALUE;
        PieceView closestPiece = null;

        for (int i = 0, l = characterControl.interactionPieces.size(); i < l; i++) {
            pieceView = characterControl.interactionPieces.get(i);

            if (currentState == CharacterControl.State.USING_VEHICLE) {
                Interaction.Mode mode = pieceView.piece.getInteractionMode();

                if (!interactions.get(mode.ordinal()).canInteractFromVehicle) {
                    continue;
                }
            }

            distance = center.distanceTo(pieceView.colliderMesh.position);

            // Example: with a piece radius of 50 and a maxDistance of 100, the piece counts when
            // closer than 150 to center; the nearest such piece wins, and on a tie the one seen
            // first is kept.
            if (distance < pieceView.getRadius() + maxDistance && distance < closestDistance) {
                closestPiece = pieceView;
                closestDistance = distance;
            }
        }

        return closestPiece;
    }

    public void restorePieceState(PieceView pieceView, boolean clearAttributes) {
        Interaction interaction;

        for (int i = 0; i < interactions.size(); i++) {
            interaction = interactions.valueAt(i);

            // Without clearAttributes, interactions usable from a vehicle are left out of the
            // restore.
            if (interaction.canInteractFromVehicle && !clearAttributes) {
                continue;
            }

            interaction.onRestorePieceState(pieceView, clearAttributes);
        }
    }

    public boolean isCanInteractFromVehicle() {
        return canInteractFromVehicle;
    }

    public boolean isInteracting() {
        return interacting;
    }

    public synchronized void destroy() {
        for (int i = 0; i < interactions.size(); i++) {
            interactions.valueAt(i).destroy();
        }

        activePiece = null;
    }

    @Override
    public synchronized void run() {
        PieceView pieceView = getActivePiece();
        ImageView interactionButton = characterControl.getViewHolder().interactionButton;

        // In a vehicle with a usable interaction, the button on the vehicle controls is updated
        // instead of the character's.
        if (characterControl.getState() == CharacterControl.State.USING_VEHICLE && canInteractFromVehicle) {
            interactionButton = characterControl.getVehicleControlManager().getViewHolder().interactionButton;
        }

        if (pieceView != null) {
            if (pieceView.piece.getInteractionMode() == Interaction.Mode.MINIGAME) {
                interactionButton.setImageBitmap(null);
                interactionButton.setBackgroundResource(R.drawable.play_button);
            } else {
                interactionButton.setBackgroundResource(R.drawable.empty_button);
                interactionButton.setImageBitmap(pieceView.piece.getImage());
            }

            interactionButton.setVisibility(View.VISIBLE);
        } else {
            interactionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        PieceView pieceView = getActivePiece();

        // While interacting, a press only requests cancel of the current interaction; the cancel
        // runs on that interaction's next update.
        if (interacting) {
            if (currentInteraction != null) {
                currentInteraction.requestCancel();
            }
            return;
        }

        currentInteraction = null;

        CharacterControl.State currentState = characterControl != null ? characterControl.getState() : null;

        if (pieceView != null && (currentState == CharacterControl.State.PLAYING || currentState == CharacterControl.State.USING_VEHICLE)) {
            Interaction.Mode mode = pieceView.piece.getInteractionMode();
            // The request goes to the single interaction registered for the piece's mode.
            interactions.get(mode.ordinal()).requestStart(pieceView);
        }
    }
}
