/*
 * Wraps a character's piece view so camera and equipment code can ask it for sizes and offsets.
 * The constructor casts the view's mesh to a skinned mesh and its piece to a character piece,
 * looks up the "Head" bone, and rounds the head size up to whole units. The two camera offset
 * methods pick a value by camera mode. Third person uses the view's size, first person uses the
 * head bone's local position, and any other mode gets 0. Equipment visibility is switched by
 * walking the mesh's children and matching those tagged with an Equipment of the given section.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class ControllableCharacter {
    public final PieceView pieceView;
    public final PieceView minigamePiece;
    public final SkinnedMesh mesh;
    public final CharacterPiece piece;
    private final Bone head;
    private final short headDepth;
    private final short headHeight;
    /**
     * Scratch vector that both offset methods fill from head.getLocalPosition, so no vector is
     * allocated on each call.
     */
    private final Vector3 localPosition = new Vector3();
    
    public ControllableCharacter(PieceView pieceView) {
        this(pieceView, null);
    }
    
    public ControllableCharacter(PieceView pieceView, PieceView minigamePiece) {
        this.pieceView = pieceView;
        this.minigamePiece = minigamePiece;
        // Both casts throw ClassCastException unless the view holds a SkinnedMesh and a
        // CharacterPiece; the first-person offsets dereference the head bone, so the mesh must
        // have a bone named "Head".
        this.mesh = (SkinnedMesh) pieceView.viewMesh;
        this.head = mesh.getBoneByName("Head");
        this.piece = (CharacterPiece) pieceView.piece;
        Vector3 headSize = piece.getHeadSize();
        // Rounded up and narrowed to short, so a head depth of 7.2 is stored as 8.
        this.headDepth = (short) Mathf.ceil(headSize.z);
        this.headHeight = (short) Mathf.ceil(headSize.y);
    }
    
    public float getCameraVerticalOffset(TargetCamera.CameraMode cameraMode) {
        if (cameraMode == TargetCamera.CameraMode.THIRD_PERSON) {
            // Half the view height plus a fixed 20, so a height of 40 gives 40.
            return pieceView.height * 0.5F + 20.0F;
        }
        else if (cameraMode == TargetCamera.CameraMode.FIRST_PERSON) {
            head.getLocalPosition(localPosition);
            // Eye level is the head bone's local y plus half the rounded head height.
            return localPosition.y + headHeight * 0.5F;
        }
        return 0;
    }
    
    public float getCameraHorizontalOffset(TargetCamera.CameraMode cameraMode) {
        if (cameraMode == TargetCamera.CameraMode.THIRD_PERSON) {
            // Returned negated; a radius of 10 and a height of 40 give -(20 + 80) = -100.
            return -(pieceView.getRadius() * 2 + pieceView.height * 2);
        }
        else if (cameraMode == TargetCamera.CameraMode.FIRST_PERSON) {
            // A character with no skin uses 0.75 of the head depth and a skinned one uses 0.25, so
            // a depth of 8 adds 6 or 2 to the bone's z.
            float mul = (piece.getSkin() == null) ? 0.75f : 0.25f;
            head.getLocalPosition(localPosition);
            return localPosition.z + headDepth * mul;
        }
        return 0;
    }
    
    public void setEquipmentVisible(Equipment.Section section, boolean visible) {
        // Only direct children of the mesh whose tag is an Equipment are changed;
        // Equipment.createMesh is what sets that tag.
        for (Object3D child : this.mesh.getChildren()) {
            Object tag = child.getTag();
            if (tag instanceof Equipment) {
                Equipment equipment = (Equipment) tag;
                if (equipment.section == section) child.setVisible(visible);
            }
        }
    }
}
