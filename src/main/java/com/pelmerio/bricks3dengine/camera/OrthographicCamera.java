/*
 * Builds an orthographic projection that maps the zoomed box onto clip space, -1 to 1 on each
 * axis. The constructor and setZoom both rebuild it, so the edges, near and far must be set before
 * the call.
 */
package com.pelmerio.bricks3dengine.camera;

import java.util.Arrays;

/**
 * A camera whose view is the box between left, right, top, bottom, near and far, shrunk by zoom
 * around its center. setZoom rebuilds the projection.
 */
public class OrthographicCamera extends Camera {
    protected float left, right, top, bottom;
    protected float zoom = 1;

    public OrthographicCamera(float left, float right, float top, float bottom, float near, float far) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.near = near;
        this.far = far;
        updateProjectionMatrix();
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        updateProjectionMatrix();
    }

    @Override
    public void updateProjectionMatrix() {
        float centerX = (left + right) / 2, centerY = (top + bottom) / 2;
        // With left -10, right 10 and zoom 2, halfWidth is 20 / 4 = 5, so m[0] is 0.2 and x = 5
        // lands at clip 1.
        float halfWidth = (right - left) / (2 * zoom), halfHeight = (top - bottom) / (2 * zoom);
        float[] m = projectionMatrix;
        Arrays.fill(m, 0);
        m[0] = 1 / halfWidth;
        m[5] = 1 / halfHeight;
        m[10] = -2 / (far - near);
        m[12] = -centerX / halfWidth;
        m[13] = -centerY / halfHeight;
        m[14] = -(far + near) / (far - near);
        m[15] = 1;
        // This comes after the matrix is filled because the base computes the inverse projection
        // from it.
        super.updateProjectionMatrix();
    }
}
