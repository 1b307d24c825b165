/*
 * Declares two callbacks that take the vehicle control manager and a piece view: one returns an
 * int activation group, the other handles a button press with a control list.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public interface ActivationButtonListener {
    int getActivationGroup(VehicleControlManager manager, PieceView pieceView);

    void onButtonPress(VehicleControlManager manager, VehicleControlList controlList, PieceView pieceView);
}
