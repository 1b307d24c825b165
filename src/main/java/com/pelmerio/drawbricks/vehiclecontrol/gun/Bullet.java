/*
 * Models one projectile that runs in one of two modes. Without a physics body, update moves it
 * along a fixed velocity, and performRayTest sweeps the path it travelled to find hits. With a
 * body, the physics world moves it, and impacts come from contact events instead. Either way,
 * reportImpact notifies the listener and then deactivate hides the object and detaches the body.
 * activate must be called before update or performRayTest, because it sets the listener and the
 * active flag.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

public class Bullet implements EventListeners.OnContactListener {
    public Body body;
    public Object3D object;
    protected Vector3 velocity;
    private Vector3 startPosition;
    private Vector3 previousPosition;
    protected short maxTravelDistance;
    private float raycastTime;
    protected boolean created = false;
    private boolean active = false;
    private OnImpactListener onImpactListener;

    /**
     * Activates the bullet to be fired.
     */
    public void activate(int startSpeed, Vector3 startPosition, Vector3 startDirection, OnImpactListener onImpactListener) {
        // Kinematic state is set up only in the ray-cast mode. A physics-driven bullet keeps
        // whatever velocity its body already has.
        if (body == null) {
            if (velocity == null) {
                velocity = new Vector3();
            }
            if (this.startPosition == null) {
                this.startPosition = new Vector3();
            }
            if (previousPosition == null) {
                previousPosition = new Vector3();
            }

            // Velocity is direction times speed. For example, direction (0,0,1) with speed 300
            // gives (0,0,300) units per second.
            velocity.copy(startDirection).multiply(startSpeed);
            this.startPosition.copy(startPosition);
            previousPosition.copy(startPosition);
        }
        this.onImpactListener = onImpactListener;

        object.position.copy(startPosition);
        object.setVisible(true);
        raycastTime = 0;
        active = true;
    }

    public void update(float delta) {
        // A body-driven bullet is moved by the physics world, so manual movement is skipped.
        if (!active || body != null) {
            return;
        }
        object.position.multiplyAdd(delta, velocity);
        if (object instanceof Sprite && ((Sprite) object).getDirection() != null) {
            ((Sprite) object).getDirection().copy(velocity).normalize();
        } else if (object instanceof Mesh) {
            object.quaternion.lookAt(velocity);
        }

        // Range is measured from the start point. Reaching it reports an impact with a null body
        // and deactivates the bullet.
        if (object.position.distanceTo(startPosition) >= maxTravelDistance) {
            reportImpact(null);
            return;
        }
        raycastTime += delta;
    }

    /**
     * Casts a ray from the previous to the current position of the bullet and reports a hit.
     *
     * @param world  Physics world.
     * @param output RaycastHit result.
     */
    protected void performRayTest(World world, RaycastHit<Body> output) {
        if (body != null) {
            return;
        }
        // Ray casts run only once at least 0.1 s of travel has built up, each covering the whole
        // segment since the last cast. At speed 1000 that segment is about 100 units long.
        if (raycastTime >= 0.1f) {
            world.raycast(previousPosition, object.position, output);
            if (output.hasHit) {
                // Snaps the bullet to the hit point so effects at its position appear where it
                // struck.
                object.position.copy(output.point);
                reportImpact(output.object);
                return;
            }
            previousPosition.copy(object.position);
            raycastTime = 0;
        }
    }

    private void reportImpact(Body object) {
        // The listener runs before deactivate, so it can still read the bullet's body and object.
        onImpactListener.onImpact(this, object);
        deactivate();
    }

    public void deactivate() {
        object.setVisible(false);
        object.remove();
        if (body != null) {
            // The world is read before the body leaves it; a body in no world has no listener.
            World world = body.getWorld();
            body.remove();
            if (world != null) {
                world.removeEventListener(this);
            }
            body = null;
        }
        active = false;
    }

    @Override
    public void onBeginContact(ContactDetails event) {
        // Contacts involving any vehicle-tagged body are ignored, including the vehicle that
        // dropped the projectile.
        if (event.bodyA.getTag() instanceof VehicleControl || event.bodyB.getTag() instanceof VehicleControl) {
            return;
        }
        // Reports only when exactly one of the two bodies is this bullet's body.
        if ((event.bodyA == body && event.bodyB != body) ||
                (event.bodyA != body && event.bodyB == body)) {
            if (body.linearVelocity.length() > 1500) {
                // The impact speed must be sufficiently high.
                reportImpact(event.bodyA == body ? event.bodyB : event.bodyA);
            }
        }
    }

    public interface OnImpactListener {
        void onImpact(Bullet bullet, Body object);
    }
}
