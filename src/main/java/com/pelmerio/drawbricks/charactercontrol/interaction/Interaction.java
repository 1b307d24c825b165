/*
 * Base class for piece interactions whose start and cancel are deferred. requestStart and
 * requestCancel only record a pending action, and update, called from InteractionManager.update,
 * carries it out. On a start request, isCanStart decides whether start runs. If a subclass raised
 * the manager's interacting flag, success records this interaction as the current one and failure
 * clears the flag.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;

public abstract class Interaction {
    public enum Mode {
        /**
         * The ordinal of each mode is the key under which InteractionManager stores and finds the
         * interaction.
         */
        DOOR, CHAIR, MOTORCYCLE, MINIGAME, RAIL_SWITCH, RADIO
    }

    private enum RequestAction {
        NONE, START, CANCEL
    }

    private RequestAction requestAction = RequestAction.NONE;

    protected PieceView activePiece;
    protected final InteractionManager manager;
    protected boolean canInteractFromVehicle = false;

    public Interaction(InteractionManager manager) {
        this.manager = manager;
    }

    public synchronized void update(float deltaTime) {
        if (requestAction == RequestAction.START) {
            boolean success;

            if (isCanStart()) {
                start();
                success = true;
            } else {
                success = false;
            }

            requestAction = RequestAction.NONE;
            // activePiece is cleared after every start attempt, so subclasses can rely on it only
            // inside isCanStart and start.
            activePiece = null;

            if (manager.interacting) {
                if (success) {
                    manager.currentInteraction = this;
                } else {
                    manager.interacting = false;
                }
            }
        } else if (requestAction == RequestAction.CANCEL) {
            cancel();
            manager.interacting = false;
            requestAction = RequestAction.NONE;
        }
    }

    protected synchronized void requestStart(PieceView activePiece) {
        this.activePiece = activePiece;

        CharacterControl.State state = manager.characterControl.getState();

        if (state == CharacterControl.State.PLAYING || state == CharacterControl.State.USING_VEHICLE) {
            // For a minigame without the no-ads purchase, the game is first paused and an
            // interstitial shown; the callback restores the state captured before pausing and only
            // then queues the start.
            if (this instanceof MinigameInteraction && !manager.characterControl.activity.billingProvider.isNoAdsPurchased()) {
                manager.characterControl.setState(CharacterControl.State.PAUSED);
                manager.characterControl.activity.getInterstitialAdManager()
                        .show("minigame", 4, shown -> {
                            manager.characterControl.setState(state);
                            requestAction = RequestAction.START;
                        });
            } else {
                requestAction = RequestAction.START;
            }
        }
    }

    protected boolean isCanStart() {
        // Requires a piece with a physics body moving at a speed below 3.
        return activePiece != null
                && activePiece.body != null
                && Math.abs(activePiece.body.linearVelocity.length()) < 3;
    }

    protected void requestCancel() {
        requestAction = RequestAction.CANCEL;
    }

    protected void start() {
    }

    protected void cancel() {
    }

    public void onCharacterControlStateChange(CharacterControl.State prevState, CharacterControl.State currentState) {
    }

    public void onRestorePieceState(PieceView pieceView, boolean clearAttributes) {
    }

    public void destroy() {
    }
}
