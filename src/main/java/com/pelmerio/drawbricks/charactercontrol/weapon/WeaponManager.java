/*
 * Base class for a character's weapon controllers. It holds the weapon description, its mesh, the
 * shared WeaponManagers, the owning PieceView and the right-arm bones that subclasses pose. init
 * only marks the manager initialized, which subclasses check before acting and set by calling
 * super.init last. update, onCollision and onDestroy do nothing here and are meant to be
 * overridden, and the camera mode starts as third person.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class WeaponManager implements EventListeners.OnDestroyListener {

    public final Equipment weapon;
    public final Object3D weaponMesh;

    protected final WeaponManagers weaponManagers;
    protected final PieceView pieceView;
    protected final Bone upperArmR;
    protected final Bone armR;

    protected boolean initialized = false;
    protected TargetCamera.CameraMode cameraMode = TargetCamera.CameraMode.THIRD_PERSON;

    public WeaponManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment weapon, Object3D weaponMesh) {
        this.weaponManagers = weaponManagers;
        this.weapon = weapon;
        this.weaponMesh = weaponMesh;
        this.pieceView = pieceView;
        // The owner's view mesh is cast to SkinnedMesh, so it must be one, and the arm bones are
        // looked up once by their names "UpperArmR" and "ArmR".
        SkinnedMesh skinnedMesh = (SkinnedMesh) pieceView.viewMesh;
        upperArmR = skinnedMesh.getBoneByName("UpperArmR");
        armR = skinnedMesh.getBoneByName("ArmR");
    }

    public void init() {
        initialized = true;
    }

    public void update(float deltaTime) {

    }

    public void setCameraMode(TargetCamera.CameraMode cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void onCollision(Body otherBody, ContactConstraint contactConstraint, boolean isCharacterHit) {

    }

    @Override
    public void onDestroy() {

    }
}
