/*
 * Looks up single entries in a JSON array of building records read through FileUtils, either by a
 * "category-id" filename or by character name. Both methods reparse the array on every call,
 * return the first match, and return null when nothing matches or a JSONException occurs.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.core.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingUtils {

    /**
     * Names without a dash return null at once. For example, "vehicle-12.brk" loses ".brk", splits
     * into "vehicle" and "12", and then matches the entry with category "vehicle" and id 12.
     */
    public static JSONObject getBuildingJSONObject(Context context, String filename) {
        try {
            if (!filename.contains("-")) {
                return null;
            }

            JSONArray buildListJSONArray = new JSONArray(FileUtils.readString(context, R.style.AnythinkAppTheme));

            String[] nameParts = filename.replace(".brk", "").split("\\-");
            String category = nameParts[0];
            int id = Integer.parseInt(nameParts[1]);

            for (int i = 0, length = buildListJSONArray.length(); i < length; i++) {
                JSONObject jsonObject = buildListJSONArray.getJSONObject(i);

                if (jsonObject.getString("category").equals(category) && jsonObject.getInt("id") == id) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getCharacterJSONObject(Context context, String name) {
        try {
            JSONArray buildListJSONArray = new JSONArray(FileUtils.readString(context, R.style.AnythinkAppTheme));

            for (int i = 0, length = buildListJSONArray.length();  i < length; ++i) {
                JSONObject jsonObject = buildListJSONArray.getJSONObject(i);

                // Only entries whose category is "character" are compared by name.
                if (jsonObject.getString("category").equals("character") &&
                        jsonObject.optString("name").equals(name)) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
