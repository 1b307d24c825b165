package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.renderer.GLCapabilities;

import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * GLSL extensions a fragment shader asks for. Only those the device supports are enabled, each
 * with a define shaders can test, e.g. GL_OES_standard_derivatives gives
 * STANDARD_DERIVATIVES_ENABLED.
 */
public class Extensions {
    private final LinkedHashSet<String> names = new LinkedHashSet<>();

    public void add(String name) {
        names.add(name);
    }

    /**
     * The #extension directives, which must precede any other statement. Adds the matching
     * *_ENABLED define to defines for each supported extension.
     */
    public String toString(Defines defines) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (!GLCapabilities.supportsExtension(name)) continue;
            builder.append("#extension ").append(name).append(" : enable\n");
            defines.put(name.replaceFirst("^GL_[A-Z]+_", "").toUpperCase(Locale.ENGLISH) + "_ENABLED");
        }
        return builder.toString();
    }
}
