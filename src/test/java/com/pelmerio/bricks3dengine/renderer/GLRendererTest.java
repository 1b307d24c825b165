/*
 * Drives GLRenderer frames by hand, the way the GL thread would: surface created, surface changed,
 * then draw frames. Each test adds unit boxes at chosen depths in front of or behind a camera at
 * the origin. It then inspects each material's _program to learn whether the mesh was drawn and
 * which materials share a compiled program. A null program after a frame means the renderer never
 * reached that mesh.
 */
package com.pelmerio.bricks3dengine.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Frames driven as the GL thread would drive them; GL itself does nothing here, so what is
 * checked is the renderer's own work: listeners, culling and the program cache.
 */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {
    private GLRenderer renderer;
    /**
     * Counts calls of the draw-frame listener; a fresh renderer and count are made for every test.
     */
    private int frames;

    @Before
    public void setUp() {
        renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        renderer.getScene().addChild(new AmbientLight(0x404040));
        renderer.getScene().addChild(new DirectionalLight(0xFFFFFF, 1));
        // Looks down -Z from the origin.
        renderer.setCamera(new PerspectiveCamera(45, 1, 1, 1000));
        renderer.setOnDrawFrameListener(clock -> frames++);
        // Created before changed, with a 64x64 size, so the first onDrawFrame finds a viewport;
        // the GL arguments are unused here, so null is passed.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 64);
    }

    /**
     * Places a 1x1x1 box on the view axis at depth z: negative z lies in front of the camera, and
     * -10 to -14 sit well inside its 1 to 1000 range.
     */
    private Mesh addMesh(Material material, float z) {
        Mesh mesh = new Mesh(new BoxGeometry(1, 1, 1), material);
        mesh.position.set(0, 0, z);
        renderer.getScene().addChild(mesh);
        return mesh;
    }

    @Test
    public void drawsAFrameThroughTheOutlinePass() {
        Mesh mesh = addMesh(new MeshLambertMaterial(0xFF0000), -10);
        OutlinePass outlinePass = new OutlinePass(true);
        outlinePass.addSelectedObject(mesh, 0xFFFF00);
        // With an outline pass in the chain, the frame goes through post-processing as well as the
        // normal draw.
        renderer.getPostProcessManager().addPass(outlinePass);

        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        // One listener call per onDrawFrame, even with the extra pass.
        assertEquals(2, frames);
        assertNotNull(mesh.getMaterial()._program);
    }

    @Test
    public void compilesProgramsAgainForANewSurface() {
        Mesh mesh = addMesh(new MeshLambertMaterial(0xFF0000), -10);
        renderer.onDrawFrame(null);
        // Holds the program compiled in the first frame to compare after the surface is recreated.
        GLProgram program = mesh.getMaterial()._program;

        // A new surface may bring a new context, where the old program is gone.
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);

        // A different program object shows the cache was dropped and the material compiled again.
        assertNotSame(program, mesh.getMaterial()._program);
    }

    @Test
    public void cullsObjectsBehindTheCamera() {
        Mesh inFront = addMesh(new MeshLambertMaterial(0xFF0000), -10);
        // At z = 10 the box is behind a camera looking down -Z, so culling should skip it.
        Mesh behind = addMesh(new MeshLambertMaterial(0xFF0000), 10);

        renderer.onDrawFrame(null);

        assertNotNull(inFront.getMaterial()._program);
        // Culled meshes are never drawn, so their material is never given a program.
        assertNull(behind.getMaterial()._program);
    }

    @Test
    public void sharesProgramsBetweenEqualSettingsOnly() {
        Mesh red = addMesh(new MeshLambertMaterial(0xFF0000), -10);
        Mesh blue = addMesh(new MeshLambertMaterial(0x0000FF), -12);
        // A one-pixel texture is enough to change the material's settings without changing its
        // colour.
        Mesh textured = addMesh(new MeshLambertMaterial(DataTexture.fromColors(new int[]{0xFF0000})), -14);

        renderer.onDrawFrame(null);

        // Colour alone yields an equal program, so red and blue share one; adding a texture needs
        // a different one.
        assertEquals(red.getMaterial()._program, blue.getMaterial()._program);
        assertNotEquals(red.getMaterial()._program, textured.getMaterial()._program);
    }
}
