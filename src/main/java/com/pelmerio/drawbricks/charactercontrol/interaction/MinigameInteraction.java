/*
 * Starting a minigame interaction only switches the character control into the USE_MINIGAME state;
 * the inherited start does nothing.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;

public class MinigameInteraction extends Interaction {
    public MinigameInteraction(InteractionManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        manager.characterControl.setState(CharacterControl.State.USE_MINIGAME);

        super.start();
    }
}
