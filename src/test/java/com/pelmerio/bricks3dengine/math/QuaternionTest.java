/*
 * Sets out Quaternion's conventions: multiply applies its argument first and premultiply applies
 * it last. lookAt turns +Z toward a direction while keeping +Y up, Euler angles round-trip, and
 * getAngle gives the twist about an axis wrapped into [−PI, PI). A halfway slerp from the identity
 * to a quarter turn gives half the turn. assertVector compares each result within 1e-4.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuaternionTest {

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertTrue(v.toString(), v.isAlmostEquals(new Vector3(x, y, z), 1e-4f));
    }

    @Test
    public void multiplyAppliesTheArgumentFirst() {
        Quaternion yaw = new Quaternion().setFromAxisAngle(Vector3.up, Mathf.PI2);
        Quaternion pitch = new Quaternion().setFromAxisAngle(Vector3.right, Mathf.PI2);
        // pitch turns +Z to -Y, and yaw leaves -Y alone.
        assertVector(0, -1, 0, Vector3.forward.clone().applyQuaternion(yaw.clone().multiply(pitch)));
        // yaw turns +Z to +X, and pitch leaves +X alone.
        assertVector(1, 0, 0, Vector3.forward.clone().applyQuaternion(yaw.clone().premultiply(pitch)));
        Quaternion target = new Quaternion();
        // yaw × pitch goes into target, and the chain carries on from target. pitch's inverse and
        // then yaw's conjugate undo both turns, so +Z comes back as +Z.
        yaw.multiply(pitch, target).multiply(pitch.clone().inverse()).multiply(yaw.clone().conjugate());
        assertVector(0, 0, 1, Vector3.forward.clone().applyQuaternion(target));
    }

    @Test
    public void lookAtTurnsForwardToTheDirectionKeepingUp() {
        Vector3 direction = new Vector3(1, 0, 1).normalize();
        Quaternion q = new Quaternion().lookAt(direction);
        // (1, 0, 1) normalised is (√½, 0, √½).
        assertVector(direction.x, direction.y, direction.z, Vector3.forward.clone().applyQuaternion(q));
        // The direction is level, so up stays up.
        assertVector(0, 1, 0, Vector3.up.clone().applyQuaternion(q));
        // Looking straight up still gives a rotation.
        assertVector(0, 1, 0, Vector3.forward.clone().applyQuaternion(new Quaternion().lookAt(Vector3.up)));
    }

    @Test
    public void eulerAnglesRoundTripAndTwist() {
        Quaternion q = new Quaternion().setFromEulerAngles(0.3f, -1.2f, 0.5f);
        Vector3 angles = q.toEulerAngles();
        assertVector(0.3f, -1.2f, 0.5f, angles);
        // getEulerAngleAt(0) reads the first of the three angles by itself.
        assertEquals(0.3f, q.getEulerAngleAt(0), 1e-4f);
        Quaternion yaw = new Quaternion().setFromAxisAngle(Vector3.up, 2.5f);
        // A turn of 2.5 about up reads back as 2.5. 4 is past PI, so it reads 4 − 2PI ≈ −2.283.
        assertEquals(2.5f, yaw.getAngle(Vector3.up), 1e-4f);
        // Past PI the twist comes back within [-PI, PI).
        assertEquals(4f - 2 * Mathf.PI, yaw.setFromAxisAngle(Vector3.up, 4f).getAngle(Vector3.up), 1e-4f);
    }

    @Test
    public void slerpAndUnitVectors() {
        // The rotation taking +Z onto +X.
        Quaternion q = new Quaternion().setFromUnitVectors(Vector3.forward, Vector3.right);
        assertVector(1, 0, 0, Vector3.forward.clone().applyQuaternion(q));
        // Halfway from a new quaternion to q turns +Z by half the quarter turn, to (√½, 0, √½).
        Quaternion half = new Quaternion().slerp(q, 0.5f);
        Vector3 v = Vector3.forward.clone().applyQuaternion(half);
        assertVector((float) Math.sqrt(0.5), 0, (float) Math.sqrt(0.5), v);
    }

}
