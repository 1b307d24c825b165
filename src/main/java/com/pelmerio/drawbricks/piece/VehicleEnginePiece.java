/*
 * Models a vehicle engine piece whose per-view settings live in a "config" ContentValues attribute
 * on each PieceView; when that attribute is absent, the power and engineForce fields are used
 * instead. Configuration runs in two steps: load stages a copy of the values, and onConfigChanged
 * commits a clone to the view and clears the staged copy, so load must come first.
 * calculateEngineForce and isPowered read the committed config. The static helpers build a
 * subclass from JSON, map an engine to a sound name, and find an engine's image by the "uid"
 * attribute that onCreate assigns.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleEnginePiece extends VehiclePiece implements BaseConfigurablePiece {
    /**
     * Shared multiplier: VehicleWheelPiece's own force formula uses it too.
     */
    public static final short ENGINE_FORCE_SCALE = 10000;

    private byte power = 1; // 0 = off, (1-10)/10
    private short engineForce = 400;

    /**
     * Staged configuration between load and onConfigChanged; it is null after each commit.
     */
    protected ContentValues values;

    public VehicleEnginePiece(PieceHelper helper) {
        super(helper);
    }

    public byte getPower() {
        return power;
    }

    public void setPower(byte power) {
        // Keeps power in 0..10, so 15 becomes 10 and -3 becomes 0.
        this.power = (byte) Mathf.clamp(power, 0, 10);
    }

    public short getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(short engineForce) {
        // Unlike setPower, no range is enforced here.
        this.engineForce = engineForce;
    }

    public Vector3 getForwardAxis(PieceView pieceView) {
        // Returns a clone, so a caller that changes the result leaves the shared forward constant
        // as it was.
        return Vector3.forward.clone();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView view, Runnable onConfirm) {
        return null;
    }

    @Override
    public void load(ContentValues values) {
        // With no stored config, a fresh set is seeded with the current power as a float, which is
        // the key that calculateEngineForce and isPowered read.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("power", (float) power);
        } else {
            // Works on a clone, so edits made before the commit do not reach the caller's values.
            this.values = values.clone();
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Commits a second clone so the view's attribute does not share the staged object; after
        // values is cleared, load must run again before the next commit.
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    public int calculateEngineForce(PieceView pieceView) {
        ContentValues values = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        float power = values != null ? values.getFloat("power", this.power) : this.power;
        float engineForce = this.engineForce;
        if (pieceView.hasAttribute("scale")) {
            Vector3 scale = (Vector3) pieceView.getAttribute("scale");
            // Scales by the smallest axis, so a scale of (2, 1.5, 3) turns 400 into 600.
            engineForce *= Mathf.min(scale.x, scale.y, scale.z);
        }
        // With power 1, force 400 and no scale: 1/10 * 400 * 10000 = 400000. Power 0 gives 0.
        return Mathf.ceil((power / 10) * engineForce * ENGINE_FORCE_SCALE);
    }

    @Override
    public void onCreate(PieceView pieceView) {
        super.onCreate(pieceView);
        // The uid is assigned only once, so it stays stable for wheels that store it as
        // engine_uid.
        if (!pieceView.hasAttribute("uid")) {
            pieceView.setAttribute("uid", StringUtils.randomShortUUID());
        }
    }

    public static String getSoundName(PieceView engine) {
        // The cast requires the view to hold a VehicleEnginePiece or a subclass of it.
        VehicleEnginePiece piece = (VehicleEnginePiece) engine.piece;
        if (piece instanceof LandVehicleEnginePiece) {
            ContentValues values = engine.hasAttribute("config") ? (ContentValues) engine.getAttribute("config") : null;
            // Land engines take the config's "sound_id", defaulting to "1".
            return "land_vehicle_engine_" + (values != null ? values.getString("sound_id", "1") : "1");
        }
        if (piece instanceof AerialVehicleEnginePiece) {
            switch (((AerialVehicleEnginePiece) piece).category) {
                case PROPELLER_ENGINE:
                    // A propeller engine switches its sound depending on whether it has power
                    // above zero.
                    return piece.isPowered(engine) ? "aerial_vehicle_engine_1" : "aerial_vehicle_engine_4";
                case MAIN_ROTOR:
                    return "aerial_vehicle_engine_2";
                case JET_ENGINE:
                    return "aerial_vehicle_engine_3";
            }
        } else if (piece instanceof SeaVehicleEnginePiece) {
            return "sea_vehicle_engine";
        }
        // Reached by the base class, by other subclasses, and by aerial categories not listed
        // above.
        return null;
    }

    public boolean isPowered(PieceView view) {
        ContentValues values = view.hasAttribute("config") ? (ContentValues) view.getAttribute("config") : null;
        // The config's power overrides the field; only a value above 0 counts as powered.
        return (values != null ? values.getFloat("power", power) : power) > 0;
    }

    public static Bitmap getImageByUID(MainActivity activity, String enginePieceUid) {
        // Does a linear scan over every scene object and returns the image of the first engine
        // whose uid matches, or null if none does.
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                if ((pieceView.piece instanceof VehicleEnginePiece) && pieceView.hasAttribute("uid") && pieceView.getAttribute("uid").equals(enginePieceUid)) {
                    return pieceView.piece.getImage();
                }
            }
        }
        return null;
    }

    /**
     * Picks the subclass from the filename prefix, and returns null for an unknown prefix or a
     * missing "filename" (the JSONException is caught). A "category" string that is not a Category
     * name makes valueOf throw IllegalArgumentException, which is not caught here.
     */
    protected static VehicleEnginePiece getInstance(PieceHelper helper, JSONObject pieceObject) {
        try {
            String filename = pieceObject.getString("filename");
            if (filename.startsWith("land_vehicle_engine")) {
                return new LandVehicleEnginePiece(helper);
            } else if (filename.startsWith("aerial_vehicle_engine")) {
                AerialVehicleEnginePiece piece = new AerialVehicleEnginePiece(helper);
                if (pieceObject.has("category")) {
                    piece.setCategory(AerialVehicleEnginePiece.Category.valueOf(pieceObject.getString("category")));
                }
                return piece;
            } else if (filename.startsWith("sea_vehicle_engine")) {
                return new SeaVehicleEnginePiece(helper);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
