/*
 * Keeps entries in one insertion-ordered map, and each typed getter looks the key up once and
 * converts what it finds, returning the caller's default when it has no conversion for the stored
 * type. putAll and the copy constructor share array values with the source, while copy and clone
 * give each array its own copy.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A typed key/value store, such as a piece's configuration. Numbers convert between int and
 * float on reading, and so do int[] and float[], since values read back from JSON cannot
 * always tell them apart. A missing key reads as the default, or 0, false or null.
 */
public class ContentValues {

    /**
     * Iteration follows the order keys were first put; putting an existing key again replaces its
     * value but keeps its place.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public ContentValues() {
    }

    public ContentValues(ContentValues source) {
        putAll(source);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putAll(ContentValues source) {
        values.putAll(source.values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // Fractions are cut toward zero, so 2.9f reads as 2; a Boolean reads as 1 or 0.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                // Only whole-number text parses; "3.5" throws and falls through to the default.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        // Goes through intValue, so 0.5f reads as false while 2 reads as true.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Any text other than "true", in any case, reads as false rather than the default.
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Also reads an Object[] of strings, as List.toArray() gives.
     */
    public String[] getStringArray(String key) {
        Object value = values.get(key);
        // A String[] comes back as stored, not copied; a missing key or any value that is not an
        // array of objects, such as an int[], gives null.
        if (value instanceof String[] || !(value instanceof Object[])) {
            return value instanceof String[] ? (String[]) value : null;
        }
        Object[] objects = (Object[]) value;
        String[] strings = new String[objects.length];
        // String.valueOf turns a null element into the text "null" rather than leaving it null.
        for (int i = 0; i < objects.length; i++) strings[i] = String.valueOf(objects[i]);
        return strings;
    }

    public float[] getFloatArray(String key, float[] defaultValue) {
        Object value = values.get(key);
        // The stored array itself is returned, so writing into it changes the stored value; an
        // int[] is converted into a new array on each call.
        if (value instanceof float[]) return (float[]) value;
        if (value instanceof int[]) {
            int[] ints = (int[]) value;
            float[] floats = new float[ints.length];
            for (int i = 0; i < ints.length; i++) floats[i] = ints[i];
            return floats;
        }
        return defaultValue;
    }

    public float[] getFloatArray(String key) {
        return getFloatArray(key, null);
    }

    public int[] getIntArray(String key, int[] defaultValue) {
        Object value = values.get(key);
        if (value instanceof int[]) return (int[]) value;
        if (value instanceof float[]) {
            float[] floats = (float[]) value;
            int[] ints = new int[floats.length];
            // The cast cuts toward zero: 1.7f gives 1 and -1.7f gives -1.
            for (int i = 0; i < floats.length; i++) ints[i] = (int) floats[i];
            return ints;
        }
        return defaultValue;
    }

    public int[] getIntArray(String key) {
        return getIntArray(key, null);
    }

    /**
     * Replaces all entries with those of source; arrays are copied, not shared.
     */
    public ContentValues copy(ContentValues source) {
        // Without this early return, clearing first would empty the source before it is read.
        if (source == this) return this;
        values.clear();
        for (Map.Entry<String, Object> entry : source.values.entrySet()) {
            values.put(entry.getKey(), cloneValue(entry.getValue()));
        }
        return this;
    }

    @Override
    public ContentValues clone() {
        return new ContentValues().copy(this);
    }

    private static Object cloneValue(Object value) {
        // Only these three array types are copied; other values, including Object[] arrays, stay
        // shared between the two stores.
        if (value instanceof float[]) return ((float[]) value).clone();
        if (value instanceof int[]) return ((int[]) value).clone();
        if (value instanceof String[]) return ((String[]) value).clone();
        return value;
    }

}
