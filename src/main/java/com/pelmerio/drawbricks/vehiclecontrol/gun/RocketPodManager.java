/*
 * Turns a rocket pod piece into seven rockets: each shot cuts one rocket out of the pod's
 * displayed geometry and fires it with a smoke trail. There is no reload and no pooling, at three
 * shots per second. Each rocket's trail system is stored in its mesh tag for update, onImpact and
 * onDestroy. An impact explodes and destroys pieces within radius 128. onDestroy puts back the
 * pod's full geometry.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class RocketPodManager extends GunManager {
    public RocketPodManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        super(vehicleControlList, piece);

        reloadTime = 0;
        bulletSpeed = 8000;
        bulletsPerSecond = 3;

        setTotalAmmo(7);

        // No pool, so every rocket gets a new mesh and trail system.
        bulletPool = null;
    }

    /**
     * Builds a trail like the missile's but smaller and slower, with size 8 to 32 and speed 400,
     * and prewarms it for about one particle lifetime at 1/60 s steps.
     */
    private ParticleSystem createParticleSystem() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.CLOUD);
        emitter.setMaxAge(0.5f);
        emitter.setParticleCount(90);
        emitter.velocity.set(0, 0, -400);
        emitter.positionSpread.set(10);
        emitter.setSize(8, 32, 16, 8);
        emitter.setColor( 0xFFFFFF00, 0xFFFF0000, 0x101010, 0x101010);
        emitter.setOpacity(0.2f, 0.2f, 0.2f, 0.1f);

        ParticleSystem missileParticleSystem = new ParticleSystem(vehicleControlList.manager.activity);
        missileParticleSystem.addEmitter(emitter);

        int fixedFrames = (int) (emitter.getMaxAge() / (1f / 60f));
        for (int i = 0; i < fixedFrames; i++) {
            missileParticleSystem.update(1f / 60f);
        }

        return missileParticleSystem;
    }

    @Override
    public void init() {
        vehicleControlList.manager.characterControl.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView gunPiece, Vector3 position, Quaternion orientation) {
        // With negative ammo no rocket is built.
        if (ammo < 0) return;

        Geometry cutGeometry = new Geometry();
        // remove fills cutGeometry with the rocket's shape and returns what is left, which then
        // replaces the pod's displayed geometry. The current ammo count is passed to remove along
        // with cutGeometry.
        gunPiece.viewMesh.setGeometry(gunPiece.viewMesh.getGeometry().remove(cutGeometry, ammo));

        Vector3 center = new Vector3();
        cutGeometry.center(center);

        Box3 boundingBox = cutGeometry.getBoundingBox();

        ParticleSystem particleSystem = createParticleSystem();
        particleSystem.getEmitterAt(0).position.set(0, 0, -boundingBox.getSize().z / 2);

        // The cut part's center is turned by the launch orientation and added to the caller's
        // position vector in place, so the rocket starts where its part sat on the pod.
        position.add(center.applyQuaternion(orientation));

        bullet.object = new Mesh(cutGeometry, gunPiece.viewMesh.getMaterial());
        bullet.object.setTag(particleSystem);
        // As a child, the trail moves with the rocket, and the tag lets later code find it.
        bullet.object.addChild(particleSystem.getObject());
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body hit) {
        // The base impact runs first, then the explosion at the rocket's position.
        super.onImpact(bullet, hit);

        vehicleControlList.manager.characterControl.particleSystems.triggerExplosionParticleEmitters(bullet.object.position);

        ParticleSystem particle = (ParticleSystem) bullet.object.getTag();
        particle.onDestroy();

        // The radius 128 is smaller than the missile's 192.
        destroyPiecesWithinExplosionRadius(bullet, 128);
    }

    @Override
    protected synchronized void update(float deltaTime) {
        // Active rockets' trails are stepped after the base update.
        super.update(deltaTime);

        for (Bullet bullet : activeBullets) {
            ParticleSystem particle = (ParticleSystem) bullet.object.getTag();
            particle.update(deltaTime);
        }
    }

    @Override
    public void onDestroy() {
        for (PieceView gunPiece : gunPieces){
            // Disposes the cut-down pod geometry, then puts back the piece's original geometry so
            // the pod looks full again.
            gunPiece.viewMesh.getGeometry().onDestroy();
            gunPiece.viewMesh.setGeometry(piece.getGeometry());
        }

        for (Bullet bullet : activeBullets) {
            // Each rocket in flight owns its own cut geometry and trail, and both are released
            // before the base teardown.
            bullet.object.getGeometry().onDestroy();

            ParticleSystem particle = (ParticleSystem) bullet.object.getTag();
            particle.onDestroy();
        }

        super.onDestroy();
    }
}
