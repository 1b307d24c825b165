package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A viewpoint looking down its local -Z axis. inverseMatrix (the view matrix) follows matrix on
 * every updateMatrix; the projection is the identity here and set by the subclasses.
 */
public class Camera extends Object3D {
    public final float[] projectionMatrix = Matrix4.getInstance();
    public final float[] inverseProjectionMatrix = Matrix4.getInstance();
    public final float[] inverseMatrix = Matrix4.getInstance();
    /**
     * The up direction lookAt keeps.
     */
    public final Vector3 up = new Vector3(0, 1, 0);
    /**
     * The part of the surface drawn to, kept up to date by the renderer.
     */
    public final Viewport viewport = new Viewport();
    protected float near = 0.1f;
    protected float far = 2000;

    public float getNear() {
        return near;
    }

    public float getFar() {
        return far;
    }

    public void updateProjectionMatrix() {
        Matrix4.inverse(inverseProjectionMatrix, projectionMatrix);
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        Matrix4.inverse(inverseMatrix, matrix);
    }

    /**
     * Turns the camera so it looks at the world point, keeping up.
     */
    @Override
    public void lookAt(Vector3 target) {
        lookAt(target, up, true);
    }

    /**
     * The direction the camera looks in, its local -Z axis in world space.
     */
    @Override
    public Vector3 getWorldDirection(Vector3 target) {
        return super.getWorldDirection(target).negate();
    }
}
