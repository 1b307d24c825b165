/*
 * Runs a playable pinball table on top of a placed pinball piece, using a physics world for the
 * ball, plunger spring, flippers, bumpers and hole. On load the piece's mesh is split by face
 * group into a screen, a visible playfield, individual moving parts and a leftover collision
 * shell, and each part gets a mesh in the container plus a body in the world. Each frame, input
 * flags drive the spring motor and the flippers before the world is stepped, and the ball's speed
 * is capped. Contact callbacks reset the ball at the hole and notify bumpers, while setScore
 * redraws both scores onto a canvas texture. On exit the split geometries are destroyed and the
 * original geometry is put back.
 */
package com.pelmerio.drawbricks.minigame.pinballmachine;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PinballMachinePiece;

import java.util.ArrayList;

public class PinballMachineMinigame extends Minigame implements EventListeners.OnContactListener {
    private final Geometry screenGeometry;
    private final Object3D container;
    private final World world;
    private final ArrayList<Flipper> flippers;
    /**
     * Ball speed cap in world units per second, enforced after every physics step in update.
     */
    private final float maxBallVelocity = 160.0f;
    private GLCanvas canvas;
    /**
     * Current score, clamped to at most 9999 by setScore.
     */
    private int score;
    /**
     * Highest score seen since construction; never lowered, including when the hole resets the
     * score to zero.
     */
    private int highScore;
    private Material material;
    private SpringConstraint springConstraint;
    /**
     * Set while the on-screen action button is held; read once per frame to drive the spring
     * motor.
     */
    private boolean isActionDown;
    // Ball
    private Body ballBody;
    // Hole
    private Body holeBody;
    // Bumper
    private Body[] bumperBodies;
    // References
    private Geometry originGeometry;
    /**
     * Remaining piece geometry that each create step carves groups out of; whatever is left after
     * all of them becomes the static collision shell.
     */
    private Geometry playfieldGeometry;
    private Mesh screenMesh;

    public PinballMachineMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);

        screenGeometry = new Geometry();
        world = new World();
        container = new Object3D();
        flippers = new ArrayList<>();
        isActionDown = false;
        score = 0;
        highScore = 0;

        // The container is attached to the scene here, so the minigame's meshes can be added to it
        // later and removed all at once in exit.
        activity.getScene().addChild(container);
    }

    @Override
    protected void setupCamera() {
        camera.position.copy(pieceView.viewMesh.position);
        // The offset is in the piece's local frame: rotated by the piece's orientation, it places
        // the camera 80 units above and 128 units in front of the piece.
        Vector3 translation = new Vector3(0, 80, 128);
        translation.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(translation.x, translation.y, translation.z);
        // The look-at point is 32 units below and 64 units behind the piece origin in local space,
        // then converted to world space, so the view tilts down onto the playfield.
        Vector3 lookAt = new Vector3(0, -32, -64);
        lookAt.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        camera.lookAt(lookAt);
    }

    private void createScreenMesh() {
        // The first normal of the screen faces is used as the projection direction, so the canvas
        // texture is mapped flat onto the screen.
        Vector3 boxMappingOrigin = new Vector3().fromArrayBuffer(screenGeometry.normals, 0);
        UVMapping.Options options = new UVMapping.Options();
        UVMapping.projectFromView(screenGeometry, boxMappingOrigin, options);
        canvas = new GLCanvas(320, 92);
        canvas.setFont(FontUtils.getFont(activity, "PressStart2P"));
        canvas.clear(0xFF000000);
        canvas.setColor(0xFFFFFF);
        canvas.setTextSize(15);
        MeshLambertMaterial roughMaterial = new MeshLambertMaterial(canvas.getRenderTarget());
        screenMesh = new Mesh(screenGeometry, roughMaterial);
        pieceView.viewMesh.addChild(screenMesh);
        // Draws the initial text and needs the canvas created just above, so this call must come
        // after it.
        setScore(0);
    }

    private void createBall() {
        PinballMachinePiece.Element ballElement = ((PinballMachinePiece) pieceView.piece).findElement("Ball");
        Geometry ballGeometry = new Geometry();
        // Moves the ball's face group out of the playfield into ballGeometry; its first vertex
        // only serves as the ball's start point before the drawn shape is discarded.
        playfieldGeometry = playfieldGeometry.remove(ballGeometry, ballElement.group);
        Vector3 start = new Vector3().fromArrayBuffer(ballGeometry.vertices, 0);
        Vector2 size = ballElement.boundingBox.getSize();
        // The larger side of the element's bounding box is the diameter, so a 6 by 4 box gives a
        // radius of 3.
        float radius = Math.max(size.x, size.y) / 2;
        ballGeometry = new SphereGeometry(radius);
        // Cleared so the sphere carries no texture coordinates, while setGroups keeps the
        // element's face group for the shared material.
        ballGeometry.uvs.clear();
        ballGeometry.setGroups(ballElement.group);
        Mesh ballMesh = new Mesh(ballGeometry, material);
        ballMesh.position.copy(start).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        ballMesh.quaternion.multiply(pieceView.viewMesh.quaternion);
        container.addChild(ballMesh);

        ballBody = new Body();
        ballBody.setCCDEnabled(true);
        ballBody.setMass(1);
        // The world-space start position is stored as the tag; onBeginContact copies it back when
        // the ball falls into the hole.
        ballBody.setTag(ballMesh.position.clone());
        ballBody.layers.set(1);
        ballBody.addShape(new SphereShape(radius));
        ballBody.setVisualObject(ballMesh);
        world.addBody(ballBody);
    }

    private void createHole() {
        PinballMachinePiece.Element holeElement = ((PinballMachinePiece) pieceView.piece).findElement("Hole");
        Geometry holeGeometry = new Geometry();
        playfieldGeometry = playfieldGeometry.remove(holeGeometry, holeElement.group);
        Mesh holeMesh = new Mesh(holeGeometry, material);
        // The mesh stays at the piece origin with the piece's rotation, because the removed
        // geometry keeps its piece-local coordinates.
        holeMesh.position.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        holeMesh.quaternion.multiply(pieceView.viewMesh.quaternion);
        container.addChild(holeMesh);

        holeBody = new Body();
        // Mass 0 makes the hole static; it only serves as a contact trigger in onBeginContact.
        holeBody.setMass(0);
        holeBody.layers.clear();
        holeBody.layers.set(1);
        holeBody.addShape(new TrimeshShape(holeGeometry));
        holeBody.setVisualObject(holeMesh);
        world.addBody(holeBody);
    }

    private Geometry createSpringCapGeometry(PinballMachinePiece.Element element) {
        Geometry geometry = new Geometry();
        playfieldGeometry = playfieldGeometry.remove(geometry, element.group);
        Vector3 start = new Vector3().fromArrayBuffer(geometry.vertices, 0);
        Vector2 size = element.boundingBox.getSize();
        // The drawn shape is replaced by a cylinder whose diameter is the box width and whose
        // height is the box depth, for example a 4 by 10 box gives radius 2 and height 10.
        float radius = size.x / 2;
        // Rotating by a quarter turn plus the piece angle lines the cylinder axis up with the
        // tilted playfield, and centering it lets the translation below place it at the first
        // removed vertex.
        geometry = new CylinderGeometry(radius, radius, size.y).rotateX((float) Math.PI / 2 + PinballMachinePiece.ANGLE).center();
        geometry.translate(start.x, start.y, start.z);
        geometry.setGroups(element.group);
        return geometry;
    }

    private void createSpring() {
        PinballMachinePiece pinballMachinePiece = (PinballMachinePiece) pieceView.piece;
        PinballMachinePiece.Element capElement1 = pinballMachinePiece.findElement("SpringCap1");
        PinballMachinePiece.Element capElement2 = pinballMachinePiece.findElement("SpringCap2");
        Geometry capGeometry1 = createSpringCapGeometry(capElement1);
        Geometry capGeometry2 = createSpringCapGeometry(capElement2);

        Vector3 centerSpringCap1 = new Vector3();
        Vector3 centerSpringCap2 = new Vector3();

        // Spring cap 1
        Mesh capMesh1 = new Mesh(capGeometry1, material);
        // Re-centers the cap geometry and writes its former center into centerSpringCap1, which
        // then becomes the mesh position so the body rotates about its own center.
        capGeometry1.center(centerSpringCap1);
        capMesh1.position.copy(centerSpringCap1).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        capMesh1.quaternion.multiply(pieceView.viewMesh.quaternion);
        container.addChild(capMesh1);

        Body capBody1 = new Body();
        // Cap 1 is the movable plunger head with mass 5, while cap 2 below has mass 0 and acts as
        // the fixed end of the spring.
        capBody1.setMass(5);
        capBody1.layers.clear();
        capBody1.layers.set(1);
        capBody1.addShape(new TrimeshShape(capGeometry1));
        capBody1.setVisualObject(capMesh1);
        world.addBody(capBody1);

        // Spring cap 2
        Mesh capMesh2 = new Mesh(capGeometry2, material);
        capGeometry2.center(centerSpringCap2);
        capMesh2.position.copy(centerSpringCap2).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        capMesh2.quaternion.multiply(pieceView.viewMesh.quaternion);
        container.addChild(capMesh2);

        Body capBody2 = new Body();
        capBody2.setMass(0);
        capBody2.addShape(new TrimeshShape(capGeometry2));
        capBody2.setVisualObject(capMesh2);
        world.addBody(capBody2);

        // Joint and spring behavior
        float cap1Half = capElement1.boundingBox.getSize().y / 2;
        float cap2Half = capElement2.boundingBox.getSize().y / 2;
        // Anchors sit half a cap length from each center along local z, one on each side, so the
        // spring runs between the facing ends of the two caps.
        Vector3 anchorSpringCap1 = new Vector3(0, 0, cap1Half);
        Vector3 anchorSpringCap2 = new Vector3(0, 0, -cap2Half);
        // The spring axis points from the plunger cap toward the fixed cap.
        Vector3 axisSpring = new Vector3().subVectors(centerSpringCap2, centerSpringCap1).normalize();
        springConstraint = new SpringConstraint(capBody1, anchorSpringCap1,
                axisSpring, capBody2, anchorSpringCap2);
        float initDistance = springConstraint.getInitialDistance();
        // Travel is limited relative to the rest distance: with a rest distance of 10 the limits
        // are -6.5 and 5.
        springConstraint.setLimits(-initDistance * 0.65f, initDistance * 0.5f);
        float bodyMass = 4.0f;
        // Stiffness is derived from both bodies and a nominal mass of 4 rather than set as a raw
        // constant.
        springConstraint.setStiffness(SpringConstraint.calculateStiffness(capBody1, capBody2, bodyMass));
        float dampingRatio = 0.6f;
        springConstraint.setDamping(dampingRatio);
        world.addConstraint(springConstraint);
    }

    private void createFlippers() {
        PinballMachinePiece pinballMachinePiece = (PinballMachinePiece) pieceView.piece;
        PinballMachinePiece.Element flipperELement1 = pinballMachinePiece.findElement("FlipperL");
        PinballMachinePiece.Element flipperElement2 = pinballMachinePiece.findElement("FlipperR");
        PinballMachinePiece.Element pivotElement1 = pinballMachinePiece.findElement("FlipperPivotL");
        PinballMachinePiece.Element pivotElement2 = pinballMachinePiece.findElement("FlipperPivotR");
        Geometry flipperGeometry1 = new Geometry();
        Geometry flipperGeometry2 =new Geometry();
        // Each flipper takes its own group, the group just before it and its pivot group out of
        // the playfield.
        playfieldGeometry = playfieldGeometry.remove(flipperGeometry1,
                flipperELement1.group, flipperELement1.group - 1, pivotElement1.group);
        playfieldGeometry = playfieldGeometry.remove(flipperGeometry2,
                flipperElement2.group, flipperElement2.group - 1, pivotElement2.group);
        // The last argument marks the side; onTouchEvent compares it with the touch position.
        flippers.add(new Flipper(pieceView, pivotElement1.group, flipperGeometry1, false));
        flippers.add(new Flipper(pieceView, pivotElement2.group, flipperGeometry2, true));
    }

    private void createBumpers() {
        PinballMachinePiece pinballMachinePiece = (PinballMachinePiece) pieceView.piece;
        ContactMaterial contactMaterial = new ContactMaterial();
        contactMaterial.setFriction(0);
        contactMaterial.setRestitution(1.3f);
        // A first pass counts bumper elements so the array below is sized exactly; the second pass
        // fills it with j.
        int count = 0;
        for (PinballMachinePiece.Element element : pinballMachinePiece.elements) {
            if (element.name.startsWith("Bumper")) {
                count += 1;
            }
        }

        bumperBodies = new Body[count];
        for (int i = 0, j = 0; i < pinballMachinePiece.elements.size(); i++) {
            PinballMachinePiece.Element bumperElement = pinballMachinePiece.elements.get(i);

            if (bumperElement.name.startsWith("Bumper")) {
                // Mesh
                Geometry bumperGeometry = new Geometry();
                playfieldGeometry = playfieldGeometry.remove(bumperGeometry, bumperElement.group);
                Mesh bumperMesh = new Mesh(bumperGeometry, material);
                bumperMesh.position.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                bumperMesh.quaternion.multiply(pieceView.viewMesh.quaternion);
                container.addChild(bumperMesh);

                // Body
                Body bumperBody = new Body();
                bumperBody.setMass(0);
                // The tag holds the Bumper wrapper, which onBeginContact casts back to notify it
                // of hits.
                bumperBody.setTag(new Bumper(this, bumperElement));
                bumperBody.layers.clear();
                bumperBody.layers.set(1);
                bumperBody.addShape(new TrimeshShape(bumperGeometry));
                bumperBody.setVisualObject(bumperMesh);

                // Contact Material
                world.addContactMaterial(ballBody, bumperBody, contactMaterial);

                world.addBody(bumperBody);
                bumperBodies[j++] = bumperBody;
            }
        }
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();
        viewHolder.actionButton.setVisibility(View.VISIBLE);
        viewHolder.actionButton.setBackgroundResource(R.drawable.spring_button);
        // Down sets the flag and up or cancel clears it; returning true consumes the event so the
        // button keeps receiving the gesture.
        viewHolder.actionButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isActionDown = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                isActionDown = false;
            }
            return true;
        });
    }

    @Override
    public void onLoad() {
        // A clone of the piece material is shared by every mesh this minigame creates and is
        // exposed through getMaterial.
        material = pieceView.viewMesh.getMaterial().clone();
        originGeometry = pieceView.viewMesh.getGeometry();

        // Separate screen geometry
        playfieldGeometry = originGeometry.remove(screenGeometry, 1);

        // World
        world.setGravity(0, -640.0f, 0);
        world.globalContactMaterial.setFriction(0);
        world.globalContactMaterial.setRestitution(0.1f);

        // Separate playfield's geometry
        Geometry playfieldGeometry = new Geometry();
        // Group 0 becomes the visible playfield on the piece mesh, while the field keeps the
        // remaining groups for the create steps.
        this.playfieldGeometry = this.playfieldGeometry.remove(playfieldGeometry, 0);
        pieceView.viewMesh.setGeometry(playfieldGeometry);

        // Order matters here: each create step removes its groups from playfieldGeometry, and
        // bumpers need the ball body to exist.
        createScreenMesh();
        createBall();
        createHole();
        createSpring();
        createFlippers();
        createBumpers();

        // Playfield
        Mesh playfieldCollisionMesh = new Mesh(this.playfieldGeometry, material);
        playfieldCollisionMesh.position.copy(pieceView.viewMesh.position);
        playfieldCollisionMesh.quaternion.copy(pieceView.viewMesh.quaternion);
        container.addChild(playfieldCollisionMesh);

        Body playfieldCollisionBody = new Body();
        playfieldCollisionBody.setMass(0);
        playfieldCollisionBody.addShape(new TrimeshShape(this.playfieldGeometry));
        playfieldCollisionBody.setVisualObject(playfieldCollisionMesh);
        world.addBody(playfieldCollisionBody);

        // Flipper bodies
        for (Flipper flipper : flippers) {
            container.addChild(flipper.object);
            world.addBody(flipper.body);
        }

        // Static plane at the "Center" marker, tilted like the playfield
        Vector3 centerTop = pieceView.piece.getMarkerByName("Center").getCenter();
        Body originPlayerBody = new Body();
        originPlayerBody.setMass(0);
        originPlayerBody.addShape(new PlaneShape(), centerTop, new Quaternion().rotateX((float) Math.PI / 2 + PinballMachinePiece.ANGLE));
        originPlayerBody.position.copy(pieceView.viewMesh.position);
        originPlayerBody.quaternion.copy(pieceView.viewMesh.quaternion);
        world.addBody(originPlayerBody);

        // Registers this class for contact callbacks, which are handled in onBeginContact.
        world.addEventListener(this);

        // Called last, after the world and all meshes have been set up.
        super.onLoad();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                float coordX = event.getX(pointerIndex);
                float glViewWidth = activity.getGLView().getWidth();
                // The horizontal touch position as a fraction of the view width: 0.3 pulls the
                // left flipper, 0.7 the right one, and exactly 0.5 pulls neither.
                float ratio = coordX / glViewWidth;
                ratio = Mathf.clamp01(ratio);

                for (Flipper flipper : flippers) {
                    if ((ratio < 0.5f && !flipper.isRight) || (ratio > 0.5f && flipper.isRight)) {
                        // The pointer id is passed so a later release can be matched to the touch
                        // that raised the flipper.
                        flipper.pullUp(pointerId);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Every flipper receives the lifted pointer's id; matching that id to its own
                // touch is left to Flipper.
                for (Flipper flipper : flippers) {
                    flipper.pullDown(pointerId);
                }
                break;
        }
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // Spring
        springConstraint.setMotorEnabled(false);
        springConstraint.setMotorTargetVelocity(0);
        if (isActionDown) {
            springConstraint.setMotorEnabled(true);
            springConstraint.setMotorTargetVelocity(-10);
        }

        // Flippers are updated before the step so their new state takes effect in this frame's
        // simulation.
        for (Flipper flipper : flippers) {
            flipper.update();
        }

        world.step(deltaTime);

        container.addChild(springConstraint.createVisualObject(0xE0E0E0));

        // Clamp velocity
        if (ballBody.linearVelocity.lengthSq() > maxBallVelocity * maxBallVelocity) {
            ballBody.linearVelocity.setLength(maxBallVelocity);
        }
    }

    public void setScore(int score) {
        // Clamping keeps the score at four digits or fewer, so it always fits the padded line
        // below.
        this.score = Math.min(score, 9999);
        highScore = Math.max(highScore, this.score);
        canvas.clear(0xFF000000);
        String highScoreTitle = activity.getString(R.string.high_score);
        // Each line is 19 characters: the title is padded so that, for example, a high score of
        // 250 pads it to 16 characters and then appends the three digits.
        highScoreTitle = StringUtils.padEnd(highScoreTitle, 19 - String.valueOf(highScore).length(), ' ') + highScore;
        String scoreTitle = activity.getString(R.string.score);
        scoreTitle = StringUtils.padEnd(scoreTitle, 19 - String.valueOf(this.score).length(), ' ') + this.score;
        float cx = canvas.getWidth() / 2.0f;
        // The high score is drawn at the top and the current score near the bottom, both centered
        // horizontally on the 320-pixel canvas.
        canvas.drawText(highScoreTitle, cx, 24, GLCanvas.HorizontalAlign.CENTER,
                GLCanvas.VerticalAlign.TOP);
        canvas.drawText(scoreTitle, cx, canvas.getHeight() - 24, GLCanvas.HorizontalAlign.CENTER,
                GLCanvas.VerticalAlign.BOTTOM);
    }

    public int getScore() {
        return score;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public void exit() {
        // Destroys the geometry of every object in the container; returning true lets the walk
        // continue through all of them.
        container.forEach(object -> {
            Geometry geometry = object.getGeometry();
            if (geometry != null) {
                geometry.onDestroy();
            }
            return true;
        });
        pieceView.viewMesh.removeChild(screenMesh);
        // The geometry on the piece mesh at this point is the split-off playfield set in onLoad,
        // so it is destroyed before the original geometry is restored.
        Geometry playfieldGeometry = pieceView.viewMesh.getGeometry();
        playfieldGeometry.onDestroy();
        pieceView.viewMesh.setGeometry(originGeometry);
        screenGeometry.onDestroy();
        canvas.onDestroy();
        world.removeAllBodies();
        world.removeAllConstraints();
        // Detaches the container from the scene only after its geometries and the physics world
        // have been cleared.
        container.remove();
        super.exit();
    }

    @Override
    public void onBeginContact(ContactDetails contactDetails) {
        // The ball and the hole may arrive in either order, so both pairings are checked.
        if ((contactDetails.bodyA == ballBody && contactDetails.bodyB == holeBody) ||
                (contactDetails.bodyA == holeBody && contactDetails.bodyB == ballBody)) {
            // Only the position is restored from the stored start point, and the score drops to
            // zero while the high score is kept.
            ballBody.position.copy((Vector3) ballBody.getTag());
            setScore(0);
        } else if (contactDetails.bodyA == ballBody && ArrayUtils.contains(bumperBodies, contactDetails.bodyB)) {
            Bumper bumper = (Bumper) contactDetails.bodyB.getTag();
            bumper.onBeginContact();
        } else if (contactDetails.bodyB == ballBody && ArrayUtils.contains(bumperBodies, contactDetails.bodyA)) {
            Bumper bumper = (Bumper) contactDetails.bodyA.getTag();
            bumper.onBeginContact();
        }
    }
}
