/*
 * Runs a foosball match inside a piece. onLoad builds a physics world from the piece's markers: a
 * ball, kinematic player rods, an arena mesh and a plane at the arena's top height, plus two goal
 * planes. Each update then advances the rods, the AI and the world in that order and checks for
 * goals. A goal raises the other team's score, hides the ball, turns the AI off and starts a
 * one-second countdown that ends with the ball put back at its start. The AI comes back on once
 * the ball touches any rod, and touch drags slide and spin the rods that are not automatic.
 */
package com.pelmerio.drawbricks.minigame.foosball;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.geometries.TruncatedIcosahedronGeometry;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.Scroller;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class FoosballMinigame extends Minigame implements EventListeners.OnContactListener {

    /**
     * Holds the ball mesh; it is added to the scene on construction and removed in exit.
     */
    private final Object3D container = new Object3D();

    private final Raycaster raycaster = new Raycaster();
    private final Scroller scroller = new Scroller('X');

    private Object3D currentObject;
    /**
     * One invisible plane mesh per rod, tagged with its PlayersRod; these are the touch raycast
     * targets and are iterated by update and the AI.
     */
    protected final ArrayList<Object3D> objects = new ArrayList<>();

    protected Body ballBody;
    private Mesh ballMesh;
    /**
     * World position the ball is reset to after each goal.
     */
    private final Vector3 ballStartPosition = new Vector3();

    /**
     * Drag plane through the touched rod, set on touch down.
     */
    private final Plane plane = new Plane();

    /**
     * PlayersRod multiplies its spin by (1 - 0.8)^delta each frame.
     */
    protected final float angularDamping = 0.8f;
    /**
     * Holds -1 while the ball is in play, a value above 0 during the post-goal countdown, and 0
     * for the one frame that respawns the ball.
     */
    private float timeToStart = -1;
    private int scoreTeamA = 0;
    private int scoreTeamB = 0;

    /**
     * Largest slide, in piece-local x, a rod may show in either direction.
     */
    protected final byte maxX = 11;

    private final World world = new World();

    public FoosballMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);

        activity.getScene().addChild(container);

        scroller.setMinOffset(-Float.MAX_VALUE);
        scroller.setUnit(10);
        scroller.setMaxVelocity(40);
    }

    @Override
    protected void setupCamera() {
        // The camera sits at offset 56, 80, 0 turned into the piece's orientation and looks at the
        // piece-local point -20, -32, 0 moved into world space, so the view follows wherever the
        // piece is placed.
        camera.position.copy(pieceView.viewMesh.position);
        Vector3 cameraPosition = new Vector3(56, 80, 0);
        cameraPosition.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(cameraPosition.x, cameraPosition.y, cameraPosition.z);

        Vector3 cameraTarget = new Vector3(-20, -32, 0);
        cameraTarget.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(cameraTarget);
    }

    private void createBall() {
        Marker ballMarker = pieceView.piece.getMarkerByName("Ball");
        float radius = ballMarker.getRadius();

        // Two geometries of the same radius are stripped of UVs, indexed and deduplicated, then
        // tagged as groups 0 and 1 before merging so the one mesh keeps them as separate groups.
        Geometry geometryA = new TruncatedIcosahedronGeometry(radius, 1, 1);
        Geometry geometryB = new TruncatedIcosahedronGeometry(radius, 1, 2);
        geometryA.uvs.clear();
        geometryB.uvs.clear();

        geometryA = geometryA.toIndexed().removeDoubles().computeVertexNormals();
        geometryB = geometryB.toIndexed().removeDoubles().computeVertexNormals();
        geometryA.setGroups(0);
        geometryB.setGroups(1);
        geometryA.merge(geometryB);

        MeshPhongMaterial material = new MeshPhongMaterial();
        material.setShininess(60);
        material.setColors(0x474747, 0xe7e7e7);

        ballMesh = new Mesh(geometryA, material);
        // The marker center is piece-local; transform moves it into world space.
        ballMarker.getCenter(ballStartPosition).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        ballMesh.position.copy(ballStartPosition);

        container.addChild(ballMesh);

        ballBody = new Body();
        // Continuous collision detection makes a fast ball less likely to pass through shapes
        // between steps.
        ballBody.setCCDEnabled(true);
        ballBody.setAllowSleep(true);
        ballBody.setMass(2.5f);
        ballBody.addShape(new SphereShape(radius));
        ballBody.setVisualObject(ballMesh);

        world.addBody(ballBody);
    }

    private void createPlayersRodObjects() {
        // Every rod reuses the PlayersRodA1 length and a single convex hull of the Player marker.
        Marker rodMarker = pieceView.piece.getMarkerByName("PlayersRodA1");
        Marker playerMarker = pieceView.piece.getMarkerByName("Player");

        QuickHull quickHull = new QuickHull().compute(playerMarker.vertices);

        Vector3[] vertices = quickHull.getVertices();
        Vector3 playerCenter = new Vector3();
        Transform.center(vertices, playerCenter);
        PolyhedronShape playerShape = new PolyhedronShape(vertices, quickHull.getFaces(false));

        float length = rodMarker.getSize();

        // A flat plane of that length and 20 wide serves as each rod's touch target; it has no
        // material.
        Geometry geometry = new PlaneGeometry(length, 20).rotateX(-(float) Math.PI / 2);

        // Wall for the AI's distance test; one box instance is shared by all automatic rods.
        BoxShape wall = new BoxShape(length, 20, 1);

        for (Marker marker : pieceView.piece.getMarkers()) {
            if (marker.name.startsWith("PlayersRod")) {
                PlayersRod rod = new PlayersRod(this);
                rod.animationObject = pieceView.getAnimationObjectAt(marker.boneIndex);
                // Rods whose marker name starts with PlayersRodB are AI-driven and get a
                // Prediction and a wall; the rest are touch-controlled.
                rod.auto = marker.name.startsWith("PlayersRodB");

                Object3D object = new Mesh(geometry, null);
                object.setTag(rod);

                Vector3 center = marker.getCenter();
                object.position.copy(center).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                object.quaternion.copy(pieceView.viewMesh.quaternion);

                if (rod.auto) {
                    rod.prediction = new Prediction();
                    rod.wallShape = new ShapeChild(wall, object.position, object.quaternion);
                }

                rod.body = new Body();
                rod.body.setTag(rod);
                // Kinematic, so the world does not push the rod; PlayersRod.update sets its
                // position and spin every frame.
                rod.body.setType(Body.Type.KINEMATIC);
                rod.body.setMass(2);
                rod.body.position.copy(object.position);
                rod.body.quaternion.copy(object.quaternion);

                // Three players per rod at x -16, 0 and 16, raised to the hull center's height.
                for (int i = -1; i <= +1; i++) {
                    Vector3 position = new Vector3(i * 16, playerCenter.y, 0);
                    rod.body.addShape(playerShape, position);
                }

                world.addBody(rod.body);
                objects.add(object);
            }
        }
    }

    private void drawRodBody(PlayersRod playersRod, float delta) {
        DebugDraw.drawBody(container, playersRod.body);
    }

    @Override
    public synchronized void update(float delta) {
        super.update(delta);

        // Rods first write their slide and spin into their bodies; the AI then changes offsets,
        // which take effect on the next frame's rod update.
        for (Object3D object : objects) {
            PlayersRod rod = (PlayersRod) object.getTag();
            rod.update(delta);
        }

        ai.update(delta);

        world.step(delta);

        // The countdown is clamped to exactly 0, and the next frame resets the ball's pose and
        // velocities and shows it. For a one-second countdown at 60 fps that is about 60 frames.
        // Goals are checked only while timeToStart is -1.
        if (timeToStart > 0) {
            timeToStart = Math.max(0, timeToStart - delta);
        } else if (timeToStart == 0) {
            ballBody.position.copy(ballStartPosition);
            ballBody.quaternion.identity();
            ballBody.angularVelocity.setZero();
            ballBody.linearVelocity.setZero();

            ballMesh.setVisible(true);

            timeToStart = -1;
        } else {
            checkGoals();
        }
    }

    private void checkGoals() {
        boolean score = false;
        // A negative distance means the ball has crossed a goal plane. Plane A sits on the arena's
        // max-z face and credits team B; plane B sits on the min-z face and credits team A.
        if (goalPlaneA.distanceToPoint(ballBody.position) < 0) {
            scoreTeamB++;
            score = true;
        } else if (goalPlaneB.distanceToPoint(ballBody.position) < 0) {
            scoreTeamA++;
            score = true;
        }
        if (score) {
            ballMesh.setVisible(false);

            // The AI stays off until the ball next touches a rod.
            ai.setEnabled(false);

            timeToStart = 1;

            // The text view is changed on the UI thread, where Android requires view updates.
            activity.runOnUiThread(updateScoreboard);
        }
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();

        viewHolder.scoreboard.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View scoreboard = inflater.inflate(R.layout.minigame_foosball_scoreboard, viewHolder.scoreboard, true);

        ImageView indicatorA = scoreboard.findViewById(R.id.indicatorA);
        indicatorA.setColorFilter(pieceView.colors[0]);
        // Team B's indicator takes the piece's second color, or the inverse of the first when the
        // piece has only one.
        int colorB = pieceView.colors.length > 1 ? pieceView.colors[1] : ColorUtils.invert(pieceView.colors[0]);

        ImageView indicatorB = scoreboard.findViewById(R.id.indicatorB);
        indicatorB.setColorFilter(colorB);
    }

    @Override
    public void onLoad() {
        world.setGravity(0, -640, 0);
        world.globalContactMaterial.setFriction(0.1f);
        world.globalContactMaterial.setRestitution(0.1f);
        world.setSleepSpeedLimit(0.2f);
        world.addEventListener(this);

        createBall();
        createPlayersRodObjects();

        Marker worldMarker = pieceView.piece.getMarkerByName("Arena");

        Body trimeshBody = new Body();
        trimeshBody.position.copy(pieceView.viewMesh.position);
        trimeshBody.quaternion.copy(pieceView.viewMesh.quaternion);
        // The arena mesh sits at the piece's pose, and its marker vertices are piece-local.
        trimeshBody.addShape(new TrimeshShape(worldMarker.vertices, null));
        world.addBody(trimeshBody);

        Box3 boundingBox = new Box3().setFromArray(worldMarker.vertices);

        Body planeBody = new Body();
        planeBody.position.copy(pieceView.viewMesh.position);
        planeBody.quaternion.copy(pieceView.viewMesh.quaternion);
        // Adds a plane at the height of the arena's highest vertex, turned a quarter turn about x.
        planeBody.addShape(new PlaneShape(), new Vector3(0, boundingBox.max.y, 0),
                new Quaternion().rotateX((float) Math.PI / 2));
        world.addBody(planeBody);

        Vector3 normal = new Vector3();
        Vector3 position = new Vector3();

        // The normal points back into the arena from the center of the max-z face. For example,
        // with max z at 40, a ball at z 42 has distance -2 and scores. Plane B mirrors this on the
        // min-z face.
        normal.set(0, 0, -1).applyQuaternion(pieceView.viewMesh.quaternion);
        boundingBox.getCenter(position).z = boundingBox.max.z;
        goalPlaneA.setFromNormalAndCoplanarPoint(normal, position.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        normal.set(0, 0, 1).applyQuaternion(pieceView.viewMesh.quaternion);
        boundingBox.getCenter(position).z = boundingBox.min.z;
        goalPlaneB.setFromNormalAndCoplanarPoint(normal, position.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion));

        super.onLoad();
    }

    // region Touch events

    private final Vector3 startPosition = new Vector3();
    /**
     * Touch-down and current drag points, both piece-local.
     */
    private final Vector3 currentPosition = new Vector3();

    @Override
    public synchronized void onTouchEvent(MotionEvent event) {
        // Touches other than release or cancel are ignored while the respawn countdown runs
        // (timeToStart 0 or more).
        if (timeToStart >= 0 && event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return;

        switch (event.getActionMasked()) {
            // A ray from the touch picks a rod. Touching any rod, automatic or not, stops its spin
            // and records its slide, but only a non-automatic rod becomes currentObject and can be
            // dragged.
            case MotionEvent.ACTION_DOWN -> {
                raycaster.setFromMotionEventAndCamera(event, camera);
                RaycastHit intersection = raycaster.intersectObjects(objects);
                if (intersection.hasHit) {
                    PlayersRod playersRod = (PlayersRod) ((Object3D) intersection.object).getTag();
                    currentObject = playersRod.auto ? null : (Object3D) intersection.object;

                    scroller.beginMove(event.getX(), event.getY());
                    playersRod.angularVelocity = 0;
                    playersRod.startX = playersRod.animationObject.position.x;

                    if (currentObject != null) {
                        // The drag plane is horizontal in the piece frame and passes through the
                        // rod; the start point stays at zero if the ray misses it.
                        Vector3 normal = new Vector3(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);

                        plane.setFromNormalAndCoplanarPoint(normal, currentObject.position);

                        startPosition.setZero();
                        if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, startPosition) != null) {
                            Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, startPosition);
                        }
                    }
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                if (currentObject != null) {
                    scroller.move(event.getX(), event.getY());
                    PlayersRod playersRod = (PlayersRod) currentObject.getTag();
                    // The rod's spin follows the scroller's velocity.
                    playersRod.angularVelocity = scroller.getVelocity();

                    raycaster.setFromMotionEventAndCamera(event, camera);
                    if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, currentPosition) != null) {
                        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion, currentPosition);
                        // offsetX becomes startX plus the x distance dragged: startX 2 with the
                        // touch moving from x 5 to x 8 gives 5.
                        currentPosition.subVectors(startPosition, currentPosition);
                        playersRod.offsetX = playersRod.startX - currentPosition.x;
                    }
                }
            }
            // Release or cancel ends the drag, and the rod keeps spinning under damping.
            case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> currentObject = null;
        }
    }
    // endregion

    @Override
    public void exit() {
        // Removes all bodies and puts the piece's animated parts back before detaching the
        // container.
        world.removeAllBodies();
        pieceView.resetAnimationObjectTransform();
        activity.getScene().removeChild(container);
        super.exit();
    }

    // region AI
    private final Plane goalPlaneA = new Plane();
    private final Plane goalPlaneB = new Plane();

    private final AI ai = new AI(this);

    /**
     * Writes the score as team A, a dash, then team B.
     */
    private final Runnable updateScoreboard = () -> {
        TextView score = viewHolder.scoreboard.findViewById(R.id.score);
        score.setText(scoreTeamA + " - " + scoreTeamB);
    };
    // endregion

    // region OnContactListener
    @Override
    public void onBeginContact(ContactDetails details) {
        // Contact between the ball and any body tagged with a PlayersRod, in either order, enables
        // the AI.
        if ((details.bodyA == ballBody && details.bodyB.getTag() instanceof PlayersRod) ||
                (details.bodyB == ballBody && details.bodyA.getTag() instanceof PlayersRod)) {
            ai.setEnabled(true);
        }
    }
    // endregion

}
