package com.pelmerio.bricks3dengine.renderer.shader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preprocessor defines written at the top of a shader, one "#define NAME value" line each, in the
 * order they were first put.
 */
public class Defines {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public void put(String name) {
        values.put(name, "");
    }

    public void put(String name, int value) {
        values.put(name, Integer.toString(value));
    }

    /**
     * Written as a GLSL float literal, e.g. 0.25.
     */
    public void put(String name, float value) {
        values.put(name, Float.toString(value));
    }

    public void remove(String name) {
        values.remove(name);
    }

    /**
     * Adds every define of other, replacing values of equal names.
     */
    public void putAll(Defines other) {
        values.putAll(other.values);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.append("#define ").append(entry.getKey());
            if (!entry.getValue().isEmpty()) builder.append(' ').append(entry.getValue());
            builder.append('\n');
        }
        return builder.toString();
    }
}
