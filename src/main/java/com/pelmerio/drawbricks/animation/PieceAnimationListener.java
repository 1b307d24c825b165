/*
 * Declares two hooks, one for a piece animation's creation and one for its removal, each given the
 * vehicle control manager, the vehicle control and the piece view.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public interface PieceAnimationListener {
    void onCreateAnimation(VehicleControlManager manager, VehicleControl vehicleControl, PieceView pieceView);
    void onRemoveAnimation(VehicleControlManager manager, VehicleControl vehicleControl, PieceView pieceView);
}
