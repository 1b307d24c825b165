package com.pelmerio.bricks3dengine.math;

/**
 * Static helpers on 3x3 matrices stored as column-major float[9]: element (row, col) is at
 * col * 3 + row. Used for shear-and-scale transforms and for inertia tensors.
 */
public class Matrix3 {

    /**
     * A new identity matrix.
     */
    public static float[] getInstance() {
        return set(new float[9], 1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    /**
     * Sets the elements given row by row and returns m.
     */
    public static float[] set(float[] m, float n11, float n12, float n13, float n21, float n22, float n23,
                              float n31, float n32, float n33) {
        m[0] = n11; m[3] = n12; m[6] = n13;
        m[1] = n21; m[4] = n22; m[7] = n23;
        m[2] = n31; m[5] = n32; m[8] = n33;
        return m;
    }

    /**
     * One explicit Euler step of an angular velocity: velocity += m * torque * deltaTime, where
     * m is the inverse inertia tensor.
     */
    public static void integrate(float[] m, float deltaTime, Vector3 torque, Vector3 velocity) {
        float x = torque.x * deltaTime, y = torque.y * deltaTime, z = torque.z * deltaTime;
        velocity.x += m[0] * x + m[3] * y + m[6] * z;
        velocity.y += m[1] * x + m[4] * y + m[7] * z;
        velocity.z += m[2] * x + m[5] * y + m[8] * z;
    }

}
