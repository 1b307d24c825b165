/*
 * Maps the three vehicle class names to a label string, an icon drawable, a button drawable and a
 * physics vehicle type, and creates that type by reflection. Each lookup switches on the stored
 * name, and a name matching none of the constants gives resource id 0.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.drawbricks.myg.R;

public class VehicleClass {
    public static final String LAND_VEHICLE = "LandVehicle";
    public static final String AERIAL_VEHICLE = "AerialVehicle";
    public static final String SEA_VEHICLE = "SeaVehicle";

    /**
     * Not validated, so any non-null string is accepted.
     */
    public final String className;

    public VehicleClass(String className) {
        this.className = className;
    }

    public int getText() {
        return getText(className);
    }

    public int getIcon() {
        return getIcon(className);
    }

    public int getButton() {
        switch (className) {
            case LAND_VEHICLE:
                return R.drawable.land_vehicle_button;
            case AERIAL_VEHICLE:
                return R.drawable.aerial_vehicle_button;
            case SEA_VEHICLE:
                return R.drawable.sea_vehicle_button;
        }
        return 0;
    }

    public static int getText(String className) {
        switch (className) {
            case LAND_VEHICLE:
                return R.string.vehicle_class_land_vehicle;
            case AERIAL_VEHICLE:
                return R.string.vehicle_class_aerial_vehicle;
            case SEA_VEHICLE:
                return R.string.vehicle_class_sea_vehicle;
        }
        return 0;
    }

    public static int getIcon(String className) {
        switch (className) {
            case LAND_VEHICLE:
                return R.drawable.vehicle_class_land_vehicle;
            case AERIAL_VEHICLE:
                return R.drawable.vehicle_class_aerial_vehicle;
            case SEA_VEHICLE:
                return R.drawable.vehicle_class_sea_vehicle;
        }
        return 0;
    }

    /**
     * Returns null for names outside the three constants.
     */
    private static Class getRefClass(String className) {
        switch (className) {
            case LAND_VEHICLE:
                return LandVehicle.class;
            case AERIAL_VEHICLE:
                return AerialVehicle.class;
            case SEA_VEHICLE:
                return SeaVehicle.class;
        }
        return null;
    }

    /**
     * Uses the no-argument constructor through Class.newInstance; an instantiation or access
     * failure is printed and gives null.
     */
    public Vehicle newInstance() {
        try {
            return (Vehicle) getRefClass(className).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The comparison is case-sensitive and needs a non-null className.
     */
    public boolean isLandVehicle() {
        return className.equals(LAND_VEHICLE);
    }

    public boolean isAerialVehicle() {
        return className.equals(AERIAL_VEHICLE);
    }

    public boolean isSeaVehicle() {
        return className.equals(SEA_VEHICLE);
    }

    @Override
    public String toString() {
        return className;
    }
}
