package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;

public class BZip2UtilsTest {

    @Test
    public void compressedUploadDecompressesLikeADownload() {
        String json = "{\"name\":\"Tower ü\",\"pieces\":[" + "{\"id\":9160,\"pos\":[0,12,0]},".repeat(50) + "{}]}";
        // compress gives base64 for the upload; a download hands decompress the raw bytes.
        byte[] raw = Base64.decode(BZip2Utils.compress(json), Base64.DEFAULT);
        assertEquals('B', raw[0]);
        assertEquals('Z', raw[1]);
        assertEquals(json, BZip2Utils.decompress(raw));
    }
}
