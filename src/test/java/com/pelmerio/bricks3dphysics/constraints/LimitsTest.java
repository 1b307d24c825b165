package com.pelmerio.bricks3dphysics.constraints;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;

import org.junit.Test;

public class LimitsTest {

    /**
     * A dynamic box of mass 1 centred at x, or a static body with no shape (so it touches
     * nothing) when size is 0.
     */
    private static Body body(World world, float size, float x) {
        Body body = new Body();
        if (size > 0) {
            body.addShape(new BoxShape(size, 0.2f, 0.2f));
            body.setMass(1);
        }
        body.position.set(x, 0, 0);
        world.addBody(body);
        return body;
    }

    private static void run(World world, float seconds) {
        for (int i = 0; i < seconds * 60; i++) world.step(1f / 60f);
    }

    @Test
    public void hingeStopsAtItsLimit() {
        World world = new World();
        Body anchor = body(world, 0, 0);
        Body arm = body(world, 2, 1);
        // The rod would swing down to -90 degrees about z; the limit holds it at -30.
        HingeConstraint hinge = new HingeConstraint(anchor, new Vector3(), new Vector3(0, 0, 1), arm, new Vector3(-1, 0, 0));
        hinge.setLimits(-30, 30);
        world.addConstraint(hinge);
        run(world, 3);
        assertEquals(-30, Math.toDegrees(hinge.getCurrentAngle()), 0.5);
        assertEquals(Math.cos(Math.toRadians(30)), arm.position.x, 0.01);
        assertEquals(-0.5, arm.position.y, 0.01);
    }

    @Test
    public void sliderKeepsToItsAxisAndLimitsUnderMotor() {
        World world = new World();
        world.setGravity(5, -5, 0);
        Body rail = body(world, 0, 0);
        Body carriage = body(world, 0.2f, 0);
        SliderConstraint slider = new SliderConstraint(rail, new Vector3(), new Vector3(1, 0, 0), carriage, new Vector3());
        slider.setLimits(0, 2);
        world.addConstraint(slider);
        run(world, 3);
        assertEquals(2, slider.getCurrentPosition(), 0.05f);
        assertEquals(0, carriage.position.y, 0.02f);
        assertEquals(0, carriage.angularVelocity.length(), 0.01f);
        // The motor drives it back against gravity until the lower limit stops it.
        slider.setMotorEnabled(true);
        slider.setMotorMaxForce(100);
        slider.setMotorTargetVelocity(-1);
        run(world, 1);
        assertEquals(-1, slider.getCurrentPositionRate(), 0.05f);
        run(world, 2);
        assertEquals(0, slider.getCurrentPosition(), 0.05f);
        assertEquals(0, carriage.position.y, 0.02f);
    }
}
