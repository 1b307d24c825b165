/*
 * Toggles a looping radio sound on a piece. Starting on the piece already playing stops it, and
 * starting on another piece stops the old one and plays on the new one. The first time the sound
 * is missing from the sound handler, it is registered and a bar visualizer is built. Each update
 * then redraws the visualizer onto the piece's material canvas and sets the volume from the
 * squared distance to the controlled character. `cancel` clears the texture and stops the sound,
 * and it runs on destroy and when the character control enters a minigame or vehicle state.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.sound.SoundVisualizer;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RadioPiece;

public class RadioInteraction extends Interaction {
    private PieceView poweredPiece;
    private SoundVisualizer visualizer;

    public RadioInteraction(InteractionManager interactionManager) {
        super(interactionManager);
    }

    @Override
    protected void start() {
        PieceView pieceView = this.activePiece;

        // The comparison must happen before `cancel`, because `cancel` nulls `poweredPiece`; a
        // second start on the same piece therefore acts as an off switch.
        boolean sameRadioPiece = poweredPiece == pieceView;
        this.cancel();
        poweredPiece = null;
        if (sameRadioPiece) {
            // If the radio was already running, turn it off and exit.
            return;
        }

        SoundHandler soundHandler = this.manager.characterControl.getSoundHandler();
        poweredPiece = pieceView;
        // The sound and the visualizer are created together, once, while the handler lacks the
        // "radio_piece" sound. Later starts only replay the registered looping sound.
        if (!soundHandler.has("radio_piece")) {
            createSoundVisualizer();
            soundHandler.addSound("radio_piece", "sounds/radio_piece.ogg", true, false, true);
        }
        soundHandler.play("radio_piece");
    }

    private void createSoundVisualizer() {
        this.visualizer = new SoundVisualizer(this.manager.characterControl.getSoundHandler());
        this.visualizer.setType(SoundVisualizer.Type.LINE_BAR);
        // The visualizer draws 12 line bars, spaced 2 apart, into a 64 by 32 rectangle.
        this.visualizer.setRect(new Box2(0, 0, 64, 32));
        this.visualizer.setDensity(12);
        this.visualizer.setGap(2);
        this.visualizer.setColor(0x18ffff);
    }

    @Override
    protected void cancel() {
        // The null check lets `cancel` be called repeatedly, from start, update, destroy and state
        // changes, without touching a piece twice.
        if (poweredPiece != null) {
            ((RadioPiece) poweredPiece.piece).clearTexture(poweredPiece);
            this.manager.characterControl.getSoundHandler().stop("radio_piece");
            poweredPiece = null;
        }
    }

    @Override
    public synchronized void update(float deltaTime) {
        super.update(deltaTime);

        CharacterControl.State controlState = this.manager.characterControl.getState();
        if (controlState == CharacterControl.State.USE_MINIGAME ||
                controlState == CharacterControl.State.USE_VEHICLE) {
            this.cancel();
        }

        // The texture is cleared before each draw, so the canvas holds only the current frame's
        // bars.
        if (poweredPiece != null) {
            ((RadioPiece) poweredPiece.piece).clearTexture(poweredPiece);
            Material material = poweredPiece.viewMesh.getMaterial();
            // This relies on the piece material's tag being the `GLCanvas` the visualizer paints
            // on.
            this.visualizer.draw("radio_piece", (GLCanvas) material.getTag());
            // The volume comes from the squared distance between the piece mesh and the controlled
            // character, passed to `calculateVolume` with 1000.
            float volume = SoundUtils.calculateVolume(poweredPiece.viewMesh.position.distanceToSq(this.manager.characterControl.controllableCharacter.mesh.position), 1000);
            this.manager.characterControl.getSoundHandler().setVolume("radio_piece", volume);
        }
    }

    @Override
    public void destroy() {
        this.cancel();
    }

    @Override
    public void onCharacterControlStateChange(CharacterControl.State prevState, CharacterControl.State newState) {
        // Entering a minigame or vehicle state turns the radio off.
        if (newState == CharacterControl.State.USING_MINIGAME || newState == CharacterControl.State.USING_VEHICLE) {
            this.cancel();
        }
    }
}
