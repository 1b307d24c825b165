package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * Makes contact constraints for one pair of shape kinds. It takes constraints from the
 * narrowphase, which has already set the pair's bodies and material on them, and hands them back
 * with addContactConstraint.
 */
public abstract class CollisionDetector {
    protected final Narrowphase narrowphase;

    public CollisionDetector(Narrowphase narrowphase) {
        this.narrowphase = narrowphase;
    }

    /**
     * Tests the two shapes at the given world poses and adds a contact constraint for each
     * contact point. Shape A belongs to the narrowphase's current body A.
     *
     * @return true if the shapes touch.
     */
    public abstract boolean detectCollision(Shape shapeA, Shape shapeB,
                                            Vector3 positionA, Vector3 positionB,
                                            Quaternion quaternionA, Quaternion quaternionB);
}
