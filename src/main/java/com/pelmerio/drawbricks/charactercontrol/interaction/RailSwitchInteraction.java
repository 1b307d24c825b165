/*
 * Toggles a rail switch piece between two positions by animating a value between 0 and 1 over 300
 * ms with quadratic ease-out. Each animation step rotates the two point bones about Y and the
 * lever bone about Z. It also places the physics collider shapes tagged PointL or PointR around
 * their pivots. The animation and an "opened" flag live as attributes on the piece view, so
 * repeated toggles reuse one animation per piece. `update` advances every running animation and
 * drops finished ones, and `onRestorePieceState` puts bones and colliders back to rest.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RailSwitchInteraction extends Interaction {
    /**
     * Holds each running animation once. `start` and `update` both lock this list while changing
     * it.
     */
    private final List<ValueAnimation> animations = Collections.synchronizedList(new ArrayList<>());

    public RailSwitchInteraction(InteractionManager interactionManager) {
        super(interactionManager);
        // Lets the switch be toggled while the character is in a vehicle.
        this.canInteractFromVehicle = true;
    }

    @Override
    protected void start() {
        PieceView pieceView = this.activePiece;

        // Get or create the animation.
        ValueAnimation valueAnimation = pieceView.hasAttribute("animation") ? ((ValueAnimation) pieceView.getAttribute("animation")) : new ValueAnimation<>();
        // Storing the animation on the piece lets the next toggle stop and reconfigure it, so two
        // animations never drive the same switch at once.
        pieceView.setAttribute("animation", valueAnimation);

        // Check if the piece is opened.
        boolean opened = pieceView.hasAttribute("opened") && (boolean) pieceView.getAttribute("opened");

        // Toggling mid-animation does not reverse from the current value. The new run starts at
        // the full endpoint given by the already flipped "opened" flag.
        if (valueAnimation.isPlaying()) {
            valueAnimation.stop();
        }

        // Config animation.
        valueAnimation.setDuration(300);
        valueAnimation.setEasing(Easing.quadEaseOut);
        // Closed runs from 0 to 1 and opened runs from 1 to 0.
        valueAnimation.setStartValue(opened ? 1f : 0f);
        valueAnimation.setEndValue(opened ? 0f : 1f);

        Marker pointL = pieceView.piece.getMarkerByName("PointL");
        Marker pointR = pieceView.piece.getMarkerByName("PointR");
        Marker lever = pieceView.piece.getMarkerByName("Lever");

        ArrayList<Marker> colliderShapeLMarkers = pieceView.piece.getMarkersWithTag("PointL");
        ArrayList<Marker> colliderShapeRMarkers = pieceView.piece.getMarkersWithTag("PointR");

        Object3D pointLObject = pieceView.getAnimationObjectAt(pointL.boneIndex);
        Object3D pointRObject = pieceView.getAnimationObjectAt(pointR.boneIndex);
        Object3D leverObject = pieceView.getAnimationObjectAt(lever.boneIndex);

        Vector3 pivotL = pointL.getCenter();
        Vector3 pivotR = pointR.getCenter();
        // The sign of the lever marker's x selects the rotation sense (-1 or 1), so mirrored
        // switches swing the opposite way. With x equal to 0 the sign is 0, which zeroes every
        // rotation.
        byte direction = (byte) Mathf.sign(lever.getCenter().x);

        // Create animation callback.
        valueAnimation.setOnAnimationListener(new OnAnimationListener() {
            @Override
            public void onAnimationStart() {
                // Do nothing.
            }

            @Override
            public void onAnimationUpdate(float deltaTime) {
                // Example: with a current value of 0.5 and a direction of 1, the amount is -0.5.
                // The points then get -5.75 degrees and the lever -30 degrees.
                float amount = -((float) valueAnimation.getCurrentValue()) * direction;

                // Rotate objects.
                float deflection = Mathf.toRadians(11.5f) * amount;
                pointLObject.quaternion.rotateY(deflection);
                pointRObject.quaternion.rotateY(deflection);
                leverObject.quaternion.rotateZ(Mathf.toRadians(60) * amount);

                // Rotate colliders.
                if (pieceView.body != null) {
                    for (Marker marker : colliderShapeLMarkers) {
                        ShapeChild colliderShape = pieceView.body.children.get(marker.shapeIndex);

                        // Each collider is reset to zero position and identity rotation before
                        // being rotated around its pivot. Its pose is therefore recomputed from
                        // rest on every step instead of building on the previous one.
                        Transform.rotateAround(colliderShape.position.setZero(), colliderShape.quaternion.identity(), pivotL, Vector3.up, deflection);
                    }

                    for (Marker marker : colliderShapeRMarkers) {
                        ShapeChild colliderShape = pieceView.body.children.get(marker.shapeIndex);

                        Transform.rotateAround(colliderShape.position.setZero(), colliderShape.quaternion.identity(), pivotR, Vector3.up, deflection);
                    }
                }
            }

            @Override
            public void onAnimationEnd() {
                // Do nothing.
            }
        });

        // Play and add to the animations list.
        valueAnimation.play();

        // The contains check keeps a reused animation from being listed twice when the switch is
        // toggled again before it finishes.
        synchronized (animations) {
            if (!animations.contains(valueAnimation)) {
                animations.add(valueAnimation);
            }
        }

        // The flag flips as soon as the animation starts, not when it ends, so the next toggle
        // always heads the other way.
        pieceView.setAttribute("opened", !opened);
    }

    @Override
    public synchronized void update(float deltaTime) {
        super.update(deltaTime);

        synchronized (animations) {
            if (!animations.isEmpty()) {
                // Iterating backwards lets finished animations be removed by index without
                // skipping the next entry.
                for (int i = animations.size() - 1; i >= 0; i--) {
                    Animation animation = animations.get(i);
                    animation.update(deltaTime);
                    if (!animation.isPlaying()) {
                        animations.remove(i);
                    }
                }
            }
        }
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean isPuzzlePhase) {
        // Pieces without an interaction mode are left untouched.
        if (pieceView.piece.getInteractionMode() == null) {
            return;
        }
        if (pieceView.hasAttribute("animation")) {
            ((Animation) pieceView.getAttribute("animation")).stop();
        }
        // Bone transforms are reset only for pieces that have been toggled at least once.
        if (pieceView.hasAttribute("opened")) {
            pieceView.resetAnimationObjectTransform();
        }

        if (pieceView.body != null) {
            // Every collider child is reset, not only the ones tagged PointL or PointR.
            for (ShapeChild shape : pieceView.body.children) {
                shape.position.setZero();
                shape.quaternion.identity();
            }
        }

        // Outside the puzzle phase the attributes are kept: the animation is stopped, but "opened"
        // still decides the direction of the next toggle.
        if (isPuzzlePhase) {
            pieceView.removeAttribute("opened");
            pieceView.removeAttribute("animation");
        }
    }
}
