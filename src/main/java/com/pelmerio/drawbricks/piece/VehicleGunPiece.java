/*
 * Represents a vehicle weapon piece whose Category decides its shoot sound and whether it uses a
 * palette texture. Rocket pods get their own cloned geometry per piece, and onDestroy releases
 * that geometry on the GL thread. Other categories return the geometry from super unchanged.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class VehicleGunPiece extends VehiclePiece {
    public enum Category {
        LIGHT_CANNON,
        MINIGUN,
        ROCKET_POD,
        MACHINE_GUN,
        LASER_GUN,
        MISSILE,
        BOMB
    }

    private Category category;

    public VehicleGunPiece(PieceHelper helper) {
        super(helper);
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
        // The palette texture is on only for ROCKET_POD, and switching to another category turns
        // it off again.
        usePaletteTexture = category == Category.ROCKET_POD;
    }

    @Override
    public Geometry getGeometry() {
        Geometry geometry = super.getGeometry();
        // A per-piece copy, so destroying one rocket pod's geometry leaves the others intact.
        return category == Category.ROCKET_POD ? geometry.clone() : geometry;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        if (category == Category.ROCKET_POD) {
            GLView glView = helper.getGLView();
            // With no GL view there is nothing to queue.
            if (glView == null) return;
            // queueEvent runs the destroy on the GL thread, where the geometry's resources live.
            glView.queueEvent(pieceView.viewMesh.getGeometry()::onDestroy);
        }
    }

    public String getShootSoundId() {
        switch (category) {
            case LIGHT_CANNON:
                return "gun_shoot_1";
            case MACHINE_GUN:
                return "gun_shoot_2";
            case MINIGUN:
                return "gun_shoot_3";
            case LASER_GUN:
                return "gun_shoot_4";
            case ROCKET_POD:
            case MISSILE:
                // Rocket pods and missiles share the same launch sound.
                return "missile_launch";
            case BOMB:
                return "bomb_detach";
        }
        return null;
    }
}
