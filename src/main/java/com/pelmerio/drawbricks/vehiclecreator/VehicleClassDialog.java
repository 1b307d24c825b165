/*
 * Non-cancelable dialog that builds one clickable row per vehicle class, in the order of
 * VehicleCreatorManager.vehicleClasses. A tapped row sends its VehicleClass to onConfirmListener
 * and then closes the dialog.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

public class VehicleClassDialog extends ContentDialog {

    private final MainActivity activity;

    public VehicleClassDialog(MainActivity activity) {
        super(activity, R.layout.vehicle_class_dialog);
        // Because the dialog cannot be cancelled, the user must pick a class, and that choice is
        // how init sets currentVehicleClass for a new vehicle.
        setCancelable(false);
        this.activity = activity;
    }

    @Override
    public void create() {
        LinearLayout linearLayout = findViewById(com.ss.union.game.sdk.v.ad.R.drawable.buyout_title_text);
        LayoutInflater inflater = activity.getLayoutInflater();

        VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();

        for (VehicleClass vehicleClass : vehicleCreatorManager.vehicleClasses) {
            // Rows are inflated without attaching to the parent and are added explicitly at the
            // end of the loop.
            View view = inflater.inflate(R.layout.vehicle_class_list_item, linearLayout, false);
            ((ImageView) view.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice)).setImageResource(vehicleClass.getIcon());
            ((TextView) view.findViewById(R.id.TextView)).setText(vehicleClass.getText());
            view.setClickable(true);
            view.setFocusable(true);

            // The VehicleClass itself is passed as userData, and the confirm listener casts it
            // back.
            view.setOnClickListener(iview -> {
                onConfirmListener.onConfirm(vehicleClass);
                dismiss();
            });

            linearLayout.addView(view);
        }
    }
}
