package com.pelmerio.bricks3dengine.core;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Conversions between org.json values and arrays or ContentValues.
 */
public class JSONUtils {

    public static int[] jsonArrayToIntArray(JSONArray array) {
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = array.optInt(i);
        return result;
    }

    public static float[] jsonArrayToFloatArray(JSONArray array) {
        float[] result = new float[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = (float) array.optDouble(i);
        return result;
    }

    public static String[] jsonArrayToStringArray(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = array.optString(i);
        return result;
    }

    public static Object[] jsonArrayToObjectArray(JSONArray array) {
        Object[] result = new Object[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = array.opt(i);
        return result;
    }

    /**
     * Colors given as "#RRGGBB"/"#AARRGGBB" strings or as int values.
     */
    public static int[] jsonArrayToColorArray(JSONArray array) {
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            Object value = array.opt(i);
            result[i] = value instanceof String ? Color.parseColor((String) value) : array.optInt(i);
        }
        return result;
    }

    /**
     * A JSONArray of the elements of any array, primitive or not. A value that is not an array
     * gives an empty JSONArray.
     */
    public static JSONArray objectArrayToJSONArray(Object array) {
        try {
            return new JSONArray(array);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Numbers become int or float, numeric arrays int[] or float[] (float[] as soon as one element
     * has a fraction), other arrays String[]; strings and booleans are kept.
     */
    public static ContentValues jsonObjectToContentValues(JSONObject object) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).intValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).floatValue());
            } else if (value instanceof Boolean) {
                values.put(key, (boolean) (Boolean) value);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                boolean numbers = true, integers = true;
                for (int i = 0; i < array.length(); i++) {
                    Object element = array.opt(i);
                    numbers &= element instanceof Number;
                    integers &= element instanceof Integer || element instanceof Long;
                }
                if (numbers && integers) {
                    values.put(key, jsonArrayToIntArray(array));
                } else if (numbers) {
                    values.put(key, jsonArrayToFloatArray(array));
                } else {
                    values.put(key, jsonArrayToStringArray(array));
                }
            }
        }
        return values;
    }

    /**
     * Arrays become JSONArrays; other values are put as they are.
     */
    public static JSONObject contentValuesToJSONObject(ContentValues values) {
        JSONObject object = new JSONObject();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            try {
                object.put(key, value != null && value.getClass().isArray() ? objectArrayToJSONArray(value) : value);
            } catch (JSONException e) {
                // Only NaN and infinite numbers are refused; such entries are left out.
                e.printStackTrace();
            }
        }
        return object;
    }
}
