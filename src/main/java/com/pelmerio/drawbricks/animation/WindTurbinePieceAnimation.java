/*
 * Spins each wind turbine piece's animation object about Z. It keeps the physics body in step by
 * rotating the collider children that belong to blade markers around the Pivot marker by the same
 * angle. onDestroy restores each animation object's transform and drops the pieces.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class WindTurbinePieceAnimation extends PieceListAnimation {
    private final ArrayList<PieceView> pieces = new ArrayList<>();
    private final Vector3 center = new Vector3();
    private final Object3D dummyObject = new Object3D();

    @Override
    public Boolean add(PieceView pieceView) {
        return this.pieces.add(pieceView);
    }

    @Override
    public void remove(PieceView pieceView) {
        this.pieces.remove(pieceView);
    }

    @Override
    public void update(float delta) {
        // The angle per frame is -1.5 times delta, so the rotation is negative about Z.
        delta *= -1.5f;
        for (PieceView pieceView : this.pieces) {
            Object3D animationObject = pieceView.getAnimationObject();
            animationObject.rotateZ(delta);
            pieceView.piece.getMarkerByName("Pivot").getCenter(this.center);
            // Body children are matched to ColliderShape markers by order, so the index advances
            // for every such marker, whether it is a blade or not.
            int bodyChildIndex = 0;
            for (Marker marker : pieceView.piece.getMarkers()) {
                if (!marker.name.equals("ColliderShape")) continue;
                if (marker.tag != null && marker.tag.equals("BLADE")) {
                    ShapeChild bodyChild = pieceView.body.children.get(bodyChildIndex);
                    // The dummy object carries the child's pose through rotateAround, and the
                    // result is then copied back into the child.
                    this.dummyObject.position.copy(bodyChild.position);
                    this.dummyObject.quaternion.copy(bodyChild.quaternion);
                    Transform.rotateAround(this.dummyObject, this.center, Vector3.forward, delta);
                    bodyChild.position.copy(this.dummyObject.position);
                    bodyChild.quaternion.copy(this.dummyObject.quaternion);
                }
                bodyChildIndex++;
            }
        }
    }

    @Override
    public void onDestroy() {
        for (PieceView pieceView : this.pieces) {
            pieceView.resetAnimationObjectTransform();
        }
        this.pieces.clear();
    }
}
