package com.pelmerio.bricks3dengine.controls;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Turns a dragged finger into an orbit offset: update sets offset to the point horizontalOffset
 * away from the target, pitched up by the X rotation and turned about Y by the Y rotation. The
 * caller adds offset to its target to place the camera. Drags keep turning for a while after
 * release, like TargetCamera.
 */
public class SphericalControls {
    /**
     * The camera position relative to the target, written by update.
     */
    public final Vector3 offset = new Vector3();
    private final Camera camera;
    private final Spherical spherical = new Spherical();
    private float currentRotationX, currentRotationY;
    private float deltaRotationX, deltaRotationY;
    private float minRotationX = -1.5707964f, maxRotationX = 1.5707964f;
    private float horizontalOffset = 1;
    private boolean enableRotationX = true;
    private float prevTouchX, prevTouchY;
    private final float rotateSpeed = 0.2f;
    private final float rotationDamping = 0.2f;

    /**
     * @param camera The camera whose viewport scales drags to angles.
     */
    public SphericalControls(Camera camera) {
        this.camera = camera;
    }

    public void setCurrentRotationX(float currentRotationX) {
        this.currentRotationX = currentRotationX;
    }

    public void setCurrentRotationY(float currentRotationY) {
        this.currentRotationY = currentRotationY;
    }

    public void setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
    }

    public void setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
    }

    /**
     * Whether vertical drags change the pitch.
     */
    public void setEnableRotationX(boolean enableRotationX) {
        this.enableRotationX = enableRotationX;
    }

    /**
     * The distance from the target.
     */
    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevTouchX = event.getX();
                prevTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag across the whole view turns 2π times rotateSpeed.
                float width = Math.max(1, camera.viewport.width), height = Math.max(1, camera.viewport.height);
                deltaRotationY -= (event.getX() - prevTouchX) * 6.2831855f / width * rotateSpeed;
                if (enableRotationX) deltaRotationX += (event.getY() - prevTouchY) * 6.2831855f / height * rotateSpeed;
                prevTouchX = event.getX();
                prevTouchY = event.getY();
                break;
        }
    }

    public void update() {
        currentRotationX = Math.max(minRotationX, Math.min(maxRotationX, currentRotationX + deltaRotationX));
        currentRotationY += deltaRotationY;
        deltaRotationX *= 1 - rotationDamping;
        deltaRotationY *= 1 - rotationDamping;
        spherical.radius = horizontalOffset;
        spherical.phi = 1.5707964f - currentRotationX;
        spherical.theta = currentRotationY;
        offset.setFromSpherical(spherical.makeSafe());
    }
}
