/*
 * Configures a minigun on the GunManager base: 2.2 s reload, speed 8000, randomized shots and 30
 * rounds. init must run before update, because it builds one spark emitter per gun piece and the
 * impact spark emitter. Each update changes a barrel spin speed, turns each piece's animation
 * object, and places that piece's sparks at the animation object. Then the base update runs.
 * Impacts and bullet sprites work as in the machine gun.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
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

public class MinigunManager extends GunManager {
    /**
     * Spin angle that builds up over time and is passed to each piece's animation object every
     * frame.
     */
    private float rotation = 0;
    /**
     * Spin speed factor, held between 0 and 1 and multiplied by 12 to get the angle change per
     * second.
     */
    private float rotationVelocity = 0;

    /**
     * Matches gunPieces by index, so the piece count must not change after init.
     */
    private ParticleEmitter[] gunSparkEmitters;

    public MinigunManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        super(vehicleControlList, piece);

        reloadTime = 2.2f;
        bulletSpeed = 8000;
        randomizeBullet = true;

        setTotalAmmo(30);
    }

    @Override
    public void init() {
        // Sizes the array from the pieces present at init time.
        gunSparkEmitters = new ParticleEmitter[gunPieces.size()];

        for (int i = 0; i < gunSparkEmitters.length; i++) {
            ParticleEmitter gunSparkEmitter = new ParticleEmitter();
            gunSparkEmitter.setSprite(ParticleSystem.Sprite.SMOKE);
            gunSparkEmitter.setParticleCount(60);
            gunSparkEmitter.positionSpread.set(6);
            // These sparks are larger and live longer than the machine gun's: size 48 instead of
            // 24, 60 particles and 0.30 s.
            gunSparkEmitter.setSize(48, 48, 16, 4);
            gunSparkEmitter.setMaxAge(0.30f);
            gunSparkEmitter.setColor(-1, -256, -65536, -65536);
            gunSparkEmitter.setAlive(false);

            gunSparkEmitters[i] = gunSparkEmitter;

            // The tag on the collider mesh's parent gives the owning VehicleControl, and its
            // particle system hosts the emitter.
            VehicleControl gunVehicleControl = (VehicleControl) gunPieces.get(i).colliderMesh.getParent().getTag();
            gunVehicleControl.getParticleSystem().addEmitter(gunSparkEmitter);
        }

        vehicleControlList.manager.characterControl.particleSystems.createImpactSparkEmitter();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body hit) {
        if (hit != null) {
            vehicleControlList.manager.characterControl.particleSystems.triggerImpactSparkEmitter(bullet.object.position, 1);
            applyHitImpulse(bullet, hit, 20000);
        }

        super.onImpact(bullet, hit);
    }

    @Override
    public synchronized void update(float deltaTime) {
        // Spin-up: from rest with deltaTime 0.016 the factor moves to 0.016, and rotation grows by
        // 12·0.016·0.016 ≈ 0.003.
        if (isCanShoot()) {
            rotationVelocity = Mathf.lerp(rotationVelocity, 1, deltaTime);
        } else {
            // Spin-down uses twice the step of spin-up, so the barrels slow about twice as fast as
            // they speed up.
            rotationVelocity = Mathf.lerp(rotationVelocity, 0, 2 * deltaTime);
        }
        // lerp with a step above 1, as after a long frame stall, would overshoot, and the clamp
        // pulls the factor back into 0 to 1.
        rotationVelocity = Mathf.clamp01(rotationVelocity);
        rotation += 12 * deltaTime * rotationVelocity;

        for (int i = 0, l = gunPieces.size(); i < l; i++) {
            PieceView gunPiece = gunPieces.get(i);
            Object3D animationObject = gunPiece.getAnimationObject();
            // Every gun piece gets the same accumulated angle, so all barrels turn together.
            animationObject.quaternion.rotateZ(rotation);

            ParticleEmitter gunSparkEmitter = gunSparkEmitters[i];
            // Unlike the machine gun, sparks follow isCanShoot rather than the shooting and
            // reloading flags.
            gunSparkEmitter.setAlive(isCanShoot());
            gunSparkEmitter.velocity.set(0, 0, 300).applyQuaternion(gunPiece.viewMesh.quaternion);

            // The animation object's local position goes into world space through the view mesh
            // and is written straight into the emitter position.
            animationObject.position.transform(gunPiece.viewMesh.position, gunPiece.viewMesh.quaternion, gunSparkEmitter.position);
        }

        super.update(deltaTime);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView gunPiece, Vector3 position, Quaternion orientation) {
        // One material is built on the first bullet and shared by all later ones.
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
        sprite.setVisible(false);
        sprite.setMaterial(material);

        bullet.object = sprite;
    }
}
