/*
 * Base for the 3D minigames that run on a placed piece: getInstance picks a subclass from the
 * piece's filename prefix, and the AsyncLoader callbacks then run the handover in order. onPreLoad
 * hides the character and shows the shared minigame HUD, onLoad calls setupCamera and gives the
 * minigame's own camera to the renderer, and onPostLoad marks the character as using a minigame
 * and sets initialized. exit undoes the HUD and character changes. Subclasses override update,
 * onTouchEvent and setupCamera, and they call the super versions of the load and exit methods so
 * this shared setup and teardown still happens.
 */
package com.pelmerio.drawbricks.minigame;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.arcademachine.ArcadeMachineMinigame;
import com.pelmerio.drawbricks.minigame.billiards.BilliardsMinigame;
import com.pelmerio.drawbricks.minigame.chess.ChessMinigame;
import com.pelmerio.drawbricks.minigame.computer.ComputerMinigame;
import com.pelmerio.drawbricks.minigame.digitalpiano.DigitalPianoMinigame;
import com.pelmerio.drawbricks.minigame.foosball.FoosballMinigame;
import com.pelmerio.drawbricks.minigame.pinballmachine.PinballMachineMinigame;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Base class to create new custom minigames.
 */
public class Minigame implements AsyncLoader.OnLoadListener {

    protected final CharacterControl characterControl;
    protected final PieceView pieceView;
    protected final MainActivity activity;
    /**
     * A separate camera, so the main camera stays unchanged while the minigame is shown and is
     * still there when it exits.
     */
    protected final PerspectiveCamera camera;
    protected ViewHolder viewHolder;
    /**
     * Becomes true only in onPostLoad, after every load callback has run.
     */
    protected boolean initialized = false;

    /**
     * Chooses the first prefix that matches, in the order below, so a filename that starts with
     * more than one of these prefixes gets the earlier class.
     */
    public static Minigame getInstance(@NonNull CharacterControl characterControl,
                                     @NonNull PieceView pieceView) {
        Minigame minigame = null;
        String filename = pieceView.piece.getFilename();
        if (filename.startsWith("digital_piano")) {
            minigame = new DigitalPianoMinigame(characterControl, pieceView);
        } else if (filename.startsWith("billiards_table")) {
            minigame = new BilliardsMinigame(characterControl, pieceView);
        } else if (filename.startsWith("arcade_machine")) {
            minigame = new ArcadeMachineMinigame(characterControl, pieceView);
        } else if (filename.startsWith("pinball_machine")) {
            minigame = new PinballMachineMinigame(characterControl, pieceView);
        } else if (filename.startsWith("chess_board")) {
            minigame = new ChessMinigame(characterControl, pieceView);
        } else if (filename.startsWith("foosball_table")) {
            minigame = new FoosballMinigame(characterControl, pieceView);
        } else if (filename.startsWith("computer")) {
            minigame = new ComputerMinigame(characterControl, pieceView);
        }
        // Null when no prefix matches, so callers must check for it before using the result.
        return minigame;
    }

    public Minigame(@NonNull CharacterControl characterControl,
                       @NonNull PieceView pieceView) {
        this.activity = characterControl.activity;
        this.characterControl = characterControl;
        this.pieceView = pieceView;
        // The aspect ratio is copied from the main camera here; onSurfaceChanged follows later
        // changes.
        this.camera = new PerspectiveCamera(45.0f, activity.getCamera().getAspect(), 1.0f, 1000.0f);
    }

    /**
     * Keeps the minigame camera's projection in step with surface size changes, for example after
     * a rotation.
     */
    public void onSurfaceChanged(Viewport viewport) {
        camera.setAspect(viewport.aspect());
        camera.updateProjectionMatrix();
    }

    /**
     * Shows the character again and gives the screen back to the character HUD. Subclasses call
     * this and then free their own resources.
     */
    public void exit() {
        characterControl.showCharacter();
        // The view changes are posted to the UI thread, and viewHolder is cleared only when that
        // task runs, so it can still be non-null for a short time after exit returns.
        activity.runOnUiThread(() -> {
            viewHolder.container.setVisibility(View.GONE);
            characterControl.getViewHolder().container.setVisibility(View.VISIBLE);
            viewHolder = null;
        });
    }

    public void start() {

    }

    public void update(float delta) {

    }

    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Called from onLoad before the renderer switches to the camera, so subclasses place the
     * camera here, using objects they built earlier in their own onLoad.
     */
    protected void setupCamera() {

    }

    /**
     * Builds the HUD with its optional parts hidden. Subclasses call super first and then show the
     * parts they need, as ArcadeMachineMinigame does with the D-pad.
     */
    @Override
    public void onPreLoad() {
        characterControl.hideCharacter();
        viewHolder = new ViewHolder(activity);
        characterControl.getViewHolder().container.setVisibility(View.GONE);
        viewHolder.container.setVisibility(View.VISIBLE);
        viewHolder.scoreboard.setVisibility(View.GONE);
        viewHolder.dPadControls.setVisibility(View.GONE);
        viewHolder.actionButton.setVisibility(View.GONE);
        // The HUD view is reused between minigames, so views that an earlier minigame added to the
        // scoreboard are removed here.
        viewHolder.scoreboard.removeAllViews();
        viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());
    }

    @Override
    public void onLoad() {
        setupCamera();

        GLRenderer renderer = activity.getRenderer();
        renderer.setCamera(camera);
        // The crossfade starts only when a frame has been drawn with the new camera, so the old
        // view is not shown with the wrong camera.
        renderer.runOnEndDrawFrame(() -> activity.getCrossfadeView().animateOut());
    }

    @Override
    public void onPostLoad() {
        activity.getCharacterControl().setState(CharacterControl.State.USING_MINIGAME);
        initialized = true;
    }

    public PieceView getPieceView() {
        return pieceView;
    }

    public MainActivity getActivity() {
        return activity;
    }

    @NonNull
    public String getAssetDir() {
        // Strips every "Minigame" from the runtime class name and converts the rest. For
        // ArcadeMachineMinigame, StringUtils.toLowerUnderscoreCase receives "ArcadeMachine", and
        // its result is placed under "minigames/".
        return "minigames/" + StringUtils.toLowerUnderscoreCase(getClass().
                getSimpleName().replace("Minigame", ""));
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }
}
