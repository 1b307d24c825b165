package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.*;
import org.junit.Test;

public class ScratchH3Test {
    @Test
    public void dump() {
        World world = new World();
        WorldTest.addGround(world);
        Body box = WorldTest.addBody(world, new BoxShape(2, 1, 2), 5, 4, 2, 0);
        for (int i = 0; i < 600; i++) {
            world.step(1f/60f);
            if (i % 60 == 0 || (i > 60 && box.position.y < 0.499f)) System.out.println(i + " b=" + box.position + " q=" + box.quaternion + " v=" + box.linearVelocity + " w=" + box.angularVelocity + " contacts=" + world.narrowphase.getContactConstraints().size());
        }
    }
}
