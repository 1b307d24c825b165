/*
 * Turns the vehicle's bomb pieces into droppable projectiles. Each attached bomb piece adds one
 * round of ammo. Firing removes the piece from the vehicle and rebuilds it as a free physics body
 * with the same mass, shapes, material and geometry. On impact, the shared explosion particle
 * emitters fire at the bomb's position, so init must run before any impact.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class BombManager extends GunManager {
    public BombManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);

        // Zero launch speed: the bomb moves only with the velocity it takes from the vehicle.
        bulletSpeed = 0;
        bulletsPerSecond = 5;
        bulletPool = null;
    }

    @Override
    public void addGunPiece(PieceView gunPiece) {
        super.addGunPiece(gunPiece);
        ammo++;
    }

    @Override
    public void init() {
        vehicleControlList.manager.characterControl.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView bomb, Vector3 startPosition, Quaternion startQuaternion) {
        if (ammo < 0) {
            return;
        }
        // The vehicle body is read through the collider mesh's parent tag before the bomb piece is
        // passed to destroyPiece.
        Body vehicleBody = ((VehicleControl) bomb.colliderMesh.getParent().getTag()).getVehicleBody();

        Geometry geometry = piece.getGeometry();

        vehicleControlList.destroyPiece(bomb, 0);

        bullet.object = new Mesh(geometry, bomb.viewMesh.getMaterial());
        bullet.object.position.copy(startPosition);
        bullet.object.quaternion.copy(startQuaternion);

        bullet.body = new Body();
        bullet.body.setMass(bomb.colliderShape.mass);
        for (Shape shape : bomb.colliderShape.shapes) {
            bullet.body.addShape(shape);
        }
        // Writes the vehicle's velocity at the release point into the bomb body. A bomb dropped
        // from a moving or turning vehicle starts with that motion.
        vehicleBody.getVelocityAtWorldPoint(startPosition, bullet.body.linearVelocity);
        bullet.body.setVisualObject(bullet.object);
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body collider) {
        super.onImpact(bullet, collider);

        // Runs after super.onImpact, which leads to Bullet.reportImpact calling deactivate only
        // after the listener returns, so bullet.body is still set here.
        vehicleControlList.manager.characterControl.particleSystems.triggerExplosionParticleEmitters(bullet.body.position);
    }
}
