/*
 * Specializes the vehicle engine piece for sea vehicles. Its dialog edits only the "power" value,
 * and it reports "SeaVehicle" as the vehicle class it may be placed in.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class SeaVehicleEnginePiece extends VehicleEnginePiece {

    public SeaVehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, final PieceView view, final Runnable callback) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.sea_vehicle_engine_piece_dialog);

        SeekBar powerSeek = contentDialog.findViewById(R.id.power_seek);
        // The seek bar works in tenths of the stored power, so a power of 2.5 shows as 25.
        powerSeek.setValue(values.getFloat("power") * 10);

        contentDialog.setOnConfirmListener(o -> {
            // Dividing by 10.0f keeps the fractional part; 25 on the bar stores 2.5.
            values.put("power", powerSeek.getValue() / 10.0f);
            if (callback != null) {
                callback.run();
            }
            return true;
        });
        return contentDialog;
    }

    @Override
    public String getAllowedVehicleClass() {
        return "SeaVehicle";
    }
}
