/*
 * Configures the light cannon with one round per magazine, so every shot is followed by a 1.8 s
 * reload. Before each bullet leaves, the vehicle gets a recoil impulse split among its cannons and
 * a smoke puff fires from the muzzle. On impact the bullet explodes, destroying nearby small
 * pieces and pushing dynamic ones away. init() must run after the gun pieces are added, because it
 * creates smoke emitter pools only for the vehicles those pieces belong to.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import android.graphics.Color;

import androidx.collection.ArraySet;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class LightCannonManager extends GunManager {

    public LightCannonManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        super(vehicleControlList, piece);
        reloadTime = 1.8f;
        bulletSpeed = 10000;
        setTotalAmmo(1);
    }

    @Override
    public void init() {
        vehicleControlList.manager.characterControl.particleSystems.createExplosionParticleEmitters();
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setParticleCount(60);
        emitter.setPositionDistribution(ParticleEmitter.Distribution.SPHERE);
        emitter.setRadius(8);
        emitter.positionSpread.set(8);
        emitter.setSize(16, 32, 8);
        emitter.setOpacity(1, 0.8f, 0.6f, 0);
        emitter.setMaxAge(.5f);
        emitter.setDuration(0.125f);
        emitter.setColor(Color.YELLOW, Color.RED, Color.RED);
        // An ArraySet keeps one entry per vehicle, so a vehicle with several cannons gets a single
        // pool of four smoke emitters.
        ArraySet<VehicleControl> vehicleControls = new ArraySet<>();
        for (PieceView pieceView : gunPieces) {
            vehicleControls.add((VehicleControl) pieceView.colliderMesh.getParent().getTag());
        }
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.getParticleSystem().addPool("shoot_spark", 4, emitter);
        }
    }

    private void applyRecoilEffect(Object3D vehicleMesh, Vector3 hitWorldPosition) {
        // Count the number of weapons.
        int gunCount = 0;
        // Counts only cannons mounted on the same vehicle mesh as the firing one; the count is at
        // least 1 because the firing piece is itself in gunPieces.
        for (PieceView pieceView : gunPieces) {
            if (pieceView.colliderMesh.getParent() == vehicleMesh) {
                gunCount++;
            }
        }
        // Apply recoil effect, shared among the vehicle's guns.
        Vector3 force = Vector3Pool.get();
        Vector3 relativePoint = Vector3Pool.get();
        Body vehicleBody = ((VehicleControl) vehicleMesh.getTag()).getVehicleBody();
        // The passed position is the bullet's spawn point, so the impulse acts at the muzzle
        // relative to the vehicle's centre.
        relativePoint.copy(hitWorldPosition).sub(vehicleBody.position);
        float guns = gunCount;
        // The fixed impulse is split per cannon: two cannons firing give (0, 30000, -20000) each
        // in the vehicle's frame, which the quaternion turns into world space.
        force.set(0, 60000.0f / guns, -(40000.0f / guns)).applyQuaternion(vehicleBody.quaternion);
        vehicleBody.applyImpulse(force, relativePoint);
        Vector3Pool.free(force).free(relativePoint);
    }

    @Override
    protected void spawnBullet(PieceView pieceView, Vector3 worldPosition, Vector3 worldDirection, Quaternion worldQuaternion) {
        // Requires a "Front" marker on the piece, as it is dereferenced directly below.
        Marker frontMarker = pieceView.piece.getMarkerByName("Front");

        // Apply recoil to the vehicle, shared among its guns.
        Object3D vehicleMesh = pieceView.colliderMesh.getParent();
        applyRecoilEffect(vehicleMesh, worldPosition);

        // Effect of gun shot smoke.
        Vector3 smokePosition = Vector3Pool.get();
        // Placed with the gun view mesh's own position and rotation rather than its world
        // transform, and emitted into the vehicle's own particle system.
        frontMarker.getCenter(smokePosition).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        ((VehicleControl) vehicleMesh.getTag()).getParticleSystem().triggerEmitter("shoot_spark", smokePosition, emitter -> {
            // Smoke moves forward along the gun's z axis at 150 with 125 of sideways spread, both
            // rotated by the gun's orientation.
            emitter.velocity.set(0, 0, 150).applyQuaternion(pieceView.viewMesh.quaternion);
            emitter.velocitySpread.set(125, 125, 0).applyQuaternion(pieceView.viewMesh.quaternion);
            return true;
        });
        Vector3Pool.free(smokePosition);

        // The effects come before the base call, so recoil and smoke happen once per cannon in
        // each volley.
        super.spawnBullet(pieceView, worldPosition, worldDirection, worldQuaternion);
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body hitEntity) {
        // The base returns the bullet to the pool first; its object still holds the impact
        // position used by the effects that follow, and the explosion happens even when no body
        // was hit.
        super.onImpact(bullet, hitEntity);
        vehicleControlList.manager.characterControl.particleSystems.triggerExplosionParticleEmitters(bullet.object.position);
        // Radius 64 destroys pieces whose radius is at most 256.
        destroyPiecesWithinExplosionRadius(bullet, 64);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 worldPosition, Quaternion worldQuaternion) {
        if (material == null) {
            Texture texture = new Texture(vehicleControlList.manager.activity, R.drawable.bullet_sprite_1);
            // Uses nearest filtering and no depth writes for the 32 by 32 shell sprite, which,
            // like the laser bolt, starts hidden.
            texture.setFilter(Filter.NEAREST);
            material = new SpriteMaterial(texture);
            material.setDepthWrite(false);
            material.setTexture(texture);
        }
        Sprite sprite = new Sprite();
        sprite.setWidth(32);
        sprite.setHeight(32);
        sprite.setRenderOrder(1);
        sprite.setVisible(false);
        sprite.setMaterial(material);
        bullet.object = sprite;
    }
}
