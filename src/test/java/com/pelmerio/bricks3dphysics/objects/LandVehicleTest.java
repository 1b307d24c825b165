/*
 * Builds a four-wheel LandVehicle on the shared ground plane and checks that it rests in place and
 * then drives straight ahead along +z under acceleration input. Wheels must stay on the ground
 * with positive interpolated suspension distance. It also checks that an AerialVehicle with a
 * pitch limit still pitches the same way as an unlimited one, at a scaled rate.
 */
package com.pelmerio.bricks3dphysics.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.WorldTest;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;

import org.junit.Test;

public class LandVehicleTest {

    @Test
    public void enginePowerDrivesItForwardOnItsWheels() {
        World world = new World();
        WorldTest.addGround(world);
        LandVehicle vehicle = new LandVehicle();
        Body chassis = vehicle.getBody();
        chassis.addShape(new BoxShape(1.6f, 0.4f, 3f));
        chassis.setMass(10);
        // The chassis starts at 0.7 so wheels of radius 0.4 hung 0.3 below it can reach the
        // ground.
        chassis.position.set(0, 0.7f, 0);
        for (int i = 0; i < 4; i++) {
            VehicleWheel wheel = new VehicleWheel();
            wheel.setChassisBody(chassis);
            wheel.setRadius(0.4f);
            wheel.setEngineForce(40);
            // Even i gives x -0.9 and odd gives 0.9; wheels 0 and 1 sit at z 1.2, wheels 2 and 3
            // at -1.2, a layout symmetric about x.
            wheel.localPosition.set(i % 2 == 0 ? -0.9f : 0.9f, -0.3f, i < 2 ? 1.2f : -1.2f);
            VehicleWheel.SuspensionOptions suspension = new VehicleWheel.SuspensionOptions();
            suspension.stiffness = 300;
            suspension.damping = 0.2f;
            wheel.setSuspensionOptions(suspension);
            vehicle.addWheel(wheel);
        }
        // Added to the world only after the chassis shape and all four wheels are set up.
        vehicle.addToWorld(world);
        WorldTest.run(world, 1);
        // After a second with no input the vehicle has not crept along z, although each wheel has
        // an engine force set.
        assertEquals(0, chassis.position.z, 0.01f);
        vehicle.setAccelerationInput(1);
        WorldTest.run(world, 3);
        assertTrue(chassis.position.z > 2);
        assertTrue(vehicle.getCurrentSpeed() > 1);
        // The symmetric layout should keep it on a straight line, with no drift in x.
        assertEquals(0, chassis.position.x, 0.1f);
        for (VehicleWheel wheel : vehicle.getWheels()) {
            assertTrue(wheel.isOnGround());
            assertTrue(wheel.getSuspensionOptions().interpolatedDistance > 0);
        }
    }

    /** The pitch rate after a few steps of full pitch input, with the given pitch limit. */
    private static float pitchRate(int maxPitchDegrees) {
        World world = new World();
        world.setGravity(0, 0, 0);
        AerialVehicle vehicle = new AerialVehicle();
        vehicle.getBody().addShape(new BoxShape(2, 1, 4));
        vehicle.getBody().setMass(10);
        // A limit of 0 is used as the free case for comparison.
        vehicle.setMaxPitchDegrees(maxPitchDegrees);
        vehicle.addToWorld(world);
        for (int i = 0; i < 10; i++) {
            // As the vehicle controls do every frame.
            vehicle.setPitchInput(1);
            world.step(1f / 60f);
        }
        // Angular velocity about x is read as the pitch rate.
        return vehicle.getBody().angularVelocity.x;
    }

    @Test
    public void aerialPitchLimitScalesButKeepsThePitchDirection() {
        float free = pitchRate(0), limited = pitchRate(20);
        // The limited rate must be nonzero in the same direction as the free one, at least half of
        // it and no more than all of it.
        assertTrue(free + " " + limited, free != 0 && limited / free > 0.5f && limited / free <= 1);
    }
}
