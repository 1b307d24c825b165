package com.pelmerio.bricks3dengine.math;

/**
 * Four floats, used for shader uniforms such as texture offset and scale packed together.
 */
public class Vector4 {

    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4() {
    }

    public Vector4(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

}
