/*
 * Controls a gun held by a character. init attaches a pooled muzzle-spark emitter to the weapon
 * mesh and registers the shot and reload sounds, and it must run before update does anything. Each
 * frame, update poses the right arm for the camera mode and plays the recoil animation, then
 * either advances the reload or fires through shoot and spawnBullet once trigger, ammo, fire rate
 * and arm pose allow it. Bullets come from the pool shared through WeaponManagers, are stepped and
 * ray-tested in update, and report back through onImpact, which removes them and applies damage,
 * sparks or an impulse. elapsedTime serves as both the time since the last shot and the reload
 * progress.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.widget.AmmoView;

import java.util.ArrayList;

public class GunManager extends WeaponManager implements Bullet.OnImpactListener {

    protected SpriteMaterial material;
    private ParticleSystem particleSystem;
    private ValueAnimation<Float> animation;
    /**
     * Seconds since the last shot, or reload progress while reloading; starting at 1.0 lets the
     * first shot pass the rate check whenever bulletsPerSecond is at least 1.
     */
    private float elapsedTime = 1.0f;
    private boolean shooting = false;
    private boolean reloading = false;
    /**
     * Seconds since the trigger was last active in third person; after 2 s the aiming arm eases
     * back down.
     */
    private float aimTime;
    protected float reloadTime = 0.0f;
    protected short bulletSpeed = 0;
    /**
     * Fire rate: shots are at least 1 / bulletsPerSecond seconds apart, and the recoil animation
     * duration is 1000 / bulletsPerSecond.
     */
    protected byte bulletsPerSecond = 4;
    protected short maxBulletTravelDistance = 15000;
    protected boolean randomizeBullet = true;
    /**
     * Degrees; the folded recoil curve peaks at half of this, so the default 10 gives a 5 degree
     * kick.
     */
    protected byte recoilAngle = 10;
    protected boolean spreadShot = false;

    private final ArrayList<Bullet> activeBullets = new ArrayList<>();

    /**
     * ammo is the current round count and totalAmmo the magazine capacity; setTotalAmmo sets both
     * together.
     */
    private byte ammo = 0;
    private byte totalAmmo = 0;
    /**
     * Latched by setShooting so a trigger press shorter than a frame still fires one shot; cleared
     * by shoot, by spawnBullet on an empty magazine and by camera mode changes.
     */
    private boolean requestShoot = false;
    /**
     * Smoothed arm angle in radians, eased toward the camera pitch in first person or toward the
     * aim angle in third person.
     */
    private float targetAngle = 0.0f;

    protected GunManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment weapon, Object3D weaponMesh) {
        super(weaponManagers, pieceView, weapon, weaponMesh);
    }

    @Override
    public void init() {
        if (initialized) {
            return;
        }
        particleSystem = new ParticleSystem(weaponManagers.characterControl.activity);
        // Shoot spark.
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setParticleCount(50);
        emitter.positionSpread.set(1.0f);
        emitter.setSize(6.0f, 12.0f, 8.0f, 4.0f);
        emitter.setOpacity(0.8f, 0.8f, 0.6f, 0.0f);
        emitter.velocity.set(0.0f, 0.0f, 150.0f);
        emitter.setMaxAge(0.15f);
        emitter.setColor(Color.YELLOW, Color.RED, Color.RED);
        // The spark emitter sits at the center of the weapon's "Front" marker, in weapon-mesh
        // space, because the system's object is made a child of weaponMesh below.
        weapon.getMarkerByName("Front").getCenter(emitter.position);
        particleSystem.addPool("shoot_spark", 4, emitter);
        weaponMesh.addChild(particleSystem.getObject());

        // Setup particle systems.
        weaponManagers.characterControl.particleSystems.createImpactSparkEmitter();

        // Sounds
        String shoot_sound_id = weapon.getShootSoundId();
        SoundHandler soundHandler = weaponManagers.characterControl.getSoundHandler();
        soundHandler.addSound(shoot_sound_id, "sounds/" + shoot_sound_id + ".ogg", false);
        soundHandler.addSound("gun_reload", "sounds/gun_reload.ogg", false);

        super.init();
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;
        // While reloading the flag is still stored but no shot is queued, and isCanShoot also
        // refuses to fire until the reload ends.
        if (this.shooting && !reloading) {
            this.requestShoot = true;
        }
    }

    private void shoot() {
        // Decremented before any bullet spawns, so spawnBullet sees the post-shot count and can
        // start the reload on the last round.
        ammo--;
        // Refreshes the character mesh matrix so the weapon's world transform read below reflects
        // this frame's arm pose.
        pieceView.viewMesh.updateMatrix();

        Vector3 offset = Vector3Pool.get(), position = Vector3Pool.get(), direction = Vector3Pool.get();
        Quaternion rotation = QuaternionPool.get();
        weaponMesh.getWorldPosition(position);
        weaponMesh.getWorldQuaternion(rotation);
        weaponMesh.getWorldDirection(direction);

        Marker frontMarker = weapon.getMarkerByName("Front");
        frontMarker.getCenter(offset);
        // Muzzle point: the front-marker center, rotated into world orientation and added to the
        // weapon's world position.
        position.add(offset.applyQuaternion(rotation));

        particleSystem.triggerEmitter("shoot_spark");
        if (randomizeBullet) {
            // Moves the start point to a random spot on a disc of the marker's radius facing the
            // shot direction, so successive bullets do not leave from one point.
            ParticleUtils.randomVector3OnDisc(position, direction, frontMarker.getRadius(), 0.0f, position);
        }

        if (spreadShot) {
            for (byte i = 0; i < 8; i++) {
                // offset is no longer needed for the muzzle point, so it is reused as each
                // pellet's random direction inside a cone around the barrel direction.
                ParticleUtils.randomDirectionVector3OnCone(0.0f, 6.0f, 100.0f, direction, offset);
                spawnBullet(position, offset);
            }
        } else {
            spawnBullet(position, direction);
        }

        Vector3Pool.free(offset).free(position).free(direction);
        QuaternionPool.free(rotation);

        float volume = SoundUtils.calculateVolume(weaponMesh, weaponManagers.characterControl.activity.getActiveCamera(), 6000.0f);
        SoundHandler soundHandler = weaponManagers.characterControl.getSoundHandler();
        soundHandler.play(weapon.getShootSoundId(), volume);
        // reloading is set by spawnBullet when this shot emptied the magazine, so the reload sound
        // follows the last shot.
        if (reloading) {
            soundHandler.playDelayed("gun_reload", volume, 1.0f, 250);
        }

        // Only created when idle, so a shot during recoil does not restart it. Handgun example:
        // 1000 / 2 gives 500 ms.
        if (animation == null) {
            animation = new ValueAnimation<>();
            animation.setStartValue(0.0f);
            animation.setEndValue(1.0f);
            animation.setDuration(1000f / bulletsPerSecond);
            animation.setEasing(Easing.expoEaseOut);
            animation.play();
        }

        // Restarts the fire-rate timer; for a gun firing 2 per second the next shot waits until
        // elapsedTime reaches 0.5.
        elapsedTime = 0.0f;
        requestShoot = false;
    }

    @Override
    public void onImpact(Bullet bullet, Body impactBody) {
        // The bullet leaves the active list and returns to the shared pool whether or not it hit a
        // body.
        activeBullets.remove(bullet);
        weaponManagers.bulletPool.free(bullet);
        if (impactBody != null) {
            // Counts as a character hit only when the body's tag is a PieceView whose piece is a
            // CharacterPiece; such hits deal weapon.damage and get no spark or impulse.
            boolean isCharacterHit = impactBody.getTag() instanceof PieceView && ((PieceView) impactBody.getTag()).piece instanceof CharacterPiece;
            if (isCharacterHit) {
                weaponManagers.characterControl.onTakeDamage((PieceView) impactBody.getTag(), pieceView, weapon.damage);
            } else {
                weaponManagers.characterControl.particleSystems.triggerImpactSparkEmitter(bullet.sprite.position, 0.5f);
                if (impactBody.getType() == Body.Type.DYNAMIC) {
                    Vector3 impulse = Vector3Pool.get(), relativePosition = Vector3Pool.get();
                    // The impulse has a fixed magnitude of 10000 along the bullet's travel
                    // direction and is applied at the hit point relative to the body's position,
                    // so it can also add spin.
                    impulse.copy(bullet.velocity).setLength(10000.0f);
                    relativePosition.copy(bullet.sprite.position).sub(impactBody.position);
                    impactBody.applyImpulse(impulse, relativePosition);
                    Vector3Pool.free(impulse).free(relativePosition);
                }
            }
        }
    }

    private boolean isCanShoot() {
        boolean isCanShoot = cameraMode == TargetCamera.CameraMode.FIRST_PERSON;
        if (!isCanShoot) {
            // In third person the arm must be raised before a shot can be fired.
            float armRAngleX = Mathf.toDegrees(armR.quaternion.getEulerAngleAt(0));
            // The arm must be within 1 degree of -90 on its X Euler angle.
            if (Mathf.isAlmostEquals(armRAngleX, -90.0f, 1.0f)) {
                isCanShoot = true;
            }
        }
        // Handgun example: with 3 rounds, the trigger held and elapsedTime at 0.4, the check fails
        // until elapsedTime reaches 0.5.
        return !reloading && ammo > 0 && (shooting || requestShoot) && elapsedTime >= 1.0f / bulletsPerSecond && isCanShoot;
    }

    @Override
    public void update(float deltaTime) {
        if (!initialized) {
            return;
        }

        if (weaponMesh.isVisible()) {
            if (cameraMode == TargetCamera.CameraMode.FIRST_PERSON) {
                // Apply head rotation
                TargetCamera targetCamera = weaponManagers.characterControl.characterCamera;
                float cameraEulerAngleX = targetCamera.quaternion.getEulerAngleAt(0);
                // Eases toward the camera pitch at a rate of 10 per second, so the arm trails the
                // view slightly instead of snapping to it.
                targetAngle = Mathf.lerp(targetAngle, cameraEulerAngleX, 10.0f * deltaTime);
                // Offsets the upper arm by -π/2 minus the smoothed pitch and the forearm by 45
                // degrees, so the weapon follows the view pitch.
                upperArmR.quaternion.rotateX(upperArmR.quaternion.getEulerAngleAt(0) + -1.5707964f - targetAngle);
                armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) + Mathf.toRadians(45.0f));
            } else if (cameraMode == TargetCamera.CameraMode.THIRD_PERSON) {
                // Aiming animation.
                if (requestShoot || shooting || aimTime > 0.0f) {
                    // Any trigger activity restarts the 2-second aim window; after release the
                    // block keeps running because aimTime stays positive, which lets the arm ease
                    // back to 0 once the window closes.
                    if (requestShoot || shooting) {
                        aimTime = 0.0f;
                    }

                    // Resets the angle to normal if 2.0 seconds have passed without firing.
                    float targetDegrees = aimTime < 2.0f ? 45.0f : 0.0f;
                    targetAngle = Mathf.lerp(targetAngle, Mathf.toRadians(targetDegrees), 10.0f * deltaTime);

                    armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - targetAngle);
                    aimTime += deltaTime;
                }
            }

            // Shoot animation.
            if (animation != null) {
                animation.update(deltaTime);

                float value = animation.getCurrentValue();
                // Folds the rising 0..1 curve into a rise and fall that peaks at 0.5, so 0.8
                // becomes 0.2 and the arm kicks up and then settles back.
                if (value >= 0.5f) {
                    value = 1.0f - value;
                }

                float rotationAngle = Mathf.toRadians(recoilAngle * value);
                armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - rotationAngle);
                if (!animation.isPlaying()) {
                    // Dropping the finished animation lets the next shot create a fresh one.
                    animation = null;
                }
            }

            // Update elapsed shoot time.
            if (reloading) {
                updateAmmoView();
                elapsedTime += deltaTime;
                // On completion the magazine refills to capacity, and elapsedTime jumps to 1.0 so
                // the first shot after a reload is not held back by the rate check.
                if (elapsedTime >= reloadTime) {
                    setTotalAmmo(totalAmmo);
                    elapsedTime = 1.0f;
                    reloading = false;
                }
            } else if (isCanShoot()) {
                // On a firing frame elapsedTime is not advanced, because shoot resets it to 0.
                shoot();
            } else {
                elapsedTime += deltaTime;
            }
        }

        // Update active bullets.
        if (!activeBullets.isEmpty()) {
            // Bit 27 of the shooter's own body layers is set only while the bullet ray tests run
            // and is cleared right after them.
            pieceView.body.layers.set(27);
            PhysicsManager physicsManager = weaponManagers.characterControl.getPhysicsManager();
            // Walks backward so removals from activeBullets, such as the one onImpact makes, do
            // not skip bullets still to be visited.
            for (int i = activeBullets.size() - 1; i >= 0; i--) {
                Bullet bullet = activeBullets.get(i);
                bullet.update(deltaTime);
                bullet.performRayTest(physicsManager.world, weaponManagers.characterControl.raycastHit);
            }
            pieceView.body.layers.unset(27);
        }

        // The sparks keep updating even while the weapon mesh is hidden, as do the bullets above.
        particleSystem.update(deltaTime);
    }

    private void spawnBullet(Vector3 position, Vector3 direction) {
        // Runs once per bullet, so a spread shot refreshes the ammo bar eight times.
        updateAmmoView();
        Scene scene = weaponManagers.characterControl.activity.getScene();
        Bullet bullet = weaponManagers.bulletPool.get();
        // Pooled bullets keep their sprite between uses, so a sprite is built only the first time
        // a given bullet object is handed out.
        if (!bullet.created) {
            bullet.sprite = createBulletSprite();
            bullet.created = true;
        }
        bullet.maxTravelDistance = maxBulletTravelDistance;
        bullet.activate(bulletSpeed, position, direction, this);
        scene.addChild(bullet.sprite);
        activeBullets.add(bullet);
        // The last round switches to reloading with the timer at 0; in a spread shot, the
        // remaining pellets of that same shot still spawn.
        if (ammo <= 0) {
            elapsedTime = 0.0f;
            requestShoot = false;
            reloading = true;
        }
    }

    private void updateAmmoView() {
        AmmoView ammoView = weaponManagers.characterControl.getViewHolder().ammoView;
        if (reloading) {
            // Shows progress from 0 to 1: the fraction of the reload elapsed, or remaining rounds
            // over capacity, so 7 of 10 shows 0.7.
            ammoView.setCurrentValue(elapsedTime / reloadTime);
        } else {
            ammoView.setCurrentValue((float) ammo / (float) totalAmmo);
        }
    }

    protected Sprite createBulletSprite() {
        // One material is built on first use and shared by every bullet sprite this manager
        // creates; onDestroy releases it.
        if (material == null) {
            Texture map = new Texture(weaponManagers.characterControl.activity, R.drawable.bullet_sprite_2);
            map.setFilter(Filter.NEAREST);
            material = new SpriteMaterial(map);
            material.setDepthWrite(false);
            material.setTexture(map);
        }

        Sprite sprite = new Sprite();
        sprite.setWidth(32.0f);
        sprite.setHeight(8.0f);
        // The 32x8 sprite gets a fixed +Z direction; it starts hidden and is added to the scene by
        // spawnBullet.
        sprite.setDirection(new Vector3(0.0f, 0.0f, 1.0f));
        sprite.setRenderOrder(1);
        sprite.setVisible(false);
        sprite.setMaterial(material);
        return sprite;
    }

    protected void setTotalAmmo(int totalAmmo) {
        // Setting capacity and current count together is how a finished reload refills the
        // magazine; both are stored as bytes, so the value must stay within 0..127.
        this.totalAmmo = ammo = (byte) totalAmmo;
    }

    @Override
    public void onDestroy() {
        // Active bullets are deactivated and removed from the list; the loop runs backward because
        // each removal shortens the list.
        for (int i = activeBullets.size() - 1; i >= 0; i--) {
            Bullet bullet = activeBullets.remove(i);
            bullet.deactivate();
        }
        if (material != null) {
            material.onDestroy();
        }
        if (particleSystem != null) {
            particleSystem.onDestroy();
        }
    }

    @Override
    public void setCameraMode(TargetCamera.CameraMode cameraMode) {
        // Compared before super overwrites cameraMode.
        boolean isModeChanged = this.cameraMode != cameraMode;
        super.setCameraMode(cameraMode);

        // Reset some settings based on the updated camera mode.
        if (isModeChanged) {
            // On a real mode change, the aim timer, arm angle and any pending shot are reset so
            // the new pose starts from neutral.
            aimTime = 0.0f;
            targetAngle = 0.0f;
            requestShoot = false;
        }
    }
}
