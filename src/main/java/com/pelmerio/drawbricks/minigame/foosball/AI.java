/*
 * Steers the automatic rods once enabled. For each rod carrying a Prediction, update calls
 * predict, which kicks the rod when the ball's bounding sphere meets a player's. At most every
 * reactionTime seconds, predict also measures the ball against the rod's wall box and keeps the
 * nearest wall point and the player closest to it. update then slides offsetX toward lining that
 * player up with the point. The scratch fields point and gjkResult are shared across rods and
 * calls.
 */
package com.pelmerio.drawbricks.minigame.foosball;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.shapes.ConvexShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.drawbricks.piece.PieceView;

public class AI {
    public final FoosballMinigame minigame;

    private final float reactionTime = 0.3f;
    private final Vector3 point = new Vector3();

    private final GjkEpa.Result gjkResult = new GjkEpa.Result();

    private boolean enabled = false;

    public AI(FoosballMinigame minigame) {
        this.minigame = minigame;
    }

    /**
     * On overlap, a rod spinning slower than 3 gets a new spin of -15 to -20, so a kick already
     * under way is not restarted.
     */
    private void checkDistanceFromBallToPlayersRod(PlayersRod playersRod) {
        Shape ballShape = minigame.ballBody.children.get(0).shape;

        for (ShapeChild shapeChild : playersRod.body.children) {
            shapeChild.position.add(playersRod.body.position, point);

            if (Sphere.intersects(ballShape.boundingRadius, shapeChild.shape.boundingRadius, minigame.ballBody.position, point)) {
                if (Math.abs(playersRod.angularVelocity) < 3) {
                    playersRod.angularVelocity = -Mathf.randomFloat(15, 20);
                }
            }
        }
    }

    private void predict(float delta, PlayersRod playersRod) {
        // An active prediction is kept until it is reactionTime old; at 60 fps that is about 18
        // frames that skip both the kick check and the distance test.
        if (playersRod.prediction.active && playersRod.prediction.since < reactionTime) {
            playersRod.prediction.since += delta;
            return;
        }

        checkDistanceFromBallToPlayersRod(playersRod);

        GjkEpa gjkEpa = minigame.getActivity().simpleCollisionDetector.gjkEpa;
        gjkEpa.setMargins(0);

        SphereShape ballShape = (SphereShape) minigame.ballBody.children.get(0).shape;
        gjkResult.reset();
        gjkEpa.testCollision((ConvexShape) playersRod.wallShape.shape, ballShape,
                playersRod.wallShape.position, minigame.ballBody.position,
                playersRod.wallShape.quaternion, minigame.ballBody.quaternion,
                gjkResult);

        // Only a hit within 20 units counts; otherwise the prediction goes inactive and update
        // leaves offsetX alone.
        if (gjkResult.hasHit && gjkResult.distance < 20) {
            playersRod.prediction.active = true;
            playersRod.prediction.point.copy(gjkResult.closestPointA);
            playersRod.prediction.since = 0;

            PieceView pieceView = minigame.getPieceView();
            Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, playersRod.prediction.point);

            // The rod's slide is zeroed for this transform and restored after it, so the point is
            // measured from the rod's rest position rather than its current slide.
            float x = playersRod.animationObject.position.x;
            playersRod.animationObject.position.x = 0;
            Transform.worldPointToLocal(playersRod.animationObject.position, playersRod.animationObject.quaternion, playersRod.prediction.point, point);
            playersRod.animationObject.position.x = x;
            playersRod.prediction.point.x += Mathf.randomFloat(-3, 3);

            // Finds the player child nearest the point: with children at -16, 0 and 16 and the
            // point at x 10, offsetX becomes 16.
            float distance = Float.MAX_VALUE;
            for (ShapeChild shapeChild : playersRod.body.children) {
                float newDistance = shapeChild.position.distanceTo(point);
                if (newDistance < distance) {
                    playersRod.prediction.offsetX = shapeChild.position.x;
                    distance = newDistance;
                }
            }
        } else {
            playersRod.prediction.active = false;
        }
    }

    public void update(float delta) {
        if (!enabled) return;

        for (Object3D object : minigame.objects) {
            PlayersRod playersRod = (PlayersRod) object.getTag();

            if (playersRod.prediction != null) {
                predict(delta, playersRod);

                if (playersRod.prediction.active) {
                    // The target slide puts the chosen player under the point (point 10 and player
                    // 16 give -6), approached by 2.5*delta of the remaining gap each frame.
                    playersRod.offsetX = Mathf.lerp(playersRod.offsetX, playersRod.prediction.point.x - playersRod.prediction.offsetX, 2.5f * delta);
                    playersRod.offsetX = Mathf.clamp(playersRod.offsetX, -minigame.maxX, minigame.maxX);
                }
            }
        }
    }

    /**
     * Disabling clears every prediction, so rods re-aim from scratch when a contact turns the AI
     * back on.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (!enabled) {
            for (Object3D object : minigame.objects) {
                PlayersRod playersRod = (PlayersRod) object.getTag();

                if (playersRod.prediction != null) {
                    playersRod.prediction.reset();
                }
            }
        }
    }
}
