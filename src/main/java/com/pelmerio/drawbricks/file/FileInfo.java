/*
 * Describes one entry of a file listing: name, path, modification time and, for scene files,
 * metadata parsed from the file's JSON content. For a directory the item count is its number of
 * entries, and the metadata fields keep neutral values. getMetadata does one streaming pass that
 * fills defaults first, then overrides them from a "metadata" object and from older top-level
 * keys. The name helpers strip a trailing " (n)" copy suffix or replace timestamp-style default
 * names with a localized "untitled" label.
 */
package com.pelmerio.drawbricks.file;

import android.content.Context;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.myg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileInfo {
    public final String name;
    public final String path;
    public final String vehicleClass;
    public final String type;
    public final long lastModified;
    public final int version;
    public final boolean isDirectory;
    public final boolean hasTerrain;
    public final int itemCount;

    /**
     * isDirectory comes from the caller and is not checked against the file; for a non-directory
     * the constructor reads and parses the whole file on the calling thread.
     */
    public FileInfo(File file, boolean isDirectory) {
        this.name = file.getName();
        this.path = file.getPath();
        this.lastModified = file.lastModified();
        this.isDirectory = isDirectory;
        if (!isDirectory) {
            ContentValues meta = getMetadata(file);
            this.hasTerrain = meta.getBoolean("has_terrain");
            this.vehicleClass = meta.getString("vehicle_class");
            this.version = meta.getInt("version");
            this.itemCount = meta.getInt("piece_count");
            this.type = meta.getString("type");
        } else {
            this.hasTerrain = false;
            this.vehicleClass = null;
            this.version = 0;
            String[] files = file.list();
            // list() returns null when the path is not a readable directory, which counts as zero
            // items.
            this.itemCount = files != null ? files.length : 0;
            this.type = null;
        }
    }

    /**
     * Removes a trailing " (n)" suffix from the base name, e.g. "House (2)" becomes "House"; a
     * name without the suffix is returned unchanged.
     */
    public static String clearName(String name) {
        return FileUtils.getBasename(name).replaceAll("( \\([0-9]+\\))?$", "");
    }

    /**
     * Matches the default name pattern digits yyyy-MM-dd_HH-mm-ss, optionally followed by a " (n)"
     * suffix, as well as null or empty names; all of these count as untitled.
     */
    private static boolean isEmptyName(String name) {
        return name == null || name.isEmpty() ||
                name.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}( \\([0-9]+\\))?");
    }

    public String getDisplayName(Context context) {
        String basename = FileUtils.getBasename(name);
        return isEmptyName(basename) ? context.getString(R.string.untitled) : basename;
    }

    @NonNull
    public File toFile() {
        return new File(path);
    }

    @NonNull
    public static ContentValues getMetadata(@NonNull File file) {
        // Every key is seeded first, so callers always find all five values even when the file is
        // missing or malformed; after an IOException the values read up to that point are kept.
        ContentValues data = new ContentValues();
        data.put("has_terrain", false);
        data.put("piece_count", 0);
        data.put("vehicle_class", null);
        data.put("version", 0);
        data.put("type", "building");
        JsonReader reader = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            reader = new JsonReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("metadata")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("type")) {
                            data.put("type", reader.nextString());
                        } else if (name.equals("version")) {
                            data.put("version", reader.nextInt());
                        } else if (name.equals("vehicle_class")) {
                            // The raw string goes through FileOpenHelper.parseVehicleClass, so the
                            // stored value is whatever that parser returns.
                            data.put("vehicle_class", FileOpenHelper.parseVehicleClass(reader.nextString()));
                        } else if (name.equals("has_terrain")) {
                            data.put("has_terrain", reader.nextBoolean());
                        } else if (name.equals("piece_count")) {
                            data.put("piece_count", reader.nextInt());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Files older than version 3 still need the remaining keys scanned
                    if (data.getInt("version") >= 3) {
                        // Leaving the loop here means top-level keys after "metadata", such as
                        // "pieces" or "terrain", are never read for version 3 and later; keys that
                        // came before it were already applied.
                        break;
                    }
                } else if (name.equals("vehicle_class")) {
                    // Legacy files mark vehicles by a top-level vehicle_class, and this also
                    // forces type to "vehicle" over any type read earlier.
                    data.put("vehicle_class", FileOpenHelper.parseVehicleClass(reader.nextString()));
                    data.put("type", "vehicle");
                } else if (name.equals("terrain")) {
                    // The mere presence of a "terrain" key sets has_terrain, whatever its content.
                    data.put("has_terrain", true);
                    reader.skipValue();
                } else if (name.equals("pieces")) {
                    reader.beginArray();
                    // The count starts from zero, so the array length replaces any piece_count
                    // read earlier from "metadata".
                    int pieceCount = 0;
                    while (reader.hasNext()) {
                        pieceCount++;
                        reader.skipValue();
                    }
                    data.put("piece_count", pieceCount);
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
        }
        return data;
    }
}
