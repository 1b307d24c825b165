/*
 * Draws rain or snow around the viewer with a particle system built from one emitter, whose
 * settings are chosen by type. On each frame, render sets a horizontal wind from the scene
 * camera's facing, advances the particles, and copies only the camera's rotation into a private
 * perspective camera. It then queues itself with runOnEndDrawFrame. run draws the particle object
 * alone with that private camera and an empty scene, so the precipitation stays centered on the
 * viewer wherever the real camera moves. run relies on the renderer stored by render, so render
 * must come first.
 */
package com.pelmerio.bricks3dengine.particle;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;

public class PrecipitationManager implements Runnable {

    public enum Type {
        SNOW, RAIN
    }

    private final Type type;
    private final Vector3 direction = new Vector3();
    private final ParticleSystem particleSystem;
    private final PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 1000);
    private final Scene emptyScene = new Scene();
    /**
     * Set again whenever the renderer's camera id changes, forcing the private projection to be
     * rebuilt on the next update.
     */
    private boolean cameraProjectionNeedsUpdate = true;
    private GLRenderer renderer;
    /**
     * Starts at 0, so a first camera with a different id marks the projection as stale.
     */
    private int renderCameraId;

    public PrecipitationManager(Context context, Type type) {
        this.type = type;
        particleSystem = new ParticleSystem(context, type == Type.RAIN);
        particleSystem.addEmitter(createEmitter());
    }

    /**
     * Both types spawn 1000 particles on a disc 50 units above the origin, 250 units wide on x and
     * z. Rain falls far faster (-100 against -5) but lives only 1.2 seconds against 5.5 for snow.
     */
    private ParticleEmitter createEmitter() {
        ParticleEmitter emitter = new ParticleEmitter();
        if (type == Type.RAIN) {
            emitter.setSprite(ParticleSystem.Sprite.RAINDROP);
            emitter.setPositionDistribution(ParticleEmitter.Distribution.DISC);
            emitter.position.set(0, 50, 0);
            emitter.positionSpread.set(250, 0, 250);
            emitter.velocity.set(0, -100, 0);
            emitter.velocitySpread.set(1, 0, 1);
            emitter.acceleration.set(0, -1, 0);
            emitter.setSize(0.35f);
            emitter.setSizeSpread(1);
            emitter.setOpacity(0.6f);
            emitter.setParticleCount(1000);
            emitter.setMaxAge(1.2f);
        } else if (type == Type.SNOW) {
            emitter.setSprite(ParticleSystem.Sprite.SNOWFLAKE);
            emitter.setPositionDistribution(ParticleEmitter.Distribution.DISC);
            emitter.position.set(0, 50, 0);
            emitter.positionSpread.set(250, 0, 250);
            emitter.velocity.set(0, -5, 0);
            emitter.velocitySpread.set(10, 0, 10);
            emitter.acceleration.set(0, -1, 0);
            emitter.setSize(0.5f, 1);
            emitter.setColor(0xccffff);
            emitter.setAngle((float) (Math.PI * 0.5f));
            emitter.setAngleSpread((float) (Math.PI * 0.5f));
            emitter.setOpacity(0.7f, 0.2f);
            emitter.setParticleCount(1000);
            emitter.setMaxAge(5.5f);
        }
        return emitter;
    }

    protected void updateCameraMatrix(Camera sourceCamera) {
        if (cameraProjectionNeedsUpdate
                || camera.getAspect() != ((PerspectiveCamera) sourceCamera).getAspect()) {
            // Assumes the scene camera is a PerspectiveCamera; the projection is rebuilt when the
            // camera id or its aspect changes.
            camera.setAspect(((PerspectiveCamera) sourceCamera).getAspect());
            camera.updateProjectionMatrix();
            cameraProjectionNeedsUpdate = false;
        }
        // Only the rotation is taken from the scene camera, so the view turns with it but the
        // translation stays at the origin. The inverse serves as the view matrix.
        Matrix4.extractRotation(camera.matrix, sourceCamera.matrix);
        Matrix4.inverse(camera.inverseMatrix, camera.matrix);
    }

    public void render(GLRenderer renderer) {
        Camera camera = renderer.getCamera();
        if (camera == null) {
            return;
        }
        if (camera.id != renderCameraId) {
            renderCameraId = camera.id;
            cameraProjectionNeedsUpdate = true;
        }

        Object3D object = particleSystem.getObject();
        // Culling is disabled so the particle object is drawn regardless of how its bounds compare
        // with the scene camera's view.
        object.setFrustumCulling(Object3D.FrustumCulling.DISABLED);

        camera.getWorldDirection(direction);
        direction.y = 0;
        // The view direction, flattened onto the ground plane and scaled to length 5 if it was
        // unit length, becomes the target wind.
        direction.multiply(5);
        float deltaTime = renderer.clock.getDeltaTime();
        // The wind eases toward its target rather than snapping. With deltaTime 0.016, each frame
        // closes 0.8% of the gap.
        particleSystem.externalForces.lerp(direction, 0.5f * deltaTime);
        particleSystem.update(deltaTime);
        object.updateMatrix();

        updateCameraMatrix(camera);

        // Stored for run, which executes at the end of the frame after the main scene has been
        // drawn.
        this.renderer = renderer;
        renderer.runOnEndDrawFrame(this);
    }

    @Override
    public void run() {
        final Object3D object = particleSystem.getObject();
        // The empty scene keeps everything but the particle object out of this pass.
        renderer.renderObject(emptyScene, camera, object, object.getMaterial());
    }
}
