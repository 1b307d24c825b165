/*
 * Describes one prefab or user-made brick building and loads its saved JSON into PieceView
 * objects. The constructors fix identity (catalog entries get the name "category-id" and a
 * "buildings/…brk" path), while load reads the file, builds a PieceView for each listed piece, and
 * then sends it either to the scene or to a caller's collider list. load also widens an optional
 * bounding box and afterwards refreshes vehicleClass, buoyancyFactor and the premium flag. Call
 * setBelongsToUser before load, because that flag picks how the file is read.
 */
package com.pelmerio.drawbricks.building;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.file.FileOpenHelper;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Building {

    private final int id;
    private final String category;
    private final String name;
    /**
     * Set from the JSON entry for catalog vehicles, then replaced by whatever load reads from the
     * file.
     */
    private String vehicleClass;
    private String filename;

    /**
     * Stays 1 unless a load finds "buoyancy_factor" in the file.
     */
    private float buoyancyFactor = 1;
    private boolean belongsToUser = false;
    private boolean hasPremiumPieces = false;

    /**
     * Builds name and path from the catalog key; for example category "house" and id 3 give
     * "house-3" and "buildings/house-3.brk".
     */
    public Building(int id, String category) {
        this.id = id;
        this.category = category;
        this.vehicleClass = null;
        this.name = category + "-" + id;
        this.filename = "buildings/" + this.name + ".brk";
    }

    /**
     * Leaves filename unset, so setFilename must be called before load.
     */
    public Building(String name) {
        this.id = -1;
        this.category = null;
        this.vehicleClass = null;
        this.name = name;
    }

    public Building(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.category = json.getString("category");
        // Only entries whose category is "vehicle" need a "vehicleClass" key; for them a missing
        // key throws.
        this.vehicleClass = this.category.equals("vehicle") ? json.getString("vehicleClass") : null;
        this.name = category + "-" + id;
        this.filename = "buildings/" + name + ".brk";
    }

    public int getId() {
        return this.id;
    }

    public String getCategory() {
        return this.category;
    }

    public String getName() {
        return this.name;
    }

    public String getVehicleClass() {
        return this.vehicleClass;
    }

    public float getBuoyancyFactor() {
        return this.buoyancyFactor;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return this.filename;
    }

    public boolean isBelongsToUser() {
        return this.belongsToUser;
    }

    public void setBelongsToUser(boolean belongsToUser) {
        this.belongsToUser = belongsToUser;
    }

    /**
     * When colliders is non-null, each piece contributes only its collider mesh and nothing is
     * added to the scene; a null boundingBox skips bounds work. On a JSONException the stack trace
     * is printed and pieces already handled stay where they were sent, while vehicleClass and
     * buoyancyFactor keep their earlier values.
     */
    public void load(PieceHelper pieceHelper, Box3 boundingBox, ArrayList<Object3D> colliders) {
        try {
            // User buildings are read from a File path; catalog buildings are read through the
            // context.
            String jsonString = this.belongsToUser ? FileUtils.readString(new File(this.filename)) : FileUtils.readString(pieceHelper.context, this.filename);
            JSONObject buildingObject = new JSONObject(jsonString);

            Box3 pieceBox = new Box3();
            Vector3 pos = new Vector3();
            Quaternion rot = new Quaternion();

            FileOpenHelper openHelper = new FileOpenHelper(buildingObject, pieceHelper);
            JSONArray pieceList = openHelper.getPieceList();
            // Reset here so a reload reflects only the pieces in this file.
            this.hasPremiumPieces = false;

            for (int i = 0, length = pieceList.length(); i < length; i++) {
                JSONObject pieceJsonObject = pieceList.getJSONObject(i);
                Piece piece = openHelper.getPiece(pieceJsonObject);
                // Pieces the helper cannot resolve are skipped without affecting the rest.
                if (piece == null) {
                    continue;
                }
                if (BillingConstants.premiumPackPieceIds.contains((int) piece.getId())) {
                    this.hasPremiumPieces = true;
                }

                ContentValues customConfigs = pieceJsonObject.has("config") ? JSONUtils.jsonObjectToContentValues(pieceJsonObject.getJSONObject("config")) : null;

                pos.fromJSONArray(pieceJsonObject.getJSONArray("pos"));
                rot.fromJSONArray(pieceJsonObject.getJSONArray("rot"));

                Vector3 scl = pieceJsonObject.has("scl") ? new Vector3().fromJSONArray(pieceJsonObject.getJSONArray("scl")) : null;

                // A "color2" key yields a two-element color array; otherwise only "color" is used.
                int[] colors = pieceJsonObject.has("color2") ?
                        new int[] { pieceJsonObject.getInt("color"), pieceJsonObject.getInt("color2") } :
                        new int[] { pieceJsonObject.getInt("color") };

                PieceView pieceView = new PieceView(piece, colors, pos, rot, scl, customConfigs);

                if (pieceJsonObject.has("decals")) {
                    DecalUtils.fromJSONArray(pieceView, pieceJsonObject.getJSONArray("decals"));
                }

                if (pieceJsonObject.has("uid")) {
                    pieceView.setAttribute("uid", pieceJsonObject.getString("uid"));
                }

                if (colliders != null) {
                    colliders.add(pieceView.colliderMesh);
                } else {
                    pieceHelper.addToScene(pieceView);
                }

                // onCreate runs before the bounding box is measured and reset runs last for each
                // piece.
                piece.onCreate(pieceView);
                if (boundingBox != null) {
                    pieceView.computeBoundingBox(pieceBox);
                    boundingBox.union(pieceBox);
                }
                piece.reset();
            }

            // Files at version 3 or later keep the vehicle class under "metadata"; older ones keep
            // it at top level.
            if (openHelper.getVersion() >= 3) {
                this.vehicleClass = buildingObject.getJSONObject("metadata").optString("vehicle_class", null);
            } else {
                this.vehicleClass = buildingObject.optString("vehicle_class", null);
            }
            this.vehicleClass = FileOpenHelper.parseVehicleClass(this.vehicleClass);

            this.buoyancyFactor = (float) buildingObject.optDouble("buoyancy_factor", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void load(PieceHelper pieceHelper, Box3 boundingBox) {
        this.load(pieceHelper, boundingBox, null);
    }

    /**
     * True for a user building whose loaded file named a vehicle class, or for any building whose
     * category is "vehicle".
     */
    public boolean isVehicle() {
        return (this.belongsToUser && this.vehicleClass != null) || (this.category != null && this.category.equals("vehicle"));
    }

    public boolean hasPremiumPieces() {
        return this.hasPremiumPieces;
    }

}
