/*
 * Orbits a Camera around a target point in response to touch gestures. Gestures and the limit and
 * zoom setters only accumulate pending changes (rotation deltas, a radius scale and a pan offset)
 * and set needsUpdate. update then converts the camera's offset from the target into spherical
 * coordinates, applies and clamps those changes, and writes the camera position and look direction
 * back. Callers must therefore call update repeatedly, for example each frame, for input to take
 * effect. One-finger drags rotate, and also pan when panning is enabled; a second finger switches
 * to pinch zoom, which changes the orbit radius on perspective cameras and the zoom factor on
 * orthographic ones.
 */
package com.pelmerio.bricks3dengine.controls;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class OrbitControls {
    public enum State {NONE, TOUCH_PAN_ROTATE, TOUCH_ZOOM}

    /**
     * Point the camera orbits and looks at; a pan moves it together with the camera.
     */
    public final Vector3 target = new Vector3();
    /**
     * Camera position captured at construction and restored by reset.
     */
    public final Vector3 initialPosition = new Vector3();
    private final Spherical spherical = new Spherical();

    /**
     * Pending polar (X) and azimuth (Y) changes in radians, consumed partly by each update that
     * runs.
     */
    private float deltaRotationX = 0.0f;
    private float deltaRotationY = 0.0f;
    private State state = State.NONE;
    private float minPolarAngle = 0.0f;
    /**
     * π/2 by default.
     */
    private float maxPolarAngle = 1.5707964f;
    private float minAzimuthAngle = -Float.MAX_VALUE;
    private float maxAzimuthAngle = Float.MAX_VALUE;
    private float minDistance = 0.0f;
    private float maxDistance = Float.MAX_VALUE;
    private float minZoom = 0f;
    private float maxZoom = Float.MAX_VALUE;
    private float rotateSpeed = 0.5f;
    private float dampingFactor = 0.8f;
    private float zoomSpeed = 0.5f;
    private boolean enableRotate = true;
    private boolean enableZoom = true;
    private boolean enablePan = false;
    /**
     * Pending multiplier for the orbit radius, set back to 1 after each update.
     */
    private float scale = 1f;
    private final Vector3 panOffset = new Vector3();
    private float touchDownX = 0f;
    private float touchDownY = 0f;
    private float touchMoveX = 0f;
    private float touchMoveY = 0f;
    /**
     * Finger spacing in pixels at the previous pinch step.
     */
    private float zoomDistanceStart;

    /**
     * Becomes true once a drag has moved more than 14 pixels from its down point.
     */
    private boolean enableTouchMove = false;
    private final Vector3 offset = new Vector3();
    /**
     * Rotates camera.up onto Vector3.up so the spherical maths runs in a y-up frame;
     * inverseQuaternion maps the result back.
     */
    private final Quaternion quaternion = new Quaternion();
    private final Quaternion inverseQuaternion;

    private final Camera camera;

    private boolean needsUpdate = false;

    public OrbitControls(Camera camera) {
        this.camera = camera;
        initialPosition.copy(camera.position);
        quaternion.setFromUnitVectors(camera.up, Vector3.up);
        inverseQuaternion = quaternion.clone().inverse();
        // force an update at start
        update(true);
    }

    /**
     * Get min polar angle.
     */
    public float getMinPolarAngle() {
        return minPolarAngle;
    }

    /**
     * Set min polar angle of the control.
     */
    public void setMinPolarAngle(float minPolarAngle) {
        // The limit setters flag needsUpdate so the next update clamps against the new value; the
        // enable, speed and damping setters do not.
        this.minPolarAngle = minPolarAngle;
        needsUpdate = true;
    }

    /**
     * Get max polar angle.
     */
    public float getMaxPolarAngle() {
        return maxPolarAngle;
    }

    /**
     * Set max polar angle of the control.
     */
    public void setMaxPolarAngle(float maxPolarAngle) {
        this.maxPolarAngle = maxPolarAngle;
        needsUpdate = true;
    }

    /**
     * Get min azimuth angle.
     */
    public float getMinAzimuthAngle() {
        return minAzimuthAngle;
    }

    /**
     * Set min azimuth angle of the control.
     */
    public void setMinAzimuthAngle(float minAzimuthAngle) {
        this.minAzimuthAngle = minAzimuthAngle;
        needsUpdate = true;
    }

    /**
     * Get max azimuth angle.
     */
    public float getMaxAzimuthAngle() {
        return maxAzimuthAngle;
    }

    /**
     * Set max azimuth angle of the control.
     */
    public void setMaxAzimuthAngle(float maxAzimuthAngle) {
        this.maxAzimuthAngle = maxAzimuthAngle;
        needsUpdate = true;
    }

    /**
     * Get Min Distance.
     */
    public float getMinDistance() {
        return minDistance;
    }

    /**
     * Set min Distance of the control.
     */
    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
        needsUpdate = true;
    }

    /**
     * Get Max Distance.
     */
    public float getMaxDistance() {
        return maxDistance;
    }

    /**
     * Set max Distance of the control.
     */
    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
        needsUpdate = true;
    }

    /**
     * Get Min Zoom.
     */
    public float getMinZoom() {
        return minZoom;
    }

    /**
     * Set min Zoom of the control.
     */
    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        needsUpdate = true;
    }

    /**
     * Get Max Zoom.
     */
    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Set max Zoom of the control.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        needsUpdate = true;
    }

    /**
     * Get enable rotate.
     */
    public boolean isEnableRotate() {
        return enableRotate;
    }

    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
    }

    /**
     * Get enable zoom.
     */
    public boolean isEnableZoom() {
        return enableZoom;
    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    /**
     * Get enable pan.
     */
    public boolean isEnablePan() {
        return enablePan;
    }

    public void setEnablePan(boolean enablePan) {
        this.enablePan = enablePan;
    }

    /**
     * Set rotate speed.
     */
    public void setRotateSpeed(float value) {
        rotateSpeed = value;
    }

    /**
     * Set zoom speed.
     */
    public void setZoomSpeed(float value) {
        zoomSpeed = value;
    }

    /**
     * Get Polar Angle.
     */
    public float getPolarAngle() {
        return spherical.phi;
    }

    /**
     * Get Azimuthal Angle.
     */
    public float getAzimuthalAngle() {
        return spherical.theta;
    }

    /**
     * Get Damping Factor.
     */
    public float getDampingFactor() {
        return dampingFactor;
    }

    public void setDampingFactor(float dampingFactor) {
        this.dampingFactor = dampingFactor;
    }

    /**
     * Does nothing unless a change was flagged or force is true. The camera's offset from the
     * target becomes spherical angles; the pending deltas are added and clamped to the azimuth and
     * polar limits, and the radius is scaled and clamped to the distance limits. The result is
     * then rebuilt around the panned target.
     */
    public void update(boolean force) {
        if (!needsUpdate && !force) {
            return;
        }

        needsUpdate = false;

        offset.copy(camera.position).sub(target);
        offset.applyQuaternion(quaternion);
        spherical.setFromVector3(offset);

        spherical.theta = Mathf.clamp(spherical.theta + deltaRotationY, minAzimuthAngle, maxAzimuthAngle);
        spherical.phi = Mathf.clamp(spherical.phi + deltaRotationX, minPolarAngle, maxPolarAngle);

        spherical.makeSafe();

        spherical.radius = Mathf.clamp(spherical.radius * scale, minDistance, maxDistance);
        // target moves before the camera position is rebuilt from it, so a pan shifts the camera
        // and the target by the same vector.
        target.add(panOffset);
        offset.setFromSpherical(spherical);
        offset.applyQuaternion(inverseQuaternion);
        camera.position.copy(target).add(offset);
        camera.lookAt(target);

        // Damping keeps (1 - dampingFactor) of each rotation delta. With 0.8, a delta of -0.1
        // leaves -0.02, which is added only on the next update that runs, because needsUpdate is
        // now false.
        deltaRotationX *= (1 - dampingFactor);
        deltaRotationY *= (1 - dampingFactor);
        // Scale and pan are each applied once.
        scale = 1;
        panOffset.setZero();
    }

    public void update() {
        update(false);
    }

    /**
     * Rotate left.
     */
    private void rotateLeft(float angle) {
        // Only accumulates; nothing moves until update runs.
        deltaRotationY -= angle;
        needsUpdate = true;
    }

    /**
     * Rotate up.
     */
    private void rotateUp(float angle) {
        deltaRotationX -= angle;
        needsUpdate = true;
    }

    /**
     * Get Zoom Scale.
     */
    private float getZoomScale() {
        // With zoomSpeed 0.5 this is 0.95^0.5, about 0.975, the fixed factor for one pinch step.
        return (float) Math.pow(0.95f, zoomSpeed);
    }

    /**
     * Pan left.
     */
    private void panLeft(float distance, float[] matrix) {
        Vector3 panDelta = new Vector3();
        // A positive distance moves the target along the negative X column.
        panDelta.setFromMatrixColumn(matrix, 0); // get X column of matrix
        panDelta.multiply(-distance);
        panOffset.add(panDelta);
    }

    /**
     * Pan up.
     */
    private void panUp(float distance, float[] matrix) {
        Vector3 panDelta = new Vector3();
        panDelta.setFromMatrixColumn(matrix, 1); // get Y column of matrix
        // A positive distance moves the target along the Y column.
        panDelta.multiply(distance);
        panOffset.add(panDelta);
    }

    /**
     * Pan.
     */
    private void pan(float deltaX, float deltaY) {
        // Pixel deltas become world distances at the target's depth. A camera of neither type gets
        // no pan but still sets needsUpdate.
        if (camera instanceof PerspectiveCamera) {
            // perspective
            Vector3 position = new Vector3();
            position.copy(camera.position).sub(target);
            // Distance times the tangent gives half the visible height at the target, so twice
            // that divided by viewport height is world units per pixel. For example, distance 10,
            // tangent 0.5 and a height of 1000 px give 0.01 units per pixel.
            float targetDistance = position.length();

            // half of the fov is center to top of screen
            targetDistance *= ((PerspectiveCamera) camera).getTanAngle();

            // we actually don't use screenWidth, since perspective camera is fixed to screen height
            panLeft(2 * deltaX * targetDistance / camera.viewport.height, camera.matrix);
            panUp(2 * deltaY * targetDistance / camera.viewport.height, camera.matrix);
        } else if (camera instanceof OrthographicCamera) {
            // orthographic
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;
            // Frustum width divided by zoom is the visible width in world units; dividing by
            // viewport width gives units per pixel.
            panLeft(deltaX * (orthographicCamera.getRight() - orthographicCamera.getLeft()) / orthographicCamera.getZoom() / camera.viewport.width, orthographicCamera.matrix);
            panUp(deltaY * (orthographicCamera.getTop() - orthographicCamera.getBottom()) / orthographicCamera.getZoom() / camera.viewport.height, orthographicCamera.matrix);
        }

        needsUpdate = true;
    }

    public void reset() {
        // The target returns to the origin, and the forced update reapplies the limits to the
        // restored position.
        target.setZero();
        camera.position.copy(initialPosition);
        deltaRotationX = 0.0f;
        deltaRotationY = 0.0f;
        scale = 1f;
        panOffset.setZero();
        update(true);
        state = State.NONE;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * Setting true makes the next update() apply pending changes, such as a direct edit of target.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public void zoomIn() {
        zoomIn(1.25f);
    }

    public void zoomOut() {
        zoomOut(1.25f);
    }

    /**
     * For a perspective camera, dividing scale brings the camera closer (1.25 gives radius × 0.8).
     * For an orthographic camera, the zoom is multiplied and clamped at once, and the projection
     * matrix is rebuilt.
     */
    public void zoomIn(float zoomScale) {
        if (camera instanceof PerspectiveCamera) {
            scale /= zoomScale;
        } else if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;
            orthographicCamera.setZoom(Mathf.clamp(orthographicCamera.getZoom() * zoomScale, minZoom, maxZoom));
            orthographicCamera.updateProjectionMatrix();
        }

        needsUpdate = true;
    }

    /**
     * Mirrors zoomIn: for a perspective camera, 1.25 gives radius × 1.25, and for an orthographic
     * camera the zoom is divided.
     */
    public void zoomOut(float zoomScale) {
        if (camera instanceof PerspectiveCamera) {
            scale *= zoomScale;
        } else if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;
            orthographicCamera.setZoom(Mathf.clamp(orthographicCamera.getZoom() / zoomScale, minZoom, maxZoom));
            orthographicCamera.updateProjectionMatrix();
        }

        needsUpdate = true;
    }

    public void onTouchEvent(MotionEvent e) {
        // MotionEvent.getX(int) throws IllegalArgumentException for an out-of-range pointer index;
        // the catch drops such events.
        try {
            // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
            // for any finger.
            final int action = e.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = e.getX();
                    touchDownY = e.getY();
                    // Move deltas start from the down point, so the first applied delta includes
                    // the dead zone. A down at (100, 100) followed by a move to (115, 100) passes
                    // the threshold and applies 15 pixels.
                    touchMoveX = touchDownX;
                    touchMoveY = touchDownY;
                    enableTouchMove = false;
                    state = State.TOUCH_PAN_ROTATE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state == State.TOUCH_PAN_ROTATE) {
                        // ignore small movements until the finger has moved far enough from the touch down point
                        if (!enableTouchMove && Vector2.distance(e.getX(), e.getY(), touchDownX, touchDownY) > 14.0f) {
                            enableTouchMove = true;
                        }

                        if (enableTouchMove) {
                            float deltaX = e.getX() - touchMoveX;
                            float deltaY = e.getY() - touchMoveY;
                            if (enableRotate) {
                                float rotationMultiplier = 6.2831855f;
                                // A drag across the full viewport width rotates by 2π ×
                                // rotateSpeed, which is half a turn at the default 0.5; a positive
                                // deltaX lowers deltaRotationY.
                                rotateLeft(rotationMultiplier * deltaX / camera.viewport.width * rotateSpeed);
                                rotateUp(rotationMultiplier * deltaY / camera.viewport.height * rotateSpeed);
                            }

                            if (enablePan) {
                                pan(deltaX, deltaY);
                            }

                            touchMoveX = e.getX();
                            touchMoveY = e.getY();
                        }
                    } else if (state == State.TOUCH_ZOOM) {
                        if (enableZoom) {
                            // Each pinch move applies one fixed step no matter how far the fingers
                            // moved. Fingers moving apart call zoomOut with a factor below 1,
                            // which shrinks the radius of a perspective camera.
                            float dx = e.getX(0) - e.getX(1);
                            float dy = e.getY(0) - e.getY(1);
                            float distance = (float) Math.sqrt(dx * dx + dy * dy);
                            float deltaDistance = distance - zoomDistanceStart;
                            if (deltaDistance > 0) {
                                zoomOut(getZoomScale());
                            } else if (deltaDistance < 0) {
                                zoomIn(getZoomScale());
                            }

                            // Comparing with the previous move rather than the gesture start makes
                            // each step relative.
                            zoomDistanceStart = distance;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the gesture, so a remaining finger does nothing
                    // until a new ACTION_DOWN.
                    state = State.NONE;
                    enableTouchMove = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // With zoom disabled, the state stays TOUCH_PAN_ROTATE and the drag continues.
                    if (enableZoom) {
                        float dx = e.getX(0) - e.getX(1);
                        float dy = e.getY(0) - e.getY(1);
                        zoomDistanceStart = (float) Math.sqrt(dx * dx + dy * dy);
                        state = State.TOUCH_ZOOM;
                    }
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

}
