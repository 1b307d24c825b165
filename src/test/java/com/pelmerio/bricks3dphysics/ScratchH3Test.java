package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.*;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.*;
import org.junit.Test;

public class ScratchH3Test {
    private static Body box(World world, float mass, float x) {
        Body body = new Body();
        body.addShape(new BoxShape(0.2f, 0.2f, 0.2f));
        body.setMass(mass);
        body.position.set(x, 0, 0);
        world.addBody(body);
        return body;
    }
    @Test
    public void dump() {
        World world = new World();
        Body anchor = box(world, 0, 0);
        Body arm = new Body();
        arm.addShape(new BoxShape(2f, 0.2f, 0.2f));
        arm.setMass(1);
        arm.position.set(1, 0, 0);
        world.addBody(arm);
        HingeConstraint hinge = new HingeConstraint(anchor, new Vector3(), new Vector3(0, 0, 1), arm, new Vector3(-1, 0, 0));
        hinge.setLimits(-30, 30);
        world.addConstraint(hinge);
        for (int i = 0; i < 240; i++) {
            world.step(1f/60f);
            if (i % 20 == 0) System.out.println(i + " angle=" + Math.toDegrees(hinge.getCurrentAngle()) + " p=" + arm.position + " r=" + arm.position.length() + " w=" + arm.angularVelocity + " v=" + arm.linearVelocity);
        }
    }
}
