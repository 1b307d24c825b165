/*
 * Round-trips a bundled vehicle scene: the asset buildings/vehicle-1.brk is opened in an activity,
 * written back with generateJSONObject(true) and parsed again through a string. FileOpenHelper
 * must then report the current version, list every piece and resolve each one to its id, and
 * parseVehicleClass is checked on the asset's class and on an empty name. Reopening the written
 * JSON after clear must give the same piece count.
 */
package com.pelmerio.drawbricks.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOpenHelperTest {

    @Test
    public void readsBackTheScenesFileManagerWrites() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The surface callbacks are called by hand with no GL objects and a 640x480 size before
        // the scene is opened.
        activity.getRenderer().onSurfaceCreated(null, null);
        activity.getRenderer().onSurfaceChanged(null, 640, 480);
        JSONObject file = new JSONObject(FileUtils.readString(activity, "buildings/vehicle-1.brk"));
        activity.fileManager.open(file);
        int pieceCount = activity.getPieceCount();

        // The text save() writes, read back as FileManager.open and Building.load read it.
        JSONObject json = new JSONObject(activity.fileManager.generateJSONObject(true).toString());
        FileOpenHelper openHelper = new FileOpenHelper(json, activity.getPieceHelper());
        assertEquals(FileManager.VERSION, openHelper.getVersion());
        JSONArray pieces = openHelper.getPieceList();
        assertEquals(pieceCount, pieces.length());
        for (int i = 0; i < pieces.length(); i++) {
            assertEquals(pieces.getJSONObject(i).getInt("id"), openHelper.getPiece(pieces.getJSONObject(i)).getId());
        }
        String vehicleClass = file.getJSONObject("metadata").getString("vehicle_class");
        // The asset's class name maps to LAND_VEHICLE, and an empty name maps to null.
        assertEquals(VehicleClass.LAND_VEHICLE, FileOpenHelper.parseVehicleClass(vehicleClass));
        assertNull(FileOpenHelper.parseVehicleClass(""));

        activity.clear();
        activity.fileManager.open(json);
        assertEquals(pieceCount, activity.getPieceCount());
    }
}
