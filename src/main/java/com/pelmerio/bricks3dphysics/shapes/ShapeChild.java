package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;

/**
 * A shape placed in a body: position and quaternion are relative to the body. One shape can be
 * shared by many children; the child carries the tag and contact material of that placement.
 */
public class ShapeChild {
    private static int nextId = 0;

    /**
     * Unique among all children; the narrowphase keys contacts by it.
     */
    public final int id;
    public final Shape shape;
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    private ContactMaterial contactMaterial;
    private Object tag;

    /**
     * The position and quaternion are copied; null stands for the origin and no rotation.
     */
    public ShapeChild(Shape shape, Vector3 position, Quaternion quaternion) {
        synchronized (ShapeChild.class) {
            id = nextId++;
        }
        this.shape = shape;
        if (position != null) this.position.copy(position);
        if (quaternion != null) this.quaternion.copy(quaternion);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public ContactMaterial getContactMaterial() {
        return contactMaterial;
    }

    /**
     * A material here overrides the bodies' and the world's for contacts of this child; null
     * removes it.
     */
    public void setContactMaterial(ContactMaterial contactMaterial) {
        this.contactMaterial = contactMaterial;
    }

    /**
     * Writes the world position of this child in a body at the given pose.
     */
    public Vector3 getWorldPosition(Vector3 bodyPosition, Quaternion bodyQuaternion, Vector3 target) {
        return position.transform(bodyPosition, bodyQuaternion, target);
    }

    /**
     * Writes the world rotation of this child in a body of the given rotation.
     */
    public Quaternion getWorldQuaternion(Quaternion bodyQuaternion, Quaternion target) {
        return bodyQuaternion.multiply(quaternion, target);
    }
}
