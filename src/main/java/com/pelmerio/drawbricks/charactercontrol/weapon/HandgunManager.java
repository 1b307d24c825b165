/*
 * Configures the gun as a handgun with a 10-round magazine, 2 shots per second, a 1-second reload
 * and bullet speed 10000, keeping the GunManager defaults for recoil, range and single jittered
 * bullets.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class HandgunManager extends GunManager {

    public HandgunManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment weapon, Object3D weaponMesh) {
        super(weaponManagers, pieceView, weapon, weaponMesh);
        reloadTime = 1.0f;
        bulletSpeed = 10000;
        bulletsPerSecond = 2;
        setTotalAmmo(10);
    }
}
