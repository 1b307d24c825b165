/*
 * Opens and closes door pieces by animating a quarter turn around each piece's "Door" marker.
 * start flips the piece's "opened" attribute and plays a ValueAnimation stored on the piece as
 * "animation". That animation's listener turns the animation object, the first child shape of the
 * physics body and any "decals" meshes to the same angle. update advances every playing animation
 * and drops finished ones from a shared list. onRestorePieceState puts pieces back in the closed
 * pose.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DoorInteraction extends Interaction {
    private final List<ValueAnimation> animations = Collections.synchronizedList(new ArrayList<ValueAnimation>());

    public DoorInteraction(InteractionManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        final PieceView pieceView = activePiece;
        final Object3D animationObject = pieceView.getAnimationObject();
        // One animation per piece is reused across toggles, so a new start replaces its listener
        // and restarts it instead of adding a second animation.
        final ValueAnimation valueAnimation = pieceView.hasAttribute("animation")
                ? pieceView.getAttribute("animation")
                : new ValueAnimation();
        pieceView.setAttribute("animation", valueAnimation);
        final boolean opened = pieceView.hasAttribute("opened") && (Boolean) pieceView.getAttribute("opened");
        final String filename = pieceView.piece.getFilename();
        final boolean isVehicleDoor = filename.startsWith("vehicle_door");
        final boolean isGarageDoor = filename.startsWith("garage_door");

        // The animation restarts from a full end value: a second click while a door is opening
        // finds "opened" already true and runs 1 to 0, so the door jumps to fully open before
        // closing.
        if (valueAnimation.isPlaying()) {
            valueAnimation.stop();
        }

        valueAnimation.setDuration(isGarageDoor ? 2000 : 500);
        valueAnimation.setEasing(Easing.quadEaseOut);
        valueAnimation.setStartValue(opened ? 1.0f : 0.0f);
        valueAnimation.setEndValue(opened ? 0.0f : 1.0f);

        Marker marker = pieceView.piece.getMarkerByName("Door");
        final Vector3 pivot = marker.getCenter();
        // The axis is made non-negative in each component, so the turning direction comes only
        // from flip: -1 for vehicle and garage doors, 1 for the rest.
        final Vector3 axis = marker.getDirection().abs();
        final byte flip = (byte) (isVehicleDoor || isGarageDoor ? -1 : 1);

        valueAnimation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationUpdate(float factor) {
                // Quarter turn (PI / 2) scaled by the animation progress
                float rotation = (Float) valueAnimation.getCurrentValue() * 1.5707964f * flip;
                Quaternion quaternion = animationObject.quaternion;
                // The angle is set, not added: a vehicle door halfway through opening has value
                // 0.5, giving 0.5 × 1.5707964 × -1 ≈ -0.785.
                quaternion.setFromAxisAngle(axis, rotation);

                if (pieceView.body != null) {
                    ShapeChild shapeChild = pieceView.body.children.get(0);
                    // The shape child and each decal are reset to zero position and identity
                    // rotation before being rotated about the pivot, so each frame gives an
                    // absolute pose rather than adding to the last one.
                    Transform.rotateAround(shapeChild.position.setZero(), shapeChild.quaternion.identity(), pivot, axis, rotation);
                    pieceView.body.setAABBNeedsUpdate(true);
                }

                if (pieceView.hasAttribute("decals")) {
                    ArrayList<Object3D> decals = pieceView.getAttribute("decals");

                    for (Object3D mesh : decals) {
                        Transform.rotateAround(mesh.position.setZero(), mesh.quaternion.identity(), pivot, axis, rotation);
                    }
                }
            }
        });
        valueAnimation.play();

        synchronized (animations) {
            if (!animations.contains(valueAnimation)) {
                animations.add(valueAnimation);
            }
        }

        pieceView.setAttribute("opened", !opened);
    }

    @Override
    public synchronized void update(float deltaTime) {
        super.update(deltaTime);

        ValueAnimation animation;

        // Walking backwards keeps remove(i) from shifting the indices still to be visited.
        synchronized (animations) {
            if (!animations.isEmpty()) {
                for (int i = animations.size() - 1; i >= 0; i--) {
                    animation = animations.get(i);
                    animation.update(deltaTime);

                    if (!animation.isPlaying()) {
                        animations.remove(i);
                    }
                }
            }
        }
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean clearAttributes) {
        // Only the interaction mode is checked, so any interactive piece passed in, not only
        // doors, has all its shape children and decals reset.
        if (pieceView.piece.getInteractionMode() == null) {
            return;
        }

        if (pieceView.hasAttribute("animation")) {
            ValueAnimation valueAnimation = pieceView.getAttribute("animation");
            valueAnimation.stop();
        }
        if (pieceView.hasAttribute("opened")) {
            pieceView.resetAnimationObjectTransform();
        }
        if (pieceView.body != null) {
            for (ShapeChild shapeChild : pieceView.body.children) {
                shapeChild.position.setZero();
                shapeChild.quaternion.identity();
            }
        }
        if (pieceView.hasAttribute("decals")) {
            for (Object3D mesh : pieceView.<ArrayList<Object3D>>getAttribute("decals")) {
                mesh.position.setZero();
                mesh.quaternion.identity();
            }
        }

        // Without clearAttributes, "animation" survives and a door's "opened" is set back to
        // closed to match the transforms that were just reset to the closed pose.
        if (clearAttributes) {
            pieceView.removeAttribute("opened");
            pieceView.removeAttribute("animation");
        } else if (pieceView.hasAttribute("opened")) {
            pieceView.setAttribute("opened", false);
        }
    }

    @Override
    public void destroy() {
        // Only empties the list; the animations themselves are not stopped.
        animations.clear();
    }
}
