/*
 * Holds one rod's slide and spin and applies them each frame to the piece's animated part and the
 * rod's kinematic body. Touch handling or the AI set offsetX and angularVelocity. update damps the
 * spin, copies the body's rotation into the animation object and moves the body to the clamped
 * slide.
 */
package com.pelmerio.drawbricks.minigame.foosball;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.piece.PieceView;

public class PlayersRod {
    protected boolean auto = false;
    protected Body body;
    protected Object3D animationObject;
    protected ShapeChild wallShape;
    protected Prediction prediction;

    protected float angularVelocity;
    protected float offsetX;
    protected float startX;

    private final FoosballMinigame minigame;

    public PlayersRod(FoosballMinigame minigame) {
        this.minigame = minigame;
    }

    protected void update(float delta) {
        // Frame-rate independent damping by 0.2^delta: a spin of 15 drops to 3 after one second
        // whatever the step size.
        angularVelocity *= (float) Math.pow(Mathf.clamp01(1 - minigame.angularDamping), delta);

        PieceView pieceView = minigame.getPieceView();

        // Uses the body rotation left by the previous world step.
        Transform.worldQuaternionToLocal(pieceView.viewMesh.quaternion, body.quaternion, animationObject.quaternion);

        // Only the applied slide is clamped; the stored offsetX may go past maxX.
        animationObject.position.x = Mathf.clamp(offsetX, -minigame.maxX, minigame.maxX);

        // Spin is about the piece's x axis, turned into world space.
        body.angularVelocity.set(angularVelocity, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        body.position.copy(animationObject.position).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        body.setAABBNeedsUpdate(true);
    }
}
