/*
 * Keeps the weapon handlers built from a character's equipped pieces, drives them every frame and
 * routes physics contacts to the handler whose weapon shape was touched. loadWeapons scans a
 * piece's mesh children for Equipment tags and adds a handler chosen by gun type or melee
 * category, and removeWeapons destroys and drops the handlers of one piece. Each handler is
 * created with this object, which also holds one bullet pool and the CharacterControl. init
 * reaches only handlers already loaded when it is called.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class WeaponManagers implements EventListeners.OnDestroyListener {
    /**
     * One bullet pool shared by every weapon handler in this set.
     */
    protected final Pool<Bullet> bulletPool = new Pool<>(Bullet.class);

    /**
     * Handlers in load order; one piece can contribute several, one per tagged child mesh.
     */
    private final ArrayList<WeaponManager> data = new ArrayList<>(0);
    protected final CharacterControl characterControl;

    public WeaponManagers(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    public void init() {
        if (data.isEmpty()) return;
        for (WeaponManager weaponManager : data) weaponManager.init();
    }

    public void update(float delta) {
        if (data.isEmpty()) return;
        // Walking from the end keeps the indexes of unvisited entries valid if an entry is removed
        // during the pass.
        for (int i = data.size() - 1; i >= 0; i--) data.get(i).update(delta);
    }

    public void loadWeapons(PieceView pieceView) {
        for (int i = 0; i < pieceView.viewMesh.getChildCount(); i++) {
            Object3D object3D = pieceView.viewMesh.getChildAt(i);
            Object tag = object3D.getTag();
            // Children with no tag, or with a tag that is not Equipment, add nothing.
            if (tag instanceof Equipment) {
                Equipment equipment = (Equipment) tag;
                // Gun type is tested before category, so a handgun or shotgun never becomes a
                // melee handler; equipment matching no branch is skipped.
                if (equipment.gunType == Equipment.GunType.HANDGUN)
                    data.add(new HandgunManager(this, pieceView, equipment, object3D));
                else if (equipment.gunType == Equipment.GunType.SHOTGUN)
                    data.add(new ShotgunManager(this, pieceView, equipment, object3D));
                else if (equipment.category == Equipment.Category.MELEE_WEAPON)
                    data.add(new MeleeWeaponManager(this, pieceView, equipment, object3D));
            }
        }
    }

    public void removeWeapons(PieceView pieceView) {
        // Backwards so that remove(i) does not shift an unvisited entry into slot i; each handler
        // is destroyed before it leaves the list.
        for (int i = data.size() - 1; i >= 0; i--) {
            WeaponManager weaponManager = data.get(i);
            if (weaponManager.pieceView == pieceView) {
                weaponManager.onDestroy();
                data.remove(i);
            }
        }
    }

    /**
     * Returns the first handler for the piece by identity, or null when none matches.
     */
    public WeaponManager getWeaponManager(PieceView pieceView) {
        for (WeaponManager weaponManager : data)
            if (weaponManager.pieceView == pieceView) return weaponManager;
        return null;
    }

    @Override
    public void onDestroy() {
        // Destroys handlers but leaves them in the list.
        for (WeaponManager weaponManager : data) weaponManager.onDestroy();
    }

    public void onCollision(ContactDetails contactDetails) {
        if (data.isEmpty()) return;
        // A body counts as a character when its tag is a PieceView whose piece is a
        // CharacterPiece.
        boolean bodyAIsCharacter = contactDetails.bodyA.getTag() instanceof PieceView &&
                ((PieceView) contactDetails.bodyA.getTag()).piece instanceof CharacterPiece;
        boolean bodyBIsCharacter = contactDetails.bodyB.getTag() instanceof PieceView &&
                ((PieceView) contactDetails.bodyB.getTag()).piece instanceof CharacterPiece;
        if (bodyAIsCharacter) {
            // The shape tag is expected to be an Object[] with the weapon mesh at index 0; a tag
            // of another type throws ClassCastException.
            Object[] tag = (Object[]) contactDetails.shapeA.getTag();
            if (tag != null) {
                for (int i = data.size() - 1; i >= 0; i--) {
                    WeaponManager weaponManager = data.get(i);
                    // Matched by identity; the handler gets the other body, the first contact
                    // constraint and whether that other body is a character.
                    if (weaponManager.weaponMesh == tag[0])
                        weaponManager.onCollision(contactDetails.bodyB, contactDetails.contactConstraints.get(0), bodyBIsCharacter);
                }
            }
        }
        // Checked separately from the A side, so when two characters' weapons touch, both handlers
        // are notified.
        if (bodyBIsCharacter) {
            Object[] tag = (Object[]) contactDetails.shapeB.getTag();
            if (tag != null) {
                for (int i = data.size() - 1; i >= 0; i--) {
                    WeaponManager weaponManager = data.get(i);
                    if (weaponManager.weaponMesh == tag[0])
                        weaponManager.onCollision(contactDetails.bodyA, contactDetails.contactConstraints.get(0), bodyAIsCharacter);
                }
            }
        }
    }
}
