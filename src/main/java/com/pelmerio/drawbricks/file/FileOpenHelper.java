package com.pelmerio.drawbricks.file;

import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Reads the parts of a scene file's JSON (.brk) that every opener shares: its format version, its
 * piece list and the piece each entry names. The caller reads the entries' transforms, colours,
 * config and attributes itself.
 */
public class FileOpenHelper {
    private static final String[] VEHICLE_CLASSES = {
            VehicleClass.LAND_VEHICLE, VehicleClass.AERIAL_VEHICLE, VehicleClass.SEA_VEHICLE
    };

    private final JSONObject json;
    private final PieceHelper pieceHelper;

    public FileOpenHelper(JSONObject json, PieceHelper pieceHelper) {
        this.json = json;
        this.pieceHelper = pieceHelper;
    }

    /**
     * @return metadata "version", or 0 for files older than the metadata block.
     */
    public int getVersion() {
        JSONObject metadata = json.optJSONObject("metadata");
        return metadata != null ? metadata.optInt("version", 0) : 0;
    }

    /**
     * @return the "pieces" array, empty when the file has none.
     */
    public JSONArray getPieceList() {
        JSONArray pieces = json.optJSONArray("pieces");
        return pieces != null ? pieces : new JSONArray();
    }

    /**
     * @return the piece an entry's "id" names (a numeric id, mirrored ids included, or a piece
     * name), or null when this build has no such piece.
     */
    public Piece getPiece(JSONObject pieceObj) {
        Object id = pieceObj.opt("id");
        if (id instanceof Number) {
            return pieceHelper.getPieceById(((Number) id).intValue());
        }
        return id instanceof String ? pieceHelper.getPieceByName((String) id) : null;
    }

    /**
     * Maps a stored vehicle class name to one of VehicleClass's names, accepting any case and the
     * short forms "land", "aerial" and "sea".
     *
     * @return the class name, or null for a missing, empty or unknown one.
     */
    public static String parseVehicleClass(String name) {
        if (name == null) return null;
        String key = name.replaceAll("[^A-Za-z]", "").toLowerCase(Locale.ENGLISH);
        for (String className : VEHICLE_CLASSES) {
            String lowerName = className.toLowerCase(Locale.ENGLISH);
            if (!key.isEmpty() && (lowerName.equals(key) || lowerName.equals(key + "vehicle"))) {
                return className;
            }
        }
        return null;
    }
}
