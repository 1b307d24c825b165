package com.pelmerio.bricks3dengine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.WorldTest;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;

import org.junit.Test;

public class PerspectiveCameraTest {

    @Test
    public void projectionFollowsTheAspect() {
        PerspectiveCamera camera = new PerspectiveCamera(90, 1, 1, 100);
        assertEquals(1, camera.projectionMatrix[0], 1e-5f);
        camera.setAspect(2);
        camera.updateProjectionMatrix();
        // A wider view squeezes x by the aspect and leaves y alone.
        assertEquals(0.5f, camera.projectionMatrix[0], 1e-5f);
        assertEquals(1, camera.projectionMatrix[5], 1e-5f);
        // A point on the near plane maps to depth -1, and the inverse maps it back.
        Vector3 point = new Vector3(0.5f, 0.25f, -1).applyMatrix4(camera.projectionMatrix);
        assertEquals(-1, point.z, 1e-5f);
        assertTrue(point.applyMatrix4(camera.inverseProjectionMatrix).isAlmostEquals(new Vector3(0.5f, 0.25f, -1), 1e-4f));
    }

    @Test
    public void lookAtPointsTheViewAtTheTarget() {
        PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 100);
        camera.position.set(10, 10, 10);
        camera.lookAt(new Vector3());
        camera.updateMatrix();
        Vector3 expected = new Vector3(-1, -1, -1).normalize();
        assertTrue(camera.getWorldDirection().isAlmostEquals(expected, 1e-4f));
        // The view matrix brings the target onto the camera's -Z axis.
        Vector3 target = new Vector3().applyMatrix4(camera.inverseMatrix);
        assertEquals(0, target.x, 1e-3f);
        assertEquals(0, target.y, 1e-3f);
        assertEquals(-new Vector3(10, 10, 10).length(), target.z, 1e-3f);
    }

    @Test
    public void aWallBetweenTargetAndCameraPullsTheCameraIn() {
        World world = new World();
        Body target = WorldTest.addBody(world, new BoxShape(1, 1, 1), 0, 0, 0, 0);
        TargetCamera camera = new TargetCamera(45, 1, 1, 1000);
        camera.setTargetObject(new Object3D());
        camera.setHorizontalOffset(-10);
        camera.setCameraRayTest(new CameraRayTest(world, target));
        // A box 2 wide halfway to the unobstructed spot: its near face is 4 from the target.
        camera.transformHelperObject(camera.offset.set(0, 0, -10));
        Vector3 wall = camera.helperObject.position.clone().multiply(0.5f);
        WorldTest.addBody(world, new BoxShape(2, 2, 2), 0, wall.x, wall.y, wall.z);
        camera.update(0.2f);
        camera.update(0.2f);
        assertEquals(-4, camera.horizontalOffset, 1e-3f);
        assertEquals(-10, camera.getHorizontalOffset(), 0);
    }
}
