/*
 * Fires every gun piece as a one-shot missile: each shot removes the launcher piece and flies a
 * mesh of it with a smoke trail. There is one round per gun piece, no reload and no pooling. Each
 * missile's trail system is stored in its mesh tag, so update, onImpact and onDestroy can find it
 * to step or dispose it. An impact fires the shared explosion effect and destroys pieces within
 * radius 192.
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

public class MissileManager extends GunManager {
    public MissileManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        super(vehicleControlList, piece);

        reloadTime = 0;
        bulletSpeed = 8000;
        bulletsPerSecond = 5;
        // With the pool cleared, each shot gets a new mesh and trail built in onCreateBullet
        // rather than a reused object.
        bulletPool = null;
    }

    /**
     * Builds a trail whose particles drift backward along local −Z, then steps it at a fixed 1/60
     * s for about as many frames as one particle's lifetime. This way the trail is already full
     * when the missile appears.
     */
    private ParticleSystem createParticleSystem() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.CLOUD);
        emitter.setMaxAge(0.5f);
        emitter.setParticleCount(90);
        emitter.velocity.set(0, 0, -600);
        emitter.positionSpread.set(10);
        emitter.setSize(16, 64, 32, 16);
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
    public void addGunPiece(PieceView gunPiece) {
        super.addGunPiece(gunPiece);

        // Total ammo is set again after each piece is added, so it always equals the number of
        // launchers.
        setTotalAmmo(gunPieces.size());
    }

    @Override
    public void init() {
        vehicleControlList.manager.characterControl.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView gunPiece, Vector3 position, Quaternion orientation) {
        // With negative ammo nothing is built and bullet.object keeps its previous value.
        if (ammo < 0) return;

        Geometry cutGeometry = piece.getGeometry();
        Box3 boundingBox = cutGeometry.getBoundingBox();

        ParticleSystem particleSystem = createParticleSystem();
        // Places the emitter half the missile's bounding-box depth behind its center, which is the
        // rear end when the missile faces +Z.
        particleSystem.getEmitterAt(0).position.set(0, 0, -boundingBox.getSize().z / 2);

        bullet.object = new Mesh(cutGeometry, gunPiece.viewMesh.getMaterial());
        // The tag is the only link from the bullet to its trail system.
        bullet.object.setTag(particleSystem);
        // Adding the trail as a child makes it follow the missile mesh.
        bullet.object.addChild(particleSystem.getObject());

        // The launcher piece is removed from the vehicle, so every piece can fire only once.
        vehicleControlList.destroyPiece(gunPiece, 0);
    }


    @Override
    public synchronized void onImpact(Bullet bullet, Body hit) {
        // Runs the base impact first, then the explosion effect at the missile's last position.
        super.onImpact(bullet, hit);

        vehicleControlList.manager.characterControl.particleSystems.triggerExplosionParticleEmitters(bullet.object.position);

        ParticleSystem particle = (ParticleSystem) bullet.object.getTag();
        // The trail system is disposed here; it is stored nowhere else.
        particle.onDestroy();

        destroyPiecesWithinExplosionRadius(bullet, 192);
    }

    @Override
    protected synchronized void update(float deltaTime) {
        // Steps the trails of missiles still flying, after the base update has handled this
        // frame's bullets.
        super.update(deltaTime);

        for (Bullet bullet : activeBullets) {
            ParticleSystem particle = (ParticleSystem) bullet.object.getTag();
            particle.update(deltaTime);
        }
    }

    @Override
    public void onDestroy() {
        // Missiles still in flight have live trail systems that no impact will dispose, so they
        // are released here before the base teardown.
        for (Bullet bullet : activeBullets) {
            ParticleSystem particle = (ParticleSystem) bullet.object.getTag();
            particle.onDestroy();
        }

        super.onDestroy();
    }
}
