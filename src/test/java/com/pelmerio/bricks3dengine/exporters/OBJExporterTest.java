/*
 * Exports a named, red, translated mesh held under a parent Object3D to an OBJ file and its
 * material file. It then loads both back through OBJLoader, using the asset context from
 * OBJLoaderTest. The loaded vertices must be the mesh's own vertices moved by its position, and
 * the colour's RGB part must survive. Robolectric supplies the cache directory and the asset
 * manager.
 */
package com.pelmerio.bricks3dengine.exporters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJLoaderTest;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OBJExporterTest {

    @Test
    public void exportedObjLoadsBackToTheSameWorldVertices() throws Exception {
        // Two triangles forming a 2 × 3 rectangle in the z = 0 plane, given as 18 flat
        // coordinates.
        Geometry geometry = new Geometry().setVertices(0, 0, 0, 2, 0, 0, 0, 3, 0, 2, 0, 0, 2, 3, 0, 0, 3, 0);
        geometry.setNormals(0, 0, 1);
        geometry.setUVs(0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 1);
        Mesh mesh = new Mesh(geometry, new MeshLambertMaterial(0xFF0000));
        mesh.setName("Plate");
        mesh.position.set(5, 0, -1);
        Object3D scene = new Object3D();
        scene.addChild(mesh);

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        OBJExporter exporter = new OBJExporter();
        // With materials on, the exporter also writes scene.mtl, which the asset context reads
        // from disk below.
        exporter.setWriteMaterials(true);
        assertTrue(exporter.export(scene, new File(dir, "scene.obj")));

        Object3D loaded = OBJLoader.load(OBJLoaderTest.assetContext(new File(dir, "scene.obj"),
                new File(dir, "scene.mtl")), "scene.obj");
        // Each local vertex plus the mesh position (5, 0, −1), for example (2, 0, 0) becoming (7,
        // 0, −1), so the written positions include the mesh offset.
        float[] expected = {5, 0, -1, 7, 0, -1, 5, 3, -1, 7, 0, -1, 7, 3, -1, 5, 3, -1};
        assertEquals(6, loaded.getGeometry().vertices.count());
        float[] vertices = loaded.getGeometry().vertices.array();
        // copyOf keeps only the first 18 floats, so any spare room in the backing array is not
        // compared.
        assertArrayEquals(expected, Arrays.copyOf(vertices, expected.length), 1e-5f);
        // The mask drops the alpha byte so that only the RGB value is compared.
        assertEquals(0xFF0000, loaded.getMaterial().getColor() & 0xFFFFFF);
    }
}
