package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;

/**
 * What the current GL context offers, read by GLRenderer when its surface is created. Until then
 * nothing is supported.
 */
public final class GLCapabilities {
    public static boolean supportsGLES3;
    private static String extensions = "";

    private GLCapabilities() {
    }

    /**
     * Reads the version and extension strings; must run with a context current.
     */
    static void init() {
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        supportsGLES3 = version != null && version.startsWith("OpenGL ES ") && version.length() > 10 && version.charAt(10) >= '3';
        String names = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        extensions = names != null ? " " + names + " " : "";
    }

    public static boolean supportsExtension(String name) {
        return extensions.contains(" " + name + " ");
    }
}
