/*
 * Builds one pinball flipper from the geometry faces of a group: a pivot object at the group's
 * center holds the mesh, and a kinematic physics body moves it. pullUp and pullDown only record
 * requests from input. update, which runs under the same lock, turns each request into an angular
 * velocity and snaps the body to its rest or raised orientation once the angle leaves the allowed
 * range. A release counts only from the pointer that last pressed.
 */
package com.pelmerio.drawbricks.minigame.pinballmachine;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PinballMachinePiece;

public class Flipper {
    public final Object3D object;
    public final Body body;

    private final float minAngle;
    private final float maxAngle;
    public final boolean isRight;
    private final float maxAngleInDegrees = 70;
    private final Quaternion minQuaternion = new Quaternion();
    private final Quaternion maxQuaternion = new Quaternion();
    private final Quaternion localQuaternion = new Quaternion();
    private final int speed = 10;

    private final PieceView view;
    private int pointerID = -1;
    private boolean requestPullUp = false;
    private boolean requestPullDown = false;
    private boolean pullingUp = false;
    private boolean pullingDown = false;

    public Flipper(PieceView view, int group, Geometry geometry, boolean isRight) {
        this.view = view;

        Box3 box = new Box3();
        Vector3 vector = new Vector3();
        // Entry i of the group buffer is matched with vertex i, and only vertices of this group
        // widen the box whose center becomes the pivot.
        for (int i = 0; i < geometry.groups.count(); ++i) {
            int faceGroup = (int) geometry.groups.get(i);
            if (faceGroup != group) continue;
            box.expand(vector.fromArrayBuffer(geometry.vertices, i));
        }

        this.object = new Object3D();
        box.getCenter(object.position);
        // The pivot is moved from the piece's local space into world space.
        object.position.transform(view.viewMesh.position, view.viewMesh.quaternion);
        object.quaternion.rotateX(PinballMachinePiece.ANGLE).premultiply(view.viewMesh.quaternion);

        Mesh bodyMesh = new Mesh(geometry, view.viewMesh.getMaterial());
        // The mesh is offset from the geometry's center and then stored in pivot-local space, so
        // rotating the pivot swings the mesh around the group's center.
        geometry.center(bodyMesh.position);
        bodyMesh.position.transform(view.viewMesh.position, view.viewMesh.quaternion);
        bodyMesh.quaternion.rotateX(-PinballMachinePiece.ANGLE);
        Transform.worldPointToLocal(object.position, object.quaternion, bodyMesh.position);
        object.addChild(bodyMesh);

        this.body = new Body();
        // A kinematic body moves only by the velocity set in update. It is not pushed by the ball,
        // and it sits on collision layer 1 alone.
        body.setType(Body.Type.KINEMATIC);
        body.layers.clear();
        body.layers.set(1);
        body.setMass(20);
        body.setVisualObject(object);
        body.addShape(new TrimeshShape(geometry), bodyMesh.position, bodyMesh.quaternion);

        this.isRight = isRight;

        // The right flipper turns the opposite way about the up axis, so both flippers swing 70
        // degrees toward the center.
        localQuaternion.setFromAxisAngle(Vector3.up, (isRight ? -1 : 1) * Mathf.toRadians(maxAngleInDegrees));

        // The rest orientation is the body's orientation at construction, and the raised
        // orientation adds the 70 degree turn. Both are then stored relative to the piece, so they
        // stay valid if the piece moves.
        minQuaternion.copy(body.quaternion);
        maxQuaternion.copy(body.quaternion).multiply(localQuaternion);

        Transform.worldQuaternionToLocal(view.viewMesh.quaternion, minQuaternion);
        Transform.worldQuaternionToLocal(view.viewMesh.quaternion, maxQuaternion);

        // The right flipper's raised angle is the smaller one, so the two are swapped to keep
        // minAngle at most maxAngle.
        minAngle = Mathf.deltaAngle(0, (isRight ? maxQuaternion : minQuaternion).getAngle(Vector3.up));
        maxAngle = Mathf.deltaAngle(0, (isRight ? minQuaternion : maxQuaternion).getAngle(Vector3.up));
    }

    public synchronized void update() {
        // A new request waits until the current swing has reached its end.
        if (!pullingUp && !pullingDown) {
            if (requestPullUp) {
                body.angularVelocity.set(0, isRight ? -speed : speed, 0).applyQuaternion(body.quaternion);
                pullingUp = true;
                requestPullUp = false;
            } else if (requestPullDown) {
                body.angularVelocity.set(0, isRight ? speed : -speed, 0).applyQuaternion(body.quaternion);
                pullingDown = true;
                requestPullDown = false;
            }
        }

        if (pullingUp || pullingDown) {
            // localQuaternion is reused here as scratch space, since the constructor no longer
            // needs it.
            Transform.worldQuaternionToLocal(view.viewMesh.quaternion, body.quaternion, localQuaternion);

            float angle = Mathf.deltaAngle(0, localQuaternion.getAngle(Vector3.up));
            boolean isInRange = angle >= minAngle && angle <= maxAngle;

            // Once the swing overshoots the range, the body is snapped to the exact end
            // orientation and stopped.
            if (pullingUp && !isInRange) {
                body.quaternion.copy(maxQuaternion).premultiply(view.viewMesh.quaternion);
                pullingUp = false;
                body.angularVelocity.setZero();
            } else if (pullingDown && !isInRange) {
                body.quaternion.copy(minQuaternion).premultiply(view.viewMesh.quaternion);
                pullingDown = false;
                body.angularVelocity.setZero();
            }
        }
    }

    /**
     * A press cancels a pending release, so a fast tap still raises the flipper first.
     */
    public synchronized void pullUp(int pointerID) {
        this.pointerID = pointerID;
        requestPullUp = true;
        requestPullDown = false;
    }

    public synchronized void pullDown(int pointerID) {
        // A release from another pointer is ignored, and clearing the id stops a second release
        // from counting.
        if (this.pointerID != pointerID) return;
        requestPullDown = true;
        this.pointerID = -1;
    }
}
