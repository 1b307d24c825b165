/*
 * Moves a sprite in a straight line at constant velocity and reports an impact through a listener.
 * A report fires when the sprite hits a physics body or travels its maximum distance. `update`
 * moves the sprite and accumulates time. `performRayTest` is given a world and casts a ray from
 * the last checked position to the current one at most every 0.1 seconds. Hits on character pieces
 * are only accepted if the segment also intersects the piece's view mesh. Each report deactivates
 * the bullet, and `sprite` must be set before `activate`.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class Bullet {
    public Sprite sprite;

    protected boolean created = false;
    protected short maxTravelDistance;
    protected final Vector3 velocity = new Vector3();

    private final Vector3 startPosition = new Vector3();
    private final Vector3 previousPosition = new Vector3();
    private boolean active = false;
    private float raycastTime;
    private OnImpactListener onImpactListener;

    public void activate(int speed, Vector3 position, Vector3 direction, OnImpactListener callback) {
        // The speed is in units per second along `direction`. For example, direction (0,0,1) at
        // speed 50 with a delta time of 0.02 moves the sprite 1 unit per update.
        this.velocity.copy(direction).multiply(speed);
        this.startPosition.copy(position);
        // The first ray segment starts at the spawn point.
        this.previousPosition.copy(position);
        this.onImpactListener = callback;

        this.sprite.position.copy(position);
        this.sprite.setVisible(true);
        this.raycastTime = 0;
        this.active = true;
    }

    public void update(float deltaTime) {
        if (!this.active) {
            return;
        }

        // Move.
        this.sprite.position.multiplyAdd(deltaTime, this.velocity);
        if (this.sprite.getDirection() != null) {
            this.sprite.getDirection().copy(this.velocity).normalize();
        }

        // Check travel distance.
        if (this.sprite.position.distanceTo(this.startPosition) >= this.maxTravelDistance) {
            // Maximum distance reached.
            this.reportImpact(null);
        } else {
            this.raycastTime += deltaTime;
        }
    }

    protected void performRayTest(World world, RaycastHit<Body> hit) {
        // Check collision at most every 0.1 seconds, casting the ray from the last checked position.
        if (this.raycastTime >= 0.1f) {
            // `hit` is filled by the world raycast over the whole segment travelled since the last
            // test.
            world.raycast(this.previousPosition, this.sprite.position, hit);

            if (hit.hasHit) {
                // A hit counts directly unless the body's tag is a `PieceView` whose piece is a
                // `CharacterPiece`.
                boolean canImpact = !(hit.object.getTag() instanceof PieceView &&
                        (((PieceView) hit.object.getTag()).piece instanceof CharacterPiece));

                if (canImpact) {
                    this.sprite.position.copy(hit.point);
                    this.reportImpact(hit.object);
                    return;
                } else {
                    PieceView pieceView = ((PieceView) hit.object.getTag());
                    Geometry objectGeometry = pieceView.viewMesh.getGeometry();
                    // The segment is re-tested against the character's mesh geometry at the body's
                    // position and rotation. If it misses the mesh, the bullet keeps flying.
                    Vector3 point = new Raycaster().set(this.previousPosition, this.sprite.position)
                            .intersectGeometry(objectGeometry, hit.object.position, hit.object.quaternion);
                    if (point != null) {
                        this.sprite.position.copy(point);
                        this.reportImpact(hit.object);
                        return;
                    }
                }
            }

            // This is reached only without an accepted impact, so the next segment starts where
            // this one ended.
            this.previousPosition.copy(this.sprite.position);
            this.raycastTime = 0;
        }
    }

    private void reportImpact(Body obstacle) {
        // The listener runs before deactivation, with the sprite already moved to the hit point,
        // or at its last position for a range timeout.
        this.onImpactListener.onImpact(this, obstacle);
        this.deactivate();
    }

    public void deactivate() {
        this.sprite.setVisible(false);
        // The sprite is hidden and detached, and `active` blocks further movement.
        this.sprite.remove();
        this.active = false;
    }

    public interface OnImpactListener {
        void onImpact(Bullet bullet, Body obstacle);
    }
}
