/*
 * A pool ball pairs a rendered mesh with a physics body, starting at a position given in the table
 * view's local frame. Each update checks whether the body has dropped below holePlane and, if it
 * has not already fallen, calls onEnterHole. A coloured ball is then removed from the scene and
 * the world and adds to the score, while the white ball only stops. reset restores the start pose
 * and puts removed balls back.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;

public class Ball {
    protected final BilliardsMinigame minigame;
    public final Mesh mesh;
    public final Body body;
    protected final Vector3 startPosition = new Vector3();
    protected boolean fallen = false;

    public Ball(BilliardsMinigame minigame, int color, Vector3 position) {
        this.minigame = minigame;
        Object3D view = minigame.getPieceView().viewMesh;
        // Converts the given position from the view's frame into world space using the view's
        // position and rotation, and stores the result as startPosition.
        position.transform(view.position, view.quaternion, this.startPosition);
        final MeshPhongMaterial material = new MeshPhongMaterial(color);
        material.setShininess(60);
        this.mesh = new Mesh(minigame.ballGeometry, material);
        this.mesh.position.copy(this.startPosition);
        this.body = new Body();
        // Continuous collision detection stops fast-moving balls from passing through cushions or
        // other balls in a single step.
        this.body.setCCDEnabled(true);
        this.body.setAllowSleep(true);
        this.body.setMass(2.5f);
        this.body.addShape(minigame.ballShape);
        this.body.setLinearDamping(.5f);
        this.body.setAngularDamping(.5f);
        this.body.setVisualObject(this.mesh);
    }

    public void onEnterHole() {
        this.body.linearVelocity.setZero();
        this.body.angularVelocity.setZero();
        // The white ball keeps its body and mesh in place with zero velocity.
        if (!(this instanceof WhiteBall)) {
            this.minigame.scene.removeChild(mesh);
            this.minigame.world.removeBody(this.body);
            this.minigame.turnHitCount++;
            final float oldScore = this.minigame.hudsScore.getCurrentValue();
            final float multiplier = this.minigame.hudsScore.getCurrentMultiplier();
            // With a multiplier of 1.0, the ball scores 100 and the multiplier rises to 1.1, so
            // the next pocketed ball scores 110.
            this.minigame.hudsScore.setValue(oldScore + (100f * multiplier));
            this.minigame.hudsScore.setMultiplier(multiplier + .1f);
            this.fallen = true;
        }
    }

    public void reset() {
        this.mesh.position.copy(this.startPosition);
        this.mesh.quaternion.identity();
        this.body.setSleeping(false);
        this.body.linearVelocity.setZero();
        this.body.angularVelocity.setZero();
        this.body.position.copy(this.startPosition);
        this.body.quaternion.identity();
        // A mesh with no parent was removed by onEnterHole. Only in that case are the body and
        // mesh added back, which avoids adding them twice.
        if (this.mesh.getParent() == null) {
            this.minigame.world.addBody(this.body);
            this.minigame.scene.addChild(this.mesh);
        }
        this.fallen = false;
    }

    public void update() {
        // Triggers once the body is at least 2 units on the negative side of the plane. The fallen
        // flag limits scoring to one per fall, but fallen is never set for the white ball, so its
        // velocities are zeroed on every update while it stays below.
        if (this.minigame.holePlane.distanceToPoint(this.body.position) <= -2) {
            if (!this.fallen) {
                this.onEnterHole();
            }
        }
    }

    public void destroy() {
        this.minigame.world.removeBody(this.body);
        this.minigame.scene.removeChild(this.mesh);
    }

}
