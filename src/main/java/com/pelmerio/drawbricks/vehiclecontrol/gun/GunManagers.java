/*
 * Groups a vehicle's gun pieces into one GunManager per weapon category, creating the manager and
 * registering its shoot sound when the first piece of that category arrives. It also tracks which
 * manager is selected, cycling through them with next() and updating the shared gun button, and
 * passes update(), init() and onDestroy() on to every manager.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

import java.util.ArrayList;

public class GunManagers implements EventListeners.OnDestroyListener {
    private final ArrayList<GunManager> data = new ArrayList<>(0);
    /**
     * -1 means nothing has been picked yet; getSelected() then falls back to the first manager.
     */
    private int selectedIndex = -1;
    private final VehicleControlList vehicleControlList;

    public GunManagers(VehicleControlList vehicleControlList) {
        this.vehicleControlList = vehicleControlList;
    }

    public boolean isEnabled() {
        return !data.isEmpty();
    }

    public void add(PieceView pieceView) {
        VehicleGunPiece gunPiece = (VehicleGunPiece) pieceView.piece;
        VehicleGunPiece.Category category = gunPiece.getCategory();
        // Reuses the existing manager for this category, so later pieces of the same kind just
        // join its volley.
        GunManager gunManager = get(category);
        if (gunManager == null) {
            switch (category) {
                case LIGHT_CANNON:
                    gunManager = new LightCannonManager(vehicleControlList, gunPiece);
                    break;
                case MINIGUN:
                    gunManager = new MinigunManager(vehicleControlList, gunPiece);
                    break;
                case ROCKET_POD:
                    gunManager = new RocketPodManager(vehicleControlList, gunPiece);
                    break;
                case MACHINE_GUN:
                    gunManager = new MachineGunManager(vehicleControlList, gunPiece);
                    break;
                case LASER_GUN:
                    gunManager = new LaserGunManager(vehicleControlList, gunPiece);
                    break;
                case MISSILE:
                    gunManager = new MissileManager(vehicleControlList, gunPiece);
                    break;
                case BOMB:
                    gunManager = new BombManager(vehicleControlList, gunPiece);
                    break;
            }
            String shootSoundId = gunPiece.getShootSoundId();
            if (shootSoundId != null) {
                // Only the minigun sound loops; GunManager.update() stops it whenever that gun
                // cannot fire.
                boolean isShootSoundLoop = category == VehicleGunPiece.Category.MINIGUN;
                vehicleControlList.manager.soundHandler.addSound(shootSoundId, "sounds/" + shootSoundId + ".ogg", isShootSoundLoop);
            }
            data.add(gunManager);
        }
        gunManager.addGunPiece(pieceView);
    }

    public void remove(PieceView pieceView) {
        VehicleGunPiece pieceData = (VehicleGunPiece) pieceView.piece;
        // Expects the piece to have been added before, since get() returns null for a category
        // that has no manager.
        GunManager gunManager = get(pieceData.getCategory());
        gunManager.removeGunPiece(pieceView);
    }

    public synchronized void rewind() {
        // Resetting to -1 lets next() land on index 0.
        selectedIndex = -1;
        next();
    }

    public synchronized void next() {
        ViewHolder viewHolder = vehicleControlList.manager.getViewHolder();
        // Wraps around, so with three managers index 2 goes back to 0; needs at least one manager
        // (see isEnabled()), because the modulo would otherwise divide by zero.
        selectedIndex = (selectedIndex + 1) % data.size();
        for (GunManager gunManager : data) {
            gunManager.selected = false;
            // Clearing shooting on every manager keeps a held trigger from carrying over to the
            // newly selected gun.
            gunManager.shooting = false;
        }
        GunManager selected = getSelected();
        selected.selected = true;
        selected.updateAmmoView();
        selected.updatePieceImage();
        ((TextView) viewHolder.gunButton.findViewById(R.id.TextView)).setText((selectedIndex + 1) + "/" + data.size());
    }

    public synchronized void update(float et) {
        for (GunManager gunManager : data) {
            gunManager.update(et);
        }
    }

    public GunManager getSelected() {
        return selectedIndex >= 0 ? data.get(selectedIndex) : data.get(0);
    }

    public void init() {
        for (GunManager gunManager : data) {
            gunManager.init();
        }
    }

    @Override
    public void onDestroy() {
        for (GunManager gunManager : data) {
            gunManager.onDestroy();
        }
        data.clear();
    }

    public GunManager get(VehicleGunPiece.Category category) {
        for (GunManager gunManager : data) {
            // Linear scan; there is at most one manager per category, since add() creates one only
            // when this returns null.
            if (gunManager.piece.getCategory() == category) {
                return gunManager;
            }
        }
        return null;
    }
}
