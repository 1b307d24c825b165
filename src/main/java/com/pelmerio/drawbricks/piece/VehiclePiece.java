/*
 * Adds getAllowedVehicleClass to ModelPiece: MOTORCYCLE interaction mode returns "LandVehicle",
 * and every other mode returns null.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

public class VehiclePiece extends ModelPiece {
    public VehiclePiece(PieceHelper helper) {
        super(helper);
    }

    public String getAllowedVehicleClass() {
        return interactionMode == Interaction.Mode.MOTORCYCLE ? "LandVehicle" : null;
    }
}
