package com.pelmerio.bricks3dengine.camera;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A class for creating cameras that accompany target objects.
 */
public class TargetCamera extends PerspectiveCamera {

    protected Object3D targetObject;
    private CameraRayTest cameraRayTest;

    private float lookOffsetY = 0;
    private float currentRotationX = 0, currentRotationY = 0;
    private float deltaRotationX = 0, deltaRotationY = 0;
    private float elapsedTime = 0;
    private boolean resetCameraRotation = false;

    private final Spherical spherical = new Spherical();
    private float rotationDamping = 0.2f;
    private float positionDamping = 0.8f;
    private float rotateSpeed = 0.2f;
    /**
     * Pitch limits of -π/2 to π/2.
     */
    private float minRotationX = -1.5707964f;
    private float maxRotationX = 1.5707964f;

    private float prevTouchX, prevTouchY;

    private final Vector3 direction = new Vector3();
    protected final Object3D helperObject = new Object3D();
    protected final Vector3 offset = new Vector3();

    protected CameraMode cameraMode = CameraMode.THIRD_PERSON;
    protected float verticalOffset = 0, horizontalOffset = 0;

    public enum CameraMode {FIRST_PERSON, THIRD_PERSON}

    /**
     * TargetCamera constructor.
     *
     * @param fov    The vertical field of view in degrees.
     * @param aspect The aspect ratio obtained by dividing the width by the height of the view viewport.
     * @param near   The nearest distance from the camera at which geometry is rendered.
     * @param far    The farthest distance from the camera at which geometry is rendered.
     */
    public TargetCamera(float fov, float aspect, float near, float far) {
        super(fov, aspect, near, far);
    }

    /**
     * TargetCamera constructor.
     *
     * @param camera A PerspectiveCamera to obtain the camera parameters.
     */
    public TargetCamera(PerspectiveCamera camera) {
        this(camera.getFOV(), camera.getAspect(), camera.getNear(), camera.getFar());
    }

    /**
     * Gets the CameraRayTest of this camera.
     *
     * @return The CameraRayTest of this camera.
     */
    public CameraRayTest getCameraRayTest() {
        return cameraRayTest;
    }

    /**
     * Sets the CameraRayTest of this camera.
     *
     * @param cameraRayTest The CameraRayTest of this camera.
     */
    public void setCameraRayTest(CameraRayTest cameraRayTest) {
        this.cameraRayTest = cameraRayTest;
        if (cameraRayTest != null) {
            cameraRayTest.camera = this;
            cameraRayTest.horizontalOffset = horizontalOffset;
        }
    }

    /**
     * Gets the object of the target camera.
     *
     * @return The Object3D of the target camera.
     */
    public Object3D getTargetObject() {
        return targetObject;
    }

    /**
     * Sets the Object3D of the target camera.
     *
     * @param targetObject Any object that can be associated with this camera.
     */
    public void setTargetObject(Object3D targetObject) {
        this.targetObject = targetObject;
        reset();
    }

    /**
     * Gets the camera mode.
     *
     * @return The camera mode.
     */
    public CameraMode getCameraMode() {
        return cameraMode;
    }

    /**
     * Sets the camera mode.
     *
     * @param cameraMode The camera mode.
     */
    public void setCameraMode(CameraMode cameraMode) {
        this.cameraMode = cameraMode;
        reset();
    }

    /**
     * Gets the positioning damping of this camera.
     *
     * @return The damping factor applied to the camera's position.
     */
    public float getPositionDamping() {
        return positionDamping;
    }

    /**
     * Sets the positioning damping of this camera.
     *
     * @param positionDamping The position damping. The default value is 0.8.
     */
    public void setPositionDamping(float positionDamping) {
        this.positionDamping = positionDamping;
    }

    /**
     * Gets the rotation damping of this camera.
     *
     * @return The damping factor applied to the camera's rotation.
     */
    public float getRotationDamping() {
        return rotationDamping;
    }

    /**
     * Sets the rotation damping of this camera.
     *
     * @param rotationDamping The rotation damping. The default value is 0.2.
     */
    public void setRotationDamping(float rotationDamping) {
        this.rotationDamping = rotationDamping;
    }

    /**
     * Gets the rotation speed of this camera.
     *
     * @return The rotation speed of this camera.
     */
    public float getRotateSpeed() {
        return rotateSpeed;
    }

    /**
     * Sets the rotation speed of this camera.
     *
     * @param rotateSpeed The rotation speed of this camera.
     */
    public void setRotateSpeed(float rotateSpeed) {
        this.rotateSpeed = rotateSpeed;
    }

    /**
     * Rotates the camera as the user drags the screen.
     *
     * @param event The motion event.
     */
    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch cancels any automatic return of the rotation.
                resetCameraRotation = false;
                prevTouchX = event.getX();
                prevTouchY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float deltaX = event.getX() - prevTouchX;
                float deltaY = event.getY() - prevTouchY;
                // 6.2831855 is 2π. A drag across the whole width adds 2π·rotateSpeed radians, so
                // 0.4π at the default 0.2. The drag builds up in the deltas, which decay in update
                // and give the rotation inertia.
                deltaRotationY += (deltaX * 6.2831855f / viewport.width) * rotateSpeed;
                deltaRotationX += (deltaY * 6.2831855f / viewport.height) * rotateSpeed;
                prevTouchX = event.getX();
                prevTouchY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Releasing restarts the timer that delays the automatic return to the rest angle.
                elapsedTime = 0;
                resetCameraRotation = true;
                break;
            }
        }
    }

    /**
     * Sets the distance by which the camera will be moved vertically if not obstructed by other objects.
     *
     * @param verticalOffset The distance by which the camera will be moved vertically if not obstructed by other
     *                       objects.
     */
    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    /**
     * Gets the distance that will be used to move the camera vertically if not obstructed by other objects.
     *
     * @return The distance that will be used to move the camera vertically if not obstructed by other objects.
     */
    public float getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * Sets the distance by which the camera will be moved horizontally if not obstructed by other objects.
     *
     * @param horizontalOffset The distance by which the camera will be moved horizontally if not obstructed by
     *                       other objects.
     */
    public void setHorizontalOffset(float horizontalOffset) {
        // The ray test's copy is the unobstructed offset, so it must follow this value.
        this.horizontalOffset = horizontalOffset;
        if (cameraRayTest != null) {
            cameraRayTest.horizontalOffset = horizontalOffset;
        }
    }

    /**
     * Gets the distance that will be used to move the camera horizontally if not obstructed by other objects.
     *
     * @return The distance that will be used to move the camera horizontally if not obstructed by other objects.
     */
    public float getHorizontalOffset() {
        // The ray test overwrites this camera's field with a shortened offset, so its own copy
        // holds the configured value.
        return cameraRayTest != null ? cameraRayTest.horizontalOffset : horizontalOffset;
    }

    /**
     * Gets the Y-axis offset by which the camera will target an object.
     *
     * @return The Y-axis offset by which the camera will target an object.
     */
    public float getLookOffsetY() {
        return lookOffsetY;
    }

    /**
     * Sets the Y-axis offset by which the camera will target an object.
     *
     * @param lookOffsetY The Y-axis offset by which the camera will target an object. The default value is 0.
     */
    public void setLookOffsetY(float lookOffsetY) {
        this.lookOffsetY = lookOffsetY;
    }

    /**
     * Places the helper at the target, facing the target's forward direction. In third person, the
     * local offset is then turned by the current pitch and yaw on a sphere. localPoint is
     * overwritten with the turned offset. Translation is along the helper's local axes, and zero
     * components are skipped.
     */
    protected void transformHelperObject(Vector3 localPoint) {
        helperObject.position.copy(targetObject.position);
        direction.copy(Vector3.forward).applyQuaternion(targetObject.quaternion);
        helperObject.quaternion.lookAt(direction, up);
        if (cameraMode == CameraMode.THIRD_PERSON) {
            spherical.setFromVector3(localPoint);
            spherical.phi -= currentRotationX;
            spherical.theta -= currentRotationY;
            spherical.makeSafe();
            localPoint.setFromSpherical(spherical);
        }
        if (localPoint.x != 0) helperObject.translateX(localPoint.x);
        if (localPoint.y != 0) helperObject.translateY(localPoint.y);
        if (localPoint.z != 0) helperObject.translateZ(localPoint.z);
    }

    /**
     * Sets whether to reset the camera rotation.
     *
     * @param resetCameraRotation <code>true</code> to reset the camera rotation; otherwise <code>false</code>.
     */
    public void setResetCameraRotation(boolean resetCameraRotation) {
        this.resetCameraRotation = resetCameraRotation;
    }

    /**
     * Sets the camera's minimum vertical rotation.
     *
     * @param minRotationX The camera's minimum vertical rotation. The default value is -π/2.
     */
    public void setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
    }

    /**
     * Sets the camera's maximum vertical rotation.
     *
     * @param maxRotationX The camera's maximum vertical rotation. The default value is π/2.
     */
    public void setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
    }

    /**
     * Update the camera's rotation and position using the target's matrix.
     *
     * @param deltaTime The number of seconds since the last frame.
     */
    public void update(float deltaTime) {
        if (targetObject == null) {
            return;
        }
        // Pitch is clamped before normalizing. Yaw is only wrapped, so it can turn freely.
        currentRotationX = Mathf.normalizeAngle(Mathf.clamp(currentRotationX + deltaRotationX, minRotationX, maxRotationX));
        currentRotationY = Mathf.normalizeAngle(currentRotationY + deltaRotationY);
        if (resetCameraRotation) {
            // elapsedTime·0.25 reaches 0.5 after 2 s and 1 after 4 s. So nothing returns for 2 s
            // after release, and the return then eases in up to k = 8·deltaTime, about 0.13 at 60
            // fps.
            float k = 8 * deltaTime * Mathf.smoothstep(0.5f, 1, Math.min(4, elapsedTime * 0.25f));
            currentRotationY = Mathf.lerp(currentRotationY, 0, k);
            currentRotationX = Mathf.lerp(currentRotationX, 0, k);
            // The return stops once yaw is near zero, even if pitch is not.
            if (Mathf.isAlmostZero(currentRotationY)) {
                resetCameraRotation = false;
            }
            elapsedTime += deltaTime;
        }
        offset.set(0, verticalOffset, horizontalOffset);
        transformHelperObject(offset);
        // Frame-rate aware smoothing: at 60 fps, k = 0.8·(1−e^−0.333), about 0.23. A zero
        // deltaTime, as in reset, or zero damping snaps the camera straight to the helper.
        if (positionDamping > 0 && deltaTime > 0) {
            float k = positionDamping * (float) (1 - Math.exp(-20 * deltaTime));
            position.lerp(helperObject.position, k);
        } else {
            position.copy(helperObject.position);
        }
        if (cameraMode == CameraMode.THIRD_PERSON) {
            // The helper is reused for the look-at point, lookOffsetY above the target in the
            // target's own frame. This must come after the position step, which still needed the
            // helper's offset position.
            helperObject.position.set(0, lookOffsetY, 0).transform(targetObject.position, targetObject.quaternion);
            lookAt(helperObject.position);
        } else if (cameraMode == CameraMode.FIRST_PERSON) {
            // In first person, the camera takes the target's facing, pitched by currentRotationX
            // and turned by -π.
            helperObject.rotate(currentRotationX, -3.1415927f, 0);
            quaternion.copy(helperObject.quaternion);
        }
        // Skipped when deltaTime is 0, as during reset. The shortened offset it writes is first
        // used on the next update.
        if (cameraRayTest != null && deltaTime > 0) {
            cameraRayTest.update(deltaTime);
        }
        // Drag inertia decays per call, not per second. At 0.2, each update keeps 80%.
        deltaRotationX *= (1 - rotationDamping);
        deltaRotationY *= (1 - rotationDamping);
    }

    /**
     * Resets camera rotation.
     */
    public void reset() {
        // Clears all rotation state, then update(0) snaps the camera into place without the ray
        // test. This does nothing if no target is set.
        elapsedTime = 0;
        resetCameraRotation = false;
        currentRotationX = 0;
        currentRotationY = 0;
        deltaRotationX = 0;
        deltaRotationY = 0;
        update(0);
    }

}
