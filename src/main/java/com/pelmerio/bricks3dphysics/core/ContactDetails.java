package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * A touching pair of shape children in one step, with the contact constraints made for it. It is
 * what OnContactListener receives; the narrowphase reuses it, so listeners must not keep it.
 */
public class ContactDetails {
    public Body bodyA;
    public Body bodyB;
    public ShapeChild shapeA;
    public ShapeChild shapeB;
    public final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();
}
