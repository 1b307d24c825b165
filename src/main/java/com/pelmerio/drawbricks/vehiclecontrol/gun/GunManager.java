/*
 * Drives one weapon category for a vehicle: every gun piece registered here fires together as a
 * volley, and all of them share the firing, reloading and bullet bookkeeping. Each frame update()
 * either advances a reload or calls shoot(), which walks gunPieces, offsets each muzzle point by
 * the piece's "Front" marker and hands it to spawnBullet(). spawnBullet() takes a Bullet from the
 * pool, lets a subclass build its visuals once through onCreateBullet(), and adds it to the scene
 * and the physics world. update() then moves and ray-tests every active bullet, and onImpact()
 * returns bullets to the pool. Subclasses set rate, speed and magazine in their constructors and
 * add hit effects through the protected helpers.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;
import com.pelmerio.drawbricks.widget.AmmoView;

import java.util.ArrayList;

public class GunManager implements EventListeners.OnDestroyListener, Bullet.OnImpactListener {
    protected final VehicleControlList vehicleControlList;
    protected final VehicleGunPiece piece;

    /**
     * All pieces of this manager's category; a volley fires from each of them but uses only one
     * round of ammo.
     */
    protected final ArrayList<PieceView> gunPieces = new ArrayList<>();
    protected final ArrayList<Bullet> activeBullets = new ArrayList<>();
    /**
     * Serves as two timers: time since the last volley while firing, and reload progress while
     * reloading; each switch between the two resets it to 0.
     */
    protected float elapsedTime = 0;
    protected boolean shooting = false;
    protected boolean reloading = false;
    protected SpriteMaterial material;
    protected Pool<Bullet> bulletPool = new Pool<>(Bullet.class);
    protected final RaycastHit<Body> raycastHit = new RaycastHit<>();
    protected float reloadTime = 0;

    protected short bulletSpeed = 0;
    protected byte bulletsPerSecond = 4;
    protected short maxBulletTravelDistance = 20000;
    protected boolean randomizeBullet = false;
    protected boolean selected = false;

    protected byte ammo = 0;
    private byte totalAmmo = 0;
    /**
     * Latches a press made outside a reload, so one volley still fires even if shooting is
     * released before the next update; cleared once a volley fires or a reload starts.
     */
    private boolean requestShoot = false;
    protected Bitmap bitmap;

    public GunManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        this.vehicleControlList = vehicleControlList;
        this.piece = piece;
    }

    public void init() {

    }

    public void addGunPiece(PieceView pieceView) {
        gunPieces.add(pieceView);
    }

    public void removeGunPiece(PieceView pieceView) {
        gunPieces.remove(pieceView);
    }

    /**
     * Only a press outside a reload latches requestShoot; a press during a reload just holds
     * shooting, which resumes fire once the reload ends.
     */
    public void setShooting(boolean shooting) {
        this.shooting = shooting;
        if (shooting && !reloading) {
            requestShoot = true;
        }
    }

    @Override
    public void onDestroy() {
        // Walks backwards so removing at index i never shifts the entries still to visit.
        for (int i = activeBullets.size() - 1; i >= 0; i--) {
            Bullet bullet = activeBullets.remove(i);
            bullet.deactivate();
        }
        if (material != null) {
            material.onDestroy();
        }
        if (bulletPool != null) {
            bulletPool.clear();
        }
        activeBullets.clear();
        gunPieces.clear();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body body) {
        if (bullet != null) {
            activeBullets.remove(bullet);
            if (bulletPool != null) {
                bulletPool.free(bullet);
            }
        }
    }

    protected boolean isCanShoot() {
        // Firing needs at least one gun piece, no reload in progress, a round left, and either a
        // held trigger or a latched tap.
        return !gunPieces.isEmpty() && !reloading && ammo > 0 && (shooting || requestShoot);
    }

    private void shoot() {
        final float maxSoundDistance = 6000.0f;
        // With the default 4 bullets per second this is 0.25 s between volleys.
        final float shootInterval = 1.0f / bulletsPerSecond;
        float minDistanceToCamera = Float.MAX_VALUE;
        // After a reset the first volley fires at once because elapsedTime is 0; update() adds
        // each frame's time after shoot() runs, so with 0.1 s frames volleys land on frames 1 and
        // 4 (0, then 0.1, 0.2, 0.3 ≥ 0.25).
        if (elapsedTime == 0.0f || elapsedTime >= shootInterval) {
            // Consume one round.
            ammo--;

            // Prepare reusable objects.
            Vector3 markerCenter = Vector3Pool.get();
            Vector3 worldPosition = Vector3Pool.get();
            Vector3 worldDirection = Vector3Pool.get();
            Quaternion worldQuaternion = QuaternionPool.get();

            // A reload may start inside spawnBullet() once ammo reaches 0, but the loop goes on,
            // so the remaining pieces still fire in this volley.
            for (PieceView pieceView : gunPieces) {
                // Gun world position, used as the bullet spawn point.
                pieceView.viewMesh.getWorldPosition(worldPosition);
                // Calculate world quaternion so we can apply marker's rotation.
                pieceView.viewMesh.getWorldQuaternion(worldQuaternion);
                // Calculate world direction so we can shoot in weapon's forward direction.
                pieceView.viewMesh.getWorldDirection(worldDirection);
                // Offset the spawn point to the gun's front marker.
                Marker frontMarker = pieceView.piece.getMarkerByName("Front");
                if (frontMarker != null) {
                    frontMarker.getCenter(markerCenter).applyQuaternion(worldQuaternion);
                    worldPosition.add(markerCenter);
                }
                // Randomize bullet position.
                if (randomizeBullet && frontMarker != null) {
                    // Randomize the spawn point on a disc around the shooting direction, sized by the marker radius.
                    ParticleUtils.randomVector3OnDisc(worldPosition, worldDirection, frontMarker.getRadius(), 0, worldPosition);
                }
                // Spawn bullet.
                spawnBullet(pieceView, worldPosition, worldDirection, worldQuaternion);

                // Determine the closest point between the gun and the camera.
                float distanceToCamera = worldPosition.distanceToSq(vehicleControlList.manager.characterControl.cameraWorldPosition);
                // Distances are squared (distanceToSq); the smallest is kept and passed to the
                // volume calculation as it is.
                if (distanceToCamera < minDistanceToCamera) {
                    minDistanceToCamera = distanceToCamera;
                }

                // Stop if one of the gun pieces was removed while shooting.
                if (!gunPieces.contains(pieceView)) {
                    break;
                }
            }
            Vector3Pool.free(markerCenter).free(worldPosition).free(worldDirection);
            QuaternionPool.free(worldQuaternion);
            elapsedTime = 0;
            requestShoot = false;
        }
        // minDistanceToCamera stays at Float.MAX_VALUE unless a volley fired from at least one
        // piece in this call, so the shoot sound plays only on frames that actually fired.
        if (minDistanceToCamera < Float.MAX_VALUE) {
            final float volume = SoundUtils.calculateVolume(minDistanceToCamera, maxSoundDistance);
            vehicleControlList.manager.soundHandler.play(piece.getShootSoundId(), volume);
        }
    }

    protected synchronized void update(float et) {
        // During a reload the ammo bar shows progress; once reloadTime has passed, the magazine is
        // refilled from totalAmmo and firing is possible again.
        if (reloading) {
            if (vehicleControlList.isInUse()) {
                updateAmmoView();
            }
            elapsedTime += et;
            // For example, with reloadTime 1.4 and 0.5 s frames the reload ends on the third frame
            // (0.5, 1.0, 1.5).
            if (elapsedTime >= reloadTime) {
                setTotalAmmo(totalAmmo);
                reloading = false;
                elapsedTime = 0;
            }
        } else if (isCanShoot()) {
            shoot();
            // Added after shoot(), so the frame that fires starts the next interval at 0 plus this
            // frame's time.
            elapsedTime += et;
        }
        // Minigun fire end sound.
        if (!isCanShoot()) {
            // The minigun sound is registered as a loop by GunManagers.add(), so it is stopped
            // whenever this gun cannot fire; other categories' sounds are left to finish.
            if (piece.getCategory() == VehicleGunPiece.Category.MINIGUN) {
                vehicleControlList.manager.soundHandler.stop(piece.getShootSoundId());
            }
        }
        if (!activeBullets.isEmpty()) {
            // Temporarily put the vehicle bodies on layer 27 while the bullets perform their ray tests.
            VehicleControl[] vehicleControls = vehicleControlList.getVehicleControls();
            for (VehicleControl vehicleControl : vehicleControls) {
                vehicleControl.getVehicleBody().layers.set(27);
            }
            // Update active shot bullets and perform hit tests.
            for (int i = activeBullets.size() - 1; i >= 0; i--) {
                // Iterated from the end so that a bullet removed from activeBullets by onImpact()
                // during its own update or ray test does not shift the bullets still to visit.
                Bullet bullet = activeBullets.get(i);
                bullet.update(et);
                bullet.performRayTest(vehicleControlList.manager.physicsManager.world, raycastHit);
            }
            // Restore the vehicle body layers.
            for (VehicleControl vehicleControl : vehicleControls) {
                vehicleControl.getVehicleBody().layers.unset(27);
            }
        }
    }

    /**
     * Called once per Bullet instance, on its first spawn; subclasses set bullet.object here,
     * since spawnBullet() adds that object to the scene and this base version does nothing.
     */
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 worldPosition, Quaternion worldQuaternion) {

    }

    protected void spawnBullet(PieceView pieceView, Vector3 worldPosition, Vector3 worldDirection, Quaternion worldQuaternion) {
        updateAmmoView();
        Scene scene = vehicleControlList.manager.activity.getScene();
        // Pooled bullets keep the object built for them, so the created flag skips
        // onCreateBullet() on reuse.
        Bullet bullet = bulletPool == null ? new Bullet() : bulletPool.get();
        if (!bullet.created) {
            onCreateBullet(bullet, pieceView, worldPosition, worldQuaternion);
            bullet.created = true;
        }
        bullet.maxTravelDistance = maxBulletTravelDistance;
        bullet.activate(bulletSpeed, worldPosition, worldDirection, this);
        scene.addChild(bullet.object);
        // A bullet with a physics body is tagged with itself and registered as a world event
        // listener, so collisions can be traced back to the Bullet.
        if (bullet.body != null) {
            bullet.body.setTag(bullet);
            vehicleControlList.manager.physicsManager.world.addBody(bullet.body);
            vehicleControlList.manager.physicsManager.world.addEventListener(bullet);
        }
        activeBullets.add(bullet);
        // A magazine that has just run dry starts a reload; with reloadTime 0 no reload ever
        // starts and the gun stays at ammo 0.
        if (ammo <= 0 && reloadTime > 0) {
            elapsedTime = 0;
            requestShoot = false;
            reloading = true;
        }
    }

    protected void destroyPiecesWithinExplosionRadius(Bullet bullet, int radius) {
        // Uses an axis-aligned box of half-size radius around the impact point, so bodies in its
        // corners, beyond a sphere of that radius, are caught too.
        Box3 entityBoundingBox = new Box3();
        entityBoundingBox.setFromPoints(bullet.object.position);
        entityBoundingBox.expand(radius);
        ArrayList<Body> entities = new ArrayList<>();
        vehicleControlList.manager.physicsManager.world.broadphase.query(entityBoundingBox, entities);
        for (Body entity : entities) {
            if (entity.getTag() instanceof PieceView) {
                PieceView pieceView = (PieceView) entity.getTag();
                // Only destroy pieces that are not too large for the explosion.
                if (pieceView.getRadius() <= radius * 4) {
                    vehicleControlList.manager.physicsManager.destroyPiece(pieceView, 0);
                    if (entity.getType() == Body.Type.DYNAMIC) {
                        Vector3 force = Vector3Pool.get();
                        // Pushes the piece outward from the impact point with a fixed impulse of
                        // 90000, whatever its distance.
                        force.subVectors(pieceView.colliderMesh.position, bullet.object.position).setLength(90000.0f);
                        entity.applyImpulse(force);
                        Vector3Pool.free(force);
                    }
                }
            }
        }
    }

    protected void applyHitImpulse(Bullet bullet, Body hitEntity, float bulletForce) {
        // Only dynamic bodies react; the impulse has the given magnitude along the bullet's
        // direction of travel.
        if (hitEntity.getType() == Body.Type.DYNAMIC) {
            Vector3 force = Vector3Pool.get();
            Vector3 point = Vector3Pool.get();
            force.copy(bullet.velocity).setLength(bulletForce);
            // The contact point is taken relative to the body's centre, so an off-centre hit also
            // spins the body.
            point.copy(bullet.object.position).sub(hitEntity.position);
            hitEntity.applyImpulse(force, point);
            Vector3Pool.free(force).free(point);
        }
    }

    protected void updateAmmoView() {
        // Only the selected gun drives the shared ammo bar.
        if (!selected) return;
        AmmoView ammoView = vehicleControlList.manager.getViewHolder().ammoView;
        if (reloading) {
            ammoView.setCurrentValue(elapsedTime / reloadTime);
        } else {
            // Shows the fill ratio, so 15 of 30 rounds gives 0.5; during a reload it shows
            // elapsedTime / reloadTime instead, so 0.7 of 1.4 s also gives 0.5.
            ammoView.setCurrentValue((float) ammo / (float) totalAmmo);
        }
    }

    protected void updatePieceImage() {
        ViewHolder viewHolder = vehicleControlList.manager.getViewHolder();
        ImageView imageView = viewHolder.gunButton.findViewById(R.drawable.anythink_splash_notice);
        // The tinted image is built once on first use and reused on every later selection.
        if (bitmap == null) {
            bitmap = ImageUtils.tint(piece.getImage(), 0xFFB0B0B0, false);
        }
        imageView.setImageBitmap(bitmap);
    }

    protected void setTotalAmmo(int value) {
        // The value must fit a byte (at most 127), since the cast keeps only its low 8 bits; the
        // magazine is filled to the new total at once.
        totalAmmo = (byte) value;
        ammo = totalAmmo;
    }
}
