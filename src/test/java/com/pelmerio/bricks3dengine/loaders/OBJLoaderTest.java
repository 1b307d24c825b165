/*
 * Parses OBJ text written at run time through OBJLoader and checks the raw objects before they
 * become scene objects. assetContext makes files on disk readable as Android assets: it zips them
 * into a temporary APK and points a new AssetManager at that archive, and OBJExporterTest reuses
 * it. Robolectric supplies the application context.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OBJLoaderTest {

    /**
     * A context whose assets are the given files, by name, so the loaders can read files written
     * by the test.
     */
    public static Context assetContext(File... files) throws Exception {
        // deleteOnExit removes the archive when the JVM ends, not when the returned context is
        // dropped.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (File file : files) {
                // An APK keeps its assets under assets/, and only the bare file name is kept, so
                // callers open each file by name alone.
                out.putNextEntry(new ZipEntry("assets/" + file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    out.write(in.readAllBytes());
                }
            }
        }
        // The AssetManager constructor and addAssetPath are hidden from the public SDK, so both
        // are reached through reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden, and every other call goes to the Robolectric application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void twoObjectsGiveTwoRawObjects() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.obj");
        FileUtils.writeString(file, "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\n"
                + "o First\ng Group2\nf 1 2 3\n"
                + "o Second\nf 1 2 4\nf 2 3 -1\n");
        List<RawObject> objects = new ArrayList<>();
        // The listener only records each RawObject it is handed and returns null.
        OBJLoader.load(assetContext(file), "two.obj", new OBJLoader.OnObjectCreationListener() {
            @Override
            public Object3D onFinalizeObject(OBJParserState state, RawObject object) {
                objects.add(object);
                return null;
            }
        });
        // Each o line starts a new object, so First holds one face and Second holds two.
        assertEquals(2, objects.size());
        assertEquals("First", objects.get(0).name);
        assertEquals("Second", objects.get(1).name);
        // One triangle expanded to 3 positions of 3 floats gives 9.
        assertEquals(9, objects.get(0).vertices.size());
        assertEquals(2, objects.get(0).groups.get(0), 0);
        // Faces are expanded to their positions; -1 is the last vertex, (0, 0, 1).
        float[] second = objects.get(1).vertices.toArray();
        // Two triangles × 3 positions × 3 floats gives 18.
        assertEquals(18, second.length);
        // second[8] is the z of the first face's third vertex, v 4 = (0, 0, 1). second[17] is the
        // z of the second face's third vertex, index −1.
        assertEquals(1, second[8], 0);
        assertEquals(1, second[17], 0);
    }
}
