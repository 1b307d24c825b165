package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.Arrays;

/**
 * A camera with a vertical field of view in degrees and a width-to-height aspect. The setters
 * rebuild the projection.
 */
public class PerspectiveCamera extends Camera {
    protected float fov;
    protected float aspect;

    public PerspectiveCamera(float fov, float aspect, float near, float far) {
        this.fov = fov;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
        updateProjectionMatrix();
    }

    /**
     * Takes the other camera's projection and viewport, not its transform.
     */
    public PerspectiveCamera(PerspectiveCamera camera) {
        this(camera.fov, camera.aspect, camera.near, camera.far);
        viewport.copy(camera.viewport);
    }

    public float getFOV() {
        return fov;
    }

    public void setFOV(float fov) {
        this.fov = fov;
        updateProjectionMatrix();
    }

    public float getAspect() {
        return aspect;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
        updateProjectionMatrix();
    }

    /**
     * The tangent of half the field of view: half the visible height at distance 1.
     */
    public float getTanAngle() {
        return (float) Math.tan(Math.toRadians(fov) * 0.5);
    }

    @Override
    public void updateProjectionMatrix() {
        float f = 1 / getTanAngle();
        float[] m = projectionMatrix;
        Arrays.fill(m, 0);
        m[0] = f / aspect;
        m[5] = f;
        m[10] = (far + near) / (near - far);
        m[11] = -1;
        m[14] = 2 * far * near / (near - far);
        super.updateProjectionMatrix();
    }

    public float fitToObject(Object3D object) {
        return fitToObject(object, 1, 0, 0, false);
    }

    public float fitToObject(Object3D object, float frameFill, float pitch) {
        return fitToObject(object, frameFill, pitch, 0, false);
    }

    /**
     * Places the camera so the object's world bounding box fills frameFill of the view, seen from
     * pitch degrees above the horizon and yaw degrees around the Y axis (0 looks from +Z toward
     * -Z), and looks at the box center.
     *
     * @param adjustClipping Whether near and far are moved close around the object.
     * @return The distance from the camera to the box center.
     */
    public float fitToObject(Object3D object, float frameFill, float pitch, float yaw, boolean adjustClipping) {
        Box3 box = new Box3().setFromObject(object);
        Vector3 center = box.getCenter();
        double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
        Vector3 back = new Vector3((float) (Math.sin(y) * Math.cos(p)), (float) Math.sin(p), (float) (Math.cos(y) * Math.cos(p)));
        quaternion.lookAt(back, up);
        Vector3 right = new Vector3(1, 0, 0).applyQuaternion(quaternion);
        Vector3 top = new Vector3(0, 1, 0).applyQuaternion(quaternion);
        float tanV = getTanAngle() * frameFill, tanH = tanV * aspect;
        float distance = 0;
        Vector3 corner = new Vector3();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? box.min.x : box.max.x, (i & 2) == 0 ? box.min.y : box.max.y,
                    (i & 4) == 0 ? box.min.z : box.max.z).sub(center);
            // Distance at which this corner touches the side of the view, measured from the center.
            float z = corner.dot(back);
            distance = Math.max(distance, Math.max(z + Math.abs(corner.dot(right)) / tanH, z + Math.abs(corner.dot(top)) / tanV));
        }
        position.copy(center).multiplyAdd(distance, back);
        if (adjustClipping) {
            float radius = box.min.distanceTo(box.max) * 0.5f;
            near = Math.max(distance - radius, distance * 0.01f);
            far = distance + radius;
            updateProjectionMatrix();
        }
        updateMatrix();
        return distance;
    }
}
