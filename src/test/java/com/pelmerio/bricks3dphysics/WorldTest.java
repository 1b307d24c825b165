/*
 * Integration tests of the physics World with a fixed 1/60 s step. They cover bodies falling and
 * coming to rest and restitution and friction on a ground plane. They also cover raycasts that
 * skip bodies on layer 27 and contact listeners. The static helpers addGround, addBody and run are
 * shared with other physics tests.
 */
package com.pelmerio.bricks3dphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import org.junit.Test;

public class WorldTest {

    /**
     * A static ground plane facing +y at height 0.
     */
    public static Body addGround(World world) {
        // No mass is set, so the ground stays static; the -90 degree turn about X makes the plane
        // face +y.
        Body ground = new Body();
        ground.addShape(new PlaneShape());
        ground.quaternion.rotateX((float) -Math.PI / 2);
        world.addBody(ground);
        return ground;
    }

    /**
     * Adds one body with a single shape, the given mass and centre position.
     */
    public static Body addBody(World world, Shape shape, float mass, float x, float y, float z) {
        Body body = new Body();
        body.addShape(shape);
        body.setMass(mass);
        body.position.set(x, y, z);
        world.addBody(body);
        return body;
    }

    public static void run(World world, float seconds) {
        // Steps while i < seconds * 60, so 4 s runs 240 steps and a fractional product rounds up
        // to the next whole step.
        for (int i = 0; i < seconds * 60; i++) world.step(1f / 60f);
    }

    @Test
    public void bodiesFallAndRestOnPlaneAndOnBox() {
        World world = new World();
        addGround(world);
        Body sphere = addBody(world, new SphereShape(0.5f), 1, 0, 3, 0);
        // The rest heights below show box sizes are full extents: a 1-high box rests with its
        // centre at 0.5.
        Body box = addBody(world, new BoxShape(2, 1, 2), 5, 4, 2, 0);
        // The 1x1x1 box lands on the 1-high box, so it should rest at 1 + 0.5 = 1.5 and keep x at
        // 4.2.
        Body top = addBody(world, new BoxShape(1, 1, 1), 1, 4.2f, 4, 0.1f);
        run(world, 0.3f);
        // After 0.3 s the sphere has started falling and is still moving down.
        assertTrue(sphere.position.y < 3 && sphere.linearVelocity.y < 0);
        run(world, 4);
        assertEquals(0.5f, sphere.position.y, 0.03f);
        assertEquals(0.5f, box.position.y, 0.03f);
        assertEquals(1.5f, top.position.y, 0.05f);
        assertEquals(4.2f, top.position.x, 0.05f);
        for (Body body : new Body[]{sphere, box, top}) {
            // Settled bodies must have nearly zero linear and angular speed, not just the right
            // height.
            assertEquals(0, body.linearVelocity.length(), 0.05f);
            assertEquals(0, body.angularVelocity.length(), 0.05f);
        }
    }

    /**
     * The highest point a ball dropped from 2 m reaches after its first bounce.
     */
    private static float bounceHeight(float restitution) {
        World world = new World();
        addGround(world);
        world.globalContactMaterial.setRestitution(restitution);
        // Centre at 2.5 with radius 0.5 puts the bottom 2 m above the ground.
        Body ball = addBody(world, new SphereShape(0.5f), 1, 0, 2.5f, 0);
        boolean bounced = false;
        float height = 0;
        for (int i = 0; i < 180; i++) {
            world.step(1f / 60f);
            // Height is tracked only after the ball first moves up, so the drop itself is not
            // counted.
            if (ball.linearVelocity.y > 0) bounced = true;
            // The maximum over the remaining steps is the peak of the first rebound; later bounces
            // are lower.
            if (bounced) height = Math.max(height, ball.position.y - 0.5f);
        }
        return height;
    }

    /**
     * How far a box launched at 5 m/s along x slides on the ground.
     */
    private static float slideDistance(float friction) {
        World world = new World();
        addGround(world);
        world.globalContactMaterial.setFriction(friction);
        Body box = addBody(world, new BoxShape(1, 1, 1), 1, 0, 0.5f, 0);
        // Half a second of settling first, so the slide starts from rest on the ground.
        run(world, 0.5f);
        // The launch sets the velocity directly instead of applying a force.
        box.linearVelocity.set(5, 0, 0);
        run(world, 3);
        return box.position.x;
    }

    @Test
    public void restitutionAndFrictionSetTheOutcome() {
        // e = 0.8 gives back 80% of the speed, so 64% of the 2 m drop.
        assertEquals(1.28f, bounceHeight(0.8f), 0.2f);
        // With restitution 0 the ball never rebounds, so the height stays near 0.
        assertEquals(0, bounceHeight(0), 0.05f);
        // mu = 0.5 stops it after v^2 / (2 mu g) = 2.55 m; without friction only damping slows it.
        assertEquals(2.55f, slideDistance(0.5f), 0.3f);
        assertTrue(slideDistance(0) > 14);
    }

    @Test
    public void raycastHitsTheNearestBodyNotOnLayer27() {
        World world = new World();
        // Without gravity the bodies stay where they are placed for the raycasts.
        world.setGravity(0, 0, 0);
        Body near = addBody(world, new BoxShape(1, 1, 1), 1, 3, 0, 0);
        Body far = addBody(world, new SphereShape(0.5f), 1, 6, 0, 0);
        // This sphere sits at y 5, off the ray along x, so it must never be hit.
        addBody(world, new SphereShape(0.5f), 1, 0, 5, 0);
        RaycastHit<Body> hit = new RaycastHit<>();
        world.raycast(new Vector3(0, 0, 0), new Vector3(10, 0, 0), hit);
        assertSame(near, hit.object);
        // The 1-wide box centred at 3 has its near face at 2.5, and that face's normal points back
        // along -x.
        assertEquals(2.5f, hit.distance, 1e-4f);
        assertEquals(-1, hit.normal.x, 1e-4f);
        near.layers.set(27);
        world.raycast(new Vector3(0, 0, 0), new Vector3(10, 0, 0), hit);
        assertSame(far, hit.object);
        // With the box skipped on layer 27, the next hit is the sphere's near surface, 6 - 0.5 =
        // 5.5.
        assertEquals(5.5f, hit.point.x, 1e-4f);
        world.raycast(new Vector3(0, 0, 0), new Vector3(5, 0, 0), hit);
        // A ray ending at 5 stops short of 5.5, so the reused hit reports no hit.
        assertFalse(hit.hasHit);
    }

    @Test
    public void contactListenersFireOnBeginAndSolve() {
        World world = new World();
        Body ground = addGround(world);
        Body ball = addBody(world, new SphereShape(0.5f), 1, 0, 1, 0);
        // One-element arrays let the anonymous listener update counts that the test reads
        // afterwards.
        int[] begins = {0};
        float[] impulse = {0};
        world.addEventListener(new EventListeners.OnContactListener() {
            @Override
            public void onBeginContact(ContactDetails details) {
                // The pair may arrive in either order, so both orders are accepted.
                assertTrue(details.bodyA == ball && details.bodyB == ground || details.bodyA == ground && details.bodyB == ball);
                assertFalse(details.contactConstraints.isEmpty());
                begins[0]++;
            }

            @Override
            public void onSolveContact(ContactDetails details, ContactConstraint contactConstraint, float value) {
                impulse[0] = Math.max(impulse[0], value);
            }
        });
        run(world, 2);
        // The ball lands once and stays in contact, so begin fires once over the 2 s, not every
        // step.
        assertEquals(1, begins[0]);
        assertTrue(impulse[0] > 0);
        assertTrue(world.narrowphase.hasNewContact(ground, ball));
    }
}
