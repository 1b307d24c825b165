/*
 * Runs a timed pool round on a piece: onLoad builds a physics World from the piece's Floor and
 * Wall markers, creates ten balls and a cue stick, then calls start to rack the balls and reset
 * the timer. Each update steps the world, keeps the orbit target on the white ball and advances a
 * State machine. A drag on the cue stick in onTouchEvent becomes a strength and moves PLAYING to
 * HIT_WHITE_BALL; update then animates the stroke, hits the white ball and waits until its body
 * sleeps. The round ends as COMPLETED when all nine object balls have fallen, which restarts it,
 * or as GAME_OVER when the timer reaches zero, which shows the menu.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IcosahedronGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.MinigameMenu;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.widget.HUDSection;

public class BilliardsMinigame extends Minigame {

    /**
     * Length of the cue stick's touch plane; half of it is added when placing the stick behind the
     * ball.
     */
    private final float cueStickSize = 180f;
    /**
     * Upper bound of the pull-back drag, so a full 50-unit pull gives strength 1.
     */
    private final float cueStickMaxDistance = 50f;
    private final Vector3 cameraDirection = new Vector3();
    private final Raycaster raycaster = new Raycaster();
    /**
     * True only while a drag that began on the cue stick is in progress; while set, touches are
     * withheld from the orbit controls so the camera does not turn during a pull.
     */
    private boolean isActionDown = false;
    /**
     * Touch point at ACTION_DOWN, stored relative to cueStickEndPoint so later moves measure the
     * pull independently of where the stick sits.
     */
    private final Vector3 startPoint = new Vector3();
    private final Vector3 cueStickEndPoint = new Vector3();
    private final Rack rack = new Rack();

    /**
     * Index 0 always holds the WhiteBall; indices 1 to 9 hold the object balls counted for
     * completion.
     */
    protected final Ball[] balls = new Ball[10];
    protected State state = State.LOADING;
    /**
     * Shot strength in [0, 1], set on release as pull distance over cueStickMaxDistance.
     */
    protected float strength;
    protected float ballRadius;
    protected Geometry ballGeometry;
    protected SphereShape ballShape;
    private Marker whiteBallMarker;
    private Marker ballsMarker;
    protected final World world = new World();
    protected OrbitControls orbitControls;
    private Object3D cueStick;
    /**
     * Current pull-back, clamped to [0, cueStickMaxDistance]; update shrinks it toward zero during
     * HIT_WHITE_BALL.
     */
    private float cueStickDistance;
    protected int turnHitCount = 0;
    protected HUDSection hudsScore;
    protected HUDSection hudsTime;
    private float currentTime;
    protected final Plane holePlane = new Plane();
    protected Scene scene;
    private MinigameMenu minigameMenu;
    protected boolean minigameMenuVisible = false;

    public BilliardsMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        camera.position.copy(balls[0].mesh.position);

        // Offset length is sqrt(110² + 60²) ≈ 125, inside the 80 to 140 range set on the orbit
        // controls below; rotating it by the piece orientation keeps the view placed relative to
        // the table however the piece is turned.
        Vector3 translation = new Vector3(-110, 60, 0);
        translation.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(translation.x, translation.y, translation.z);

        camera.lookAt(balls[0].mesh.position);

        orbitControls = new OrbitControls(camera);
        orbitControls.target.copy(balls[0].mesh.position);
        orbitControls.setMinDistance(80);
        orbitControls.setMaxDistance(140);
        orbitControls.update(true);
    }

    /**
     * Used on restart and when the white ball is pocketed, so the view returns to the initial
     * position aimed at the white ball.
     */
    protected void resetCamera() {
        camera.position.copy(orbitControls.initialPosition);
        orbitControls.target.copy(balls[0].mesh.position);
        orbitControls.update(true);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Touches arriving before setupCamera has created the orbit controls are ignored.
        if (orbitControls == null) {
            return;
        }

        if (!isActionDown) {
            orbitControls.onTouchEvent(event);
        }

        // Outside PLAYING, or on cancel, no shot can start; an up or cancel still clears
        // isActionDown so the orbit controls receive touches again.
        if (state != State.PLAYING || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                isActionDown = false;
            }
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch discards any earlier pull before testing whether it landed on the
                // stick.
                cueStickDistance = 0f;
                strength = 0f;
                isActionDown = false;

                raycaster.setFromMotionEventAndCamera(event, camera);

                // Only a ray hit on the cue stick's first child starts a pull.
                RaycastHit raycastHit = raycaster.intersectObject(cueStick.getChildAt(0));
                if (raycastHit.hasHit) {
                    startPoint.copy(raycastHit.point).sub(cueStickEndPoint);
                    isActionDown = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isActionDown) {
                    raycaster.setFromMotionEventAndCamera(event, camera);

                    raycastHit = raycaster.intersectObject(cueStick.getChildAt(0));
                    if (raycastHit.hasHit) {
                        raycastHit.point.sub(cueStickEndPoint);
                        // The distance is unsigned, so dragging in any direction from the start
                        // point pulls the stick back; a 30-unit drag gives 30, and anything past
                        // 50 stays at 50.
                        cueStickDistance = Mathf.clamp(startPoint.distanceTo(raycastHit.point), 0f, cueStickMaxDistance);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release with a non-zero pull fires the shot, e.g. 30 / 50 gives strength 0.6;
                // a tap with no pull just resets the stick.
                if (isActionDown && cueStickDistance > 0f && state == State.PLAYING) {
                    strength = Mathf.clamp01(cueStickDistance / cueStickMaxDistance);
                    state = State.HIT_WHITE_BALL;
                } else {
                    cueStickDistance = 0f;
                }
                isActionDown = false;
                break;
        }
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();

        viewHolder.scoreboard.setVisibility(View.VISIBLE);

        LayoutInflater.from(activity).inflate(R.layout.minigame_billiards_scoreboard,
                viewHolder.scoreboard, true);

        // Looked up after inflating into the scoreboard so hudsScore and hudsTime exist before
        // start uses them.
        hudsScore = viewHolder.scoreboard.findViewById(R.id.hud_score);
        hudsTime = viewHolder.scoreboard.findViewById(R.id.hud_time);

        minigameMenu = new MinigameMenu(activity);
        // Confirming the menu starts a fresh round; cancelling leaves the minigame through the
        // character control.
        minigameMenu.setOnConfirmListener(v -> {
            start();
            return true;
        });
        minigameMenu.setOnCancelListener(characterControl::onExitButtonClick);
    }

    @Override
    public void onLoad() {
        scene = activity.getScene();

        ModelPiece piece = (ModelPiece) pieceView.piece;

        whiteBallMarker = piece.getMarkerByName("WhiteBall");
        ballsMarker = piece.getMarkerByName("Balls");
        ballRadius = whiteBallMarker.getRadius();

        // Gravity acts along world -Y regardless of the piece's rotation; the sleep speed limit
        // lets balls come to rest, which update relies on to end WAITING.
        world.setGravity(0, -640, 0);
        world.setSleepSpeedLimit(3f);
        world.globalContactMaterial.setFriction(.1f);
        world.globalContactMaterial.setRestitution(.7f);

        // Floor, plane and wall are static bodies sharing the piece mesh's position and rotation,
        // so marker geometry in piece space lines up in world space.
        Body floorBody = new Body();
        floorBody.position.copy(pieceView.viewMesh.position);
        floorBody.quaternion.copy(pieceView.viewMesh.quaternion);
        floorBody.addShape(new TrimeshShape(piece.getMarkerByName("Floor").vertices, null));
        world.addBody(floorBody);

        Body planeBody = new Body();
        planeBody.position.copy(pieceView.viewMesh.position);
        planeBody.quaternion.copy(pieceView.viewMesh.quaternion);
        // A ball resting on the white ball marker has its top at centre y + 2 radii, so this plane
        // sits 0.3 above it; the shape is turned a quarter turn about X.
        float y = whiteBallMarker.getCenter().y + .3f + (ballRadius * 2f);
        planeBody.addShape(new PlaneShape(), new Vector3(0, y, 0), new Quaternion().rotateX(1.5707964f));
        world.addBody(planeBody);

        Body wallBody = new Body();
        wallBody.position.copy(pieceView.viewMesh.position);
        wallBody.quaternion.copy(pieceView.viewMesh.quaternion);
        wallBody.addShape(new TrimeshShape(piece.getMarkerByName("Wall").vertices, null));
        world.addBody(wallBody);

        // Balls must exist before the contact-material loop below pairs each ball body with the
        // three table bodies; both creators read ballRadius set above.
        createBalls();
        createCueStick();

        // Per-pair materials override the global one: the floor damps bounces, the plane has zero
        // friction and restitution, and the walls return most of a ball's speed.
        ContactMaterial floorContactMaterial = new ContactMaterial();
        floorContactMaterial.setFriction(.6f);
        floorContactMaterial.setRestitution(.1f);

        ContactMaterial planeContactMaterial = new ContactMaterial();
        planeContactMaterial.setFriction(0);
        planeContactMaterial.setRestitution(0);

        ContactMaterial wallContactMaterial = new ContactMaterial();
        wallContactMaterial.setFriction(.4f);
        wallContactMaterial.setRestitution(.8f);

        for (Ball ball : balls) {
            world.addContactMaterial(ball.body, floorBody, floorContactMaterial);
            world.addContactMaterial(ball.body, planeBody, planeContactMaterial);
            world.addContactMaterial(ball.body, wallBody, wallContactMaterial);
        }

        // holePlane passes through the point one ball radius below the white ball marker's centre,
        // with the piece's up direction as normal, both moved into world space.
        Vector3 normal = new Vector3(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        Vector3 coplanar = new Vector3(0, whiteBallMarker.getCenter().y - ballRadius, 0);
        coplanar.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

        holePlane.setFromNormalAndCoplanarPoint(normal, coplanar);

        // start runs last because resetCamera reads orbitControls, which only setupCamera creates,
        // and it needs the balls and cue stick built above.
        super.onLoad();

        start();
    }

    private void createCueStick() {
        cueStick = OBJLoader.load(activity, getAssetDir() + "/cue_stick.obj");
        cueStick.getGeometry().rotateX(-1.5707964f);

        Texture texture = new Texture(activity, getAssetDir() + "/cue_stick.png");
        texture.setFilter(Filter.NEAREST);

        MeshLambertMaterial material = new MeshLambertMaterial(texture);
        material.setFlatShading(true);
        // Drawn without depth testing so the stick is not hidden by the table or balls.
        material.setDepthTest(false);
        material.setTransparent(true);

        ((Mesh) cueStick).setMaterial(material);

        // Plane 1.5 ball diameters wide and as long as the stick, rotated like the model;
        // onTouchEvent raycasts against the stick's first child.
        PlaneGeometry geometry = new PlaneGeometry(ballRadius * 3, cueStickSize);
        geometry.rotateX(-1.5707964f);

        cueStick.addChild(new Mesh(geometry, null));

        activity.getScene().addChild(cueStick);
    }

    private void createBalls() {
        // All balls share this one geometry and sphere shape, built from ballRadius.
        ballGeometry = new IcosahedronGeometry(ballRadius, 2).toIndexed().mergeVertices(45);
        ballShape = new SphereShape(ballRadius);

        Vector3 position = whiteBallMarker.getCenter();
        // Raising the centre by one radius sets the ball on the marker's surface.
        position.y += ballRadius;

        balls[0] = new WhiteBall(this, 0xc7c7c7, position);

        int[] ballColors = new int[]{
                0xf44336, 0xffc107, 0x2196f3, 0x4caf50, 0x795548,
                0x607d8b, 0x009688, 0xe91e63, 0x673ab7
        };
        int ballColorsIndex = 0;
        // All nine object balls are created at the same point and spread later by Rack in start;
        // ballColorsIndex runs 0 to 8 alongside i, one colour per ball.
        for (int i = 1; i < 10; i++) {
            position = ballsMarker.getCenter();
            position.y += ballRadius;
            balls[i] = new Ball(this, ballColors[ballColorsIndex++], position);
        }
    }

    @Override
    public void start() {
        // Timer starts at 300 in the same units as update's delta.
        currentTime = 300;
        turnHitCount = 0;

        for (Ball ball : balls) {
            ball.reset();
        }

        // Balls are reset before racking, since Rack translates each mesh from its current
        // position.
        rack.distributeBalls(balls, ballRadius);

        resetCamera();

        // The score is cleared only after a lost round; after COMPLETED it carries into the next
        // round.
        if (state == State.GAME_OVER) {
            hudsScore.setValue(0);
        }

        hudsScore.setMultiplier(1);

        cueStick.setVisible(true);

        state = State.PLAYING;
    }

    @Override
    public void update(float delta) {
        if (state == State.GAME_OVER) {
            // minigameMenuVisible makes the time-up menu show once per game over instead of every
            // frame; it clears once the game runs again.
            if (!minigameMenuVisible) {
                minigameMenu.setMessage(R.string.time_is_up);
                minigameMenu.showOnUiThread();
            }
            minigameMenuVisible = true;
            return;
        } else if (state == State.COMPLETED) {
            start();
            return;
        }

        hudsTime.setValue(currentTime);

        minigameMenuVisible = false;

        world.step(delta);

        WhiteBall whiteBall = (WhiteBall) balls[0];
        orbitControls.target.copy(whiteBall.mesh.position);
        orbitControls.update(true);

        short fallenCount = 0;
        for (Ball ball : balls) {
            ball.update();

            if (ball != whiteBall && ball.fallen) {
                fallenCount++;
            }
        }

        // A turn ends when the white ball's body sleeps; if turnHitCount is still zero, no hit was
        // counted that turn and the score multiplier drops back to 1.
        if (state == State.WAITING && whiteBall.body.isSleeping()) {
            state = State.PLAYING;

            if (turnHitCount == 0) {
                hudsScore.setMultiplier(1);
            }

            turnHitCount = 0;
            cueStick.setVisible(true);
        } else if (state == State.HIT_WHITE_BALL) {
            // Moves the stick a fraction strength * 22 * delta of its remaining distance each
            // frame; strength 0.6 at delta 1/60 gives 0.22, so 30 becomes about 23.4, and weaker
            // shots animate more slowly.
            cueStickDistance = Mathf.lerp(cueStickDistance, -0.00001f, strength * 22 * delta);

            // Once within 1 unit of its rest point, the stick is hidden and the white ball takes
            // the impulse.
            if (cueStickDistance < 1) {
                state = State.WAITING;

                cueStickDistance = 0;
                cueStick.setVisible(false);

                whiteBall.hit(strength);
            }
        }

        // The stick follows the orbit azimuth: its end point sits ballRadius + 2 from the white
        // ball's centre, and translateZ adds the pull plus half the stick length so a stick
        // centred on its origin starts at that end point.
        if (cueStick.isVisible()) {
            float azimuthalAngle = orbitControls.getAzimuthalAngle();
            Quaternion cueStickQuaternion = new Quaternion().setFromAxisAngle(Vector3.up, azimuthalAngle);

            cueStickEndPoint.set(0, 0, ballRadius + 2)
                    .applyQuaternion(cueStickQuaternion)
                    .add(balls[0].mesh.position);
            camera.getWorldDirection(cameraDirection);

            cueStick.position.copy(cueStickEndPoint);
            cueStick.quaternion.setFromAxisAngle(Vector3.up, azimuthalAngle);
            cueStick.translateZ(cueStickDistance + (cueStickSize / 2f));
        }

        // Clamped at 0 so the exact-zero test below ends the round.
        currentTime = Math.max(0, currentTime - delta);

        // Completion is checked first, so pocketing the last ball on the final frame still counts
        // as a win.
        if (fallenCount == 9) {
            state = State.COMPLETED;
        } else if (currentTime == 0) {
            state = State.GAME_OVER;
        }
    }

    @Override
    public void exit() {
        // Balls are destroyed before the world's bodies are removed, then the stick leaves the
        // scene.
        for (Ball ball : balls) {
            ball.destroy();
        }

        world.removeAllBodies();
        scene.removeChild(cueStick);

        super.exit();
    }

    /**
     * LOADING lasts until the first start; PLAYING accepts aiming, HIT_WHITE_BALL animates the
     * stroke, WAITING lasts until the white ball sleeps, COMPLETED restarts, GAME_OVER shows the
     * menu.
     */
    private enum State {LOADING, PLAYING, HIT_WHITE_BALL, WAITING, COMPLETED, GAME_OVER}
}
