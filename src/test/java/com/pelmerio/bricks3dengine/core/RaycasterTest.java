/*
 * Casts rays against two 2 × 2 × 2 boxes on the Z axis, centred at z = −5 and z = −20. One test
 * aims a ray from (0, 0, 10) along −Z and expects the nearer box, its front face and the distance.
 * The other builds rays from screen taps through a perspective camera and checks their direction
 * and hits. The class runs under Robolectric because MotionEvent is an Android class.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RaycasterTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own pair of boxes.
     */
    private final Mesh near = box(-5), far = box(-20);

    private static Mesh box(float z) {
        Mesh mesh = new Mesh(new BoxGeometry(2, 2, 2), new MeshLambertMaterial());
        mesh.position.set(0, 0, z);
        mesh.updateMatrix();
        return mesh;
    }

    @Test
    public void nearestObjectIsHitOnItsFrontFace() {
        // far is listed before near, so the hit has to be picked by distance and not by list
        // order. The near box's front face is at −5 + 1 = −4, which is 14 from z = 10, and it
        // faces +Z.
        RaycastHit<Object3D> hit = new Raycaster().set(new Vector3(0, 0, 10), new Vector3(0, 0, -30))
                .intersectObjects(Arrays.asList(far, near));
        assertSame(near, hit.object);
        assertEquals(-4, hit.point.z, 1e-4);
        assertEquals(14, hit.distance, 1e-4);
        assertEquals(1, hit.normal.z, 1e-4);
    }

    @Test
    public void tapGoesThroughTheCamera() {
        // An aspect of 2 matches the 200 × 100 viewport set next.
        PerspectiveCamera camera = new PerspectiveCamera(60, 2, 1, 1000);
        camera.viewport.set(0, 0, 200, 100);
        camera.position.set(0, 0, 10);
        camera.updateMatrix();
        camera.updateProjectionMatrix();
        Raycaster raycaster = new Raycaster();
        // (100, 50) is the viewport centre, so the ray runs straight down the camera's −Z axis and
        // meets the near box at z = −4.
        raycaster.setFromMotionEventAndCamera(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0), camera);
        assertEquals(-4, raycaster.intersectObject(near).point.z, 1e-3);
        // The top-right corner of a 60° view sees tan(30°) up and twice that to the right.
        raycaster.setFromMotionEventAndCamera(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 0, 0), camera);
        assertEquals(Math.tan(Math.PI / 6), raycaster.direction.y / -raycaster.direction.z, 1e-3);
        assertEquals(2 * Math.tan(Math.PI / 6), raycaster.direction.x / -raycaster.direction.z, 1e-3);
        // At z = −4, 14 units ahead, the corner ray is about 8 up and 16 to the side, far outside
        // the box's half-width of 1, so there is no hit.
        assertFalse(raycaster.intersectObject(near).hasHit);
    }
}
