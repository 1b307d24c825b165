/*
 * Configures the laser gun with a 30-round magazine, a 1.4 s reload and 4 volleys per second at
 * speed 10000, each bolt spawning at a random point on a disc around the muzzle. Hits raise red
 * sparks and push the struck body, and every bolt is a thin hidden sprite sharing one material.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class LaserGunManager extends GunManager {

    public LaserGunManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        super(vehicleControlList, piece);
        reloadTime = 1.4f;
        bulletSpeed = 10000;
        bulletsPerSecond = 4;
        randomizeBullet = true;
        setTotalAmmo(30);
    }

    @Override
    public void init() {
        vehicleControlList.manager.characterControl.particleSystems.createImpactSparkEmitter();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body hitEntity) {
        // Effects run only when a body was hit; the bullet goes back to the pool either way
        // through super.
        if (hitEntity != null) {
            vehicleControlList.manager.characterControl.particleSystems.triggerImpactSparkEmitter(bullet.object.position, 1, 0xFF1744);
            applyHitImpulse(bullet, hitEntity, 20000.0f);
        }
        super.onImpact(bullet, hitEntity);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 worldPosition, Quaternion worldQuaternion) {
        // One material is created on first use and shared by all bolts; GunManager.onDestroy()
        // releases it.
        if (material == null) {
            Texture texture = new Texture(vehicleControlList.manager.activity, R.drawable.bullet_sprite_3);
            texture.setFilter(Filter.LINEAR);
            material = new SpriteMaterial(texture);
            material.setTransparent(true);
            material.setPremultipliedAlpha(true);
        }
        Sprite sprite = new Sprite();
        // Each bolt gets its own sprite, oriented along z and stretched to 114 by 16, and stays
        // hidden until the bullet shows it.
        sprite.setDirection(new Vector3(0, 0, 1));
        sprite.setWidth(114);
        sprite.setHeight(16);
        sprite.setRenderOrder(1);
        sprite.setVisible(false);
        sprite.setMaterial(material);
        bullet.object = sprite;
    }
}
