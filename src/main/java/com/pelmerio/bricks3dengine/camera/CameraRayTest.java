package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A class that shortens the camera's horizontal offset when a physical object
 * lies between the target object and the camera's helper object.
 */
public class CameraRayTest {

    protected TargetCamera camera;
    protected float horizontalOffset;

    private final RaycastHit<Body> raycastHit = new RaycastHit<>();
    private float updateTime = 0;

    private final World world;
    private Body[] targetBodies;

    public CameraRayTest(World world, Body... bodies) {
        this.world = world;
        this.targetBodies = bodies;
    }

    /**
     * Sets the bodies that belong to the camera's target.
     *
     * @param bodies The bodies that belong to the camera's target.
     */
    public void setTargetBody(Body... bodies) {
        this.targetBodies = bodies;
    }

    /**
     * Updates the camera's offset.
     *
     * @param deltaTime The number of seconds since the last frame.
     */
    protected void update(final float deltaTime) {
        if (camera == null) {
            return;
        }
        // The raycast runs only once at least 0.1 seconds have built up. The first call starts at
        // 0, so it casts nothing. Between casts, the camera keeps the last offset chosen.
        if (updateTime >= 0.1) {
            if (camera.cameraMode == TargetCamera.CameraMode.THIRD_PERSON) {
                // Casts toward the unobstructed spot built from this class's configured offset,
                // not the camera's current offset, which may already be shortened.
                camera.offset.set(0.0f, camera.verticalOffset, horizontalOffset);
                camera.transformHelperObject(camera.offset);
                for (Body body : targetBodies) {
                    // Layer 27 is set on the target bodies only for the duration of the raycast
                    // and cleared right after, so the mark never outlives this call.
                    body.layers.set(27);
                }
                world.raycast(camera.targetObject.position, camera.helperObject.position, raycastHit);
                for (Body body : targetBodies) {
                    body.layers.unset(27);
                }
                boolean raycastMiss = !raycastHit.hasHit;
                if (raycastHit.hasHit) {
                    for (Body body : targetBodies) {
                        // A hit whose bounds lie inside a target body's bounds is treated as a
                        // miss.
                        if (body.aabb.contains(raycastHit.object.aabb)) {
                            raycastMiss = true;
                            break;
                        }
                    }
                }
                // Only the camera's field changes, and the configured offset here is kept. A hit
                // at distance 3 gives an offset of -3.
                camera.horizontalOffset = raycastMiss ? horizontalOffset : -raycastHit.distance;
            }
            updateTime = 0;
        }
        updateTime += deltaTime;
    }

}
