/*
 * Configures the gun as a shotgun: 5 shells, one shot per second, a 1.5-second reload and 20
 * degrees of recoil, so the kick peaks at 10. Each shot fires 8 pellets at speed 5000 within a
 * cone, with a range of 5000 and no disc jitter at the muzzle. Pellets also use their own square
 * sprite and texture.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;

public class ShotgunManager extends GunManager {

    public ShotgunManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment weapon, Object3D weaponMesh) {
        super(weaponManagers, pieceView, weapon, weaponMesh);

        reloadTime = 1.5f;
        bulletSpeed = 5000;
        bulletsPerSecond = 1;
        recoilAngle = 20;
        spreadShot = true;
        maxBulletTravelDistance = 5000;
        randomizeBullet = false;

        setTotalAmmo(5);
    }

    @Override
    protected Sprite createBulletSprite() {
        if (material == null) {
            Texture map = new Texture(weaponManagers.characterControl.activity, R.drawable.bullet_sprite_1);
            map.setFilter(Filter.NEAREST);
            material = new SpriteMaterial(map);
            material.setDepthWrite(false);
            material.setTexture(map);
        }

        Sprite sprite = new Sprite();
        sprite.setWidth(8.0f);
        sprite.setHeight(8.0f);
        sprite.setRenderOrder(1);
        sprite.setVisible(false);
        sprite.setMaterial(material);
        return sprite;
    }
}
