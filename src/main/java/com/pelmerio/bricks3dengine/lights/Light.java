package com.pelmerio.bricks3dengine.lights;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A light of an RGB color and an intensity that scales it. Lights that shine along a direction
 * point from their position toward the origin.
 */
public class Light extends Object3D {
    protected int color;
    protected float intensity;
    private final Vector3 viewDirection = new Vector3();
    private final Quaternion viewQuaternion = new Quaternion();

    public Light(int color, float intensity) {
        this.color = color;
        this.intensity = intensity;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * The unit direction from the origin toward the light, turned into the camera's view space.
     * The vector is reused by the next call.
     */
    public synchronized Vector3 getWorldDirection(Camera camera) {
        getWorldPosition(viewDirection).normalize();
        return viewDirection.applyQuaternion(camera.getWorldQuaternion(viewQuaternion).conjugate());
    }
}
