package com.pelmerio.bricks3dengine.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File, asset and raw resource helpers. None of them throws: failures are logged and reported
 * through the return value (null or false).
 */
public class FileUtils {

    /**
     * The text of a raw resource, or null if it cannot be read.
     */
    public static String readString(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return readString(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text of an asset, or null if it cannot be read.
     */
    public static String readString(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return readString(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readString(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readString(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Writes text as UTF-8, replacing the file. A null text writes nothing and returns false.
     */
    public static boolean writeString(File file, String text) {
        if (text == null) return false;
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean write(File file, byte[] data) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a file, or a folder with all its content. False when any part failed.
     */
    public static boolean copy(File src, File dst) {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] files = src.listFiles();
            if (files == null) return false;
            boolean ok = dst.isDirectory();
            for (File file : files) ok &= copy(file, new File(dst, file.getName()));
            return ok;
        }
        try (InputStream in = new FileInputStream(src)) {
            return write(dst, readBytes(in));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames src to dst, falling back to copy and delete across file systems.
     */
    public static boolean move(File src, File dst) {
        if (src.renameTo(dst)) return true;
        if (!src.exists()) return false;
        if (!copy(src, dst)) return false;
        return dst.exists() && delete(src);
    }

    /**
     * Deletes a file, or a folder with all its content.
     */
    public static boolean delete(File file) {
        clear(file);
        return file.delete();
    }

    /**
     * Deletes everything inside a folder and keeps the folder itself.
     */
    public static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) delete(file);
    }

    /**
     * Whether path names a folder of the assets.
     */
    public static boolean isDirectory(Context context, String path) {
        try {
            String[] list = context.getAssets().list(path);
            return list != null && list.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The last path segment: "a/b/c.png" gives "c.png".
     */
    public static String getName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * The last path segment without its extension: "a/b/c.png" gives "c".
     */
    public static String getBasename(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The folder part of path with its trailing slash, so a file name can be appended: "a/b/c.obj"
     * gives "a/b/", and "c.obj" gives "".
     */
    public static String getDirname(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * name if no such file exists in dir, otherwise the first free "base (n).ext" with n from 2.
     */
    public static String uniqueName(File dir, String name) {
        if (!new File(dir, name).exists()) return name;
        String base = getBasename(name);
        String extension = name.substring(base.length());
        for (int i = 2; ; i++) {
            String candidate = base + " (" + i + ")" + extension;
            if (!new File(dir, candidate).exists()) return candidate;
        }
    }
}
