package com.pelmerio.bricks3dengine.core;

import android.util.Base64;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * BZip2 for the building files exchanged with the server, through Apache commons-compress.
 */
public class BZip2Utils {

    /**
     * Compresses UTF-8 text and returns the compressed bytes in base64 (no line wraps), ready for
     * a form field. Returns null if compression fails.
     */
    public static String compress(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decompresses raw BZip2 bytes into UTF-8 text. Returns null if the data is not valid BZip2.
     */
    public static String decompress(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
