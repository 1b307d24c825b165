/*
 * Checks the math helpers against each other rather than against fixed numbers. Converting a point
 * or rotation to world space and back must return the start value, and a composed matrix must
 * agree with scaling a point and then transforming it. Rotating about a pivot must both move the
 * position and turn the rotation. Every comparison goes through assertVector with a 1e-3
 * tolerance.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TransformTest {

    private static void assertVector(Vector3 expected, Vector3 actual) {
        // The 1e-3 tolerance absorbs float rounding from chained rotations, and the message prints
        // both vectors so a failure shows how far apart they are.
        assertTrue(expected + " != " + actual, expected.isAlmostEquals(actual, 1e-3f));
    }

    @Test
    public void localAndWorldAreInverse() {
        Vector3 position = new Vector3(10, -2, 5);
        Quaternion quaternion = new Quaternion().setFromEulerAngles(0.4f, 1.1f, -0.2f);
        Vector3 local = new Vector3(3, 4, -7);
        // World point from local point by rotating then translating; worldPointToLocal on that
        // result must give back (3, 4, -7).
        Vector3 world = local.transform(position, quaternion, new Vector3());
        assertVector(local, Transform.worldPointToLocal(position, quaternion, world, new Vector3()));

        Quaternion child = new Quaternion().setFromAxisAngle(Vector3.right, 0.7f);
        // worldRotation is parent times child, so converting it back to local against the parent
        // should recover child.
        Quaternion worldRotation = quaternion.clone().multiply(child);
        Quaternion back = Transform.worldQuaternionToLocal(quaternion, worldRotation);
        // Comparing rotated forward vectors instead of quaternion components lets q and -q, which
        // are the same rotation, both pass.
        assertVector(Vector3.forward.clone().applyQuaternion(child), Vector3.forward.clone().applyQuaternion(back));
    }

    @Test
    public void composedMatrixMatchesScaleThenTransform() {
        Vector3 position = new Vector3(1, 2, 3);
        Quaternion quaternion = new Quaternion().setFromEulerAngles(0.2f, -0.5f, 0.9f);
        Vector3 scale = new Vector3(2, 3, 4);
        float[] m = Matrix4.compose(Matrix4.getInstance(), position, quaternion, scale);
        Vector3 point = new Vector3(-1, 0.5f, 2);
        // Componentwise scale first, then rotation and translation: the order compose is expected
        // to bake into m.
        assertVector(point.clone().multiply(scale).transform(position, quaternion), point.clone().applyMatrix4(m));
        float[] inverse = Matrix4.inverse(Matrix4.getInstance(), m);
        // Applying m and then its inverse must land back on the original point.
        assertVector(point, point.clone().applyMatrix4(m).applyMatrix4(inverse));
        // multiplyMatrices(out, a, b) applies b first.
        float[] ab = Matrix4.multiplyMatrices(new float[16], Matrix4.makeScale(Matrix4.getInstance(), 2, 2, 2), m);
        // Since ab is the scale times m, m acts first and the uniform 2x scale then doubles its
        // result.
        assertVector(point.clone().applyMatrix4(m).multiply(2), point.clone().applyMatrix4(ab));
    }

    @Test
    public void rotateAroundAPivotMovesAndTurns() {
        Vector3 position = new Vector3(2, 0, 0);
        Quaternion quaternion = new Quaternion();
        // The pivot is at (1,0,0), so the offset (1,0,0) ends at (0,0,-1) and the position at
        // (1,0,-1), the +X to -Z move of a turn about up.
        Transform.rotateAround(position, quaternion, new Vector3(1, 0, 0), Vector3.up, Mathf.PI2);
        assertVector(new Vector3(1, 0, -1), position);
        assertVector(new Vector3(1, 0, 0), Vector3.forward.clone().applyQuaternion(quaternion));
    }

}
