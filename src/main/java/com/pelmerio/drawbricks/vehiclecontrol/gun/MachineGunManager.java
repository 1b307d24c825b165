/*
 * Configures a rapid-fire gun on the shared GunManager base: 2.2 s reload, speed 10000, 6 shots
 * per second, randomized shots and 30 rounds. init must run before update, because it builds one
 * muzzle-spark emitter per gun piece. update keeps each emitter on that piece's muzzle and then
 * hands over to the base update. onImpact adds a spark and a 20000 impulse on body hits, and
 * onCreateBullet gives each bullet a sprite with a shared material.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class MachineGunManager extends GunManager {
    /**
     * Index i belongs to gunPieces.get(i); update reads both lists by the same index, so pieces
     * added after init would run past this array's end.
     */
    private ParticleEmitter[] gunSparkEmitters;

    public MachineGunManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        super(vehicleControlList, piece);

        reloadTime = 2.2f;
        bulletSpeed = 10000;
        bulletsPerSecond = 6;
        randomizeBullet = true;

        setTotalAmmo(30);
    }

    @Override
    public void init() {
        // Sizes the array from the gun pieces present now, so all pieces must already be added.
        gunSparkEmitters = new ParticleEmitter[gunPieces.size()];

        for (int i = 0; i < gunSparkEmitters.length; i++) {
            ParticleEmitter gunSparkEmitter = new ParticleEmitter();
            gunSparkEmitter.setSprite(ParticleSystem.Sprite.SMOKE);
            gunSparkEmitter.setParticleCount(50);
            gunSparkEmitter.positionSpread.set(6);
            gunSparkEmitter.setSize(24, 24, 12, 2);
            gunSparkEmitter.setMaxAge(0.25f);
            gunSparkEmitter.setColor(-1, -256, -65536, -65536);
            // Starts switched off; update turns each emitter on only while firing.
            gunSparkEmitter.setAlive(false);

            gunSparkEmitters[i] = gunSparkEmitter;

            // The collider mesh's parent carries its VehicleControl as a tag, and the emitter
            // joins that vehicle's particle system, which then simulates and draws it.
            VehicleControl gunVehicleControl = (VehicleControl) gunPieces.get(i).colliderMesh.getParent().getTag();
            gunVehicleControl.getParticleSystem().addEmitter(gunSparkEmitter);
        }

        // Prepares the shared impact spark emitter that onImpact fires.
        vehicleControlList.manager.characterControl.particleSystems.createImpactSparkEmitter();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body hit) {
        // A null hit gets no spark or impulse, but the base handling still runs.
        if (hit != null) {
            vehicleControlList.manager.characterControl.particleSystems.triggerImpactSparkEmitter(bullet.object.position, 1);
            applyHitImpulse(bullet, hit, 20000);
        }
        super.onImpact(bullet, hit);
    }

    @Override
    public synchronized void update(float deltaTime) {
        for (int i = 0, l = gunPieces.size(); i < l; i++) {
            PieceView gunPiece = gunPieces.get(i);
            ParticleEmitter gunSparkEmitter = gunSparkEmitters[i];

            // Sparks show only while the trigger is held and no reload is running.
            gunSparkEmitter.setAlive(shooting && !reloading);
            // Velocity is 300 along the piece's local +Z, turned by the piece's rotation, so
            // sparks fly out of the muzzle.
            gunSparkEmitter.velocity.set(0, 0, 300).applyQuaternion(gunPiece.viewMesh.quaternion);

            // The "Front" marker's center is written into the emitter position and then moved into
            // world space with the view mesh's position and rotation.
            gunPiece.piece.getMarkerByName("Front").getCenter(gunSparkEmitter.position).transform(gunPiece.viewMesh.position, gunPiece.viewMesh.quaternion);
        }

        // Runs after the emitters are placed, so the base update sees this frame's muzzle
        // positions.
        super.update(deltaTime);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView gunPiece, Vector3 position, Quaternion orientation) {
        // The texture and material are built on the first bullet only and reused by every later
        // bullet.
        if (material == null) {
            Texture texture = new Texture(vehicleControlList.manager.activity, R.drawable.bullet_sprite_2);
            texture.setFilter(Filter.LINEAR);

            material = new SpriteMaterial(texture);
            material.setTransparent(true);
            material.setPremultipliedAlpha(true);
        }

        Sprite sprite = new Sprite();
        sprite.setWidth(48);
        sprite.setHeight(12);
        sprite.setDirection(new Vector3(0, 0, 1));
        sprite.setRenderOrder(1);
        // A new sprite starts hidden, points along local +Z and measures 48 by 12.
        sprite.setVisible(false);
        sprite.setMaterial(material);

        bullet.object = sprite;
    }
}
