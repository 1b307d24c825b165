/*
 * Builds small scene graphs and checks that world positions and directions come from chaining each
 * parent's translation, rotation and scale. It also checks that adding a child to a second parent
 * moves it away from the first, and that removing it leaves only its own transform. World values
 * are read after updateMatrix on the top node.
 */
package com.pelmerio.bricks3dengine.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class Object3DTest {

    private static void assertVector(float x, float y, float z, Vector3 v) {
        // The 1e-4 tolerance covers rounding from the quarter turn, and the message prints the
        // actual vector.
        assertTrue(v.toString(), v.isAlmostEquals(new Vector3(x, y, z), 1e-4f));
    }

    @Test
    public void worldMatricesComposeThroughTheParentChain() {
        Object3D root = new Object3D(), child = new Object3D(), grandchild = new Object3D();
        root.position.set(10, 0, 0);
        root.rotateY((float) Math.PI / 2);
        child.position.set(0, 0, 5);
        child.scale.set(2, 2, 2);
        grandchild.position.set(1, 0, 0);
        root.addChild(child);
        child.addChild(grandchild);
        // Only the root is updated, so the test relies on the update reaching child and
        // grandchild.
        root.updateMatrix();
        // The quarter turn about Y takes +Z to +X and +X to -Z; the child's scale doubles the step.
        assertVector(15, 0, 0, child.getWorldPosition());
        // Child: (0,0,5) turns to (5,0,0), plus (10,0,0) gives (15,0,0). Grandchild: (1,0,0)
        // doubles to (2,0,0), turns to (0,0,-2), plus (15,0,0) gives (15,0,-2).
        assertVector(15, 0, -2, grandchild.getWorldPosition());
        // Direction takes only the rotation, so the child's uniform scale leaves it at length 1.
        assertVector(1, 0, 0, grandchild.getWorldDirection());
    }

    @Test
    public void removingAChildDetachesIt() {
        Object3D parent = new Object3D(), other = new Object3D(), child = new Object3D();
        parent.position.set(5, 0, 0);
        child.position.set(1, 0, 0);
        parent.addChild(child);
        other.addChild(child);
        // Adding elsewhere moves the child.
        assertEquals(0, parent.getChildCount());
        assertSame(other, child.getParent());
        other.removeChild(child);
        assertNull(child.getParent());
        assertEquals(0, other.getChildCount());
        parent.updateMatrix();
        // Updating the former parent must not move the child: it stays at its own (1,0,0), not
        // (6,0,0).
        assertVector(1, 0, 0, child.getWorldPosition());
    }
}
