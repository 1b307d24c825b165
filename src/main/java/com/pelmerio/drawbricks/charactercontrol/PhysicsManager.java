/*
 * Builds and owns the physics world for a play session: a ground plane, five boundary walls with
 * fading meshes, the controlled character's body and, when the activity has terrain, a heightfield
 * body. Piece bodies are added through createBody. A static piece body can later become dynamic
 * when hit. destroyPiece erases non-dynamic pieces at once and queues dynamic ones. update steps
 * the world, then erases each queued piece once its deadline passes or its body falls asleep.
 * destroy releases the wall resources and erases any pieces still queued.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CameraFadeMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.CharacterBody;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.util.ArrayList;

public class PhysicsManager {
    /**
     * Gravity along y is ten times SCALE, giving -640.
     */
    public static final short GRAVITY = -10 * 64;
    public static final short SCALE = 64;
    /**
     * Reciprocal of SCALE, 1/64 = 0.015625.
     */
    public static final float INV_SCALE = 1f / SCALE;

    public final World world = new World();

    private final MainActivity activity;

    /**
     * Physics shapes reused across calls, keyed by a string that encodes their build parameters
     * (see getWheelShape).
     */
    private final ArrayAssoc<Shape> cachedShapes = new ArrayAssoc<>();
    /**
     * Dynamic pieces waiting to be erased; each carries a "timeToDestroy" attribute set by
     * destroyPiece.
     */
    private final ArrayList<PieceView> destroyedPieces = new ArrayList<>(0);

    private Body groundBody;

    /**
     * Wall bodies and meshes share indexes with the left, right, back, forward, up directions in
     * createWalls.
     */
    private final Body[] wallBodies = new Body[5];
    private PlaneGeometry wallGeometry;
    private CameraFadeMaterial wallMaterial;
    private final Mesh[] wallMeshes = new Mesh[5];

    public PhysicsManager(MainActivity activity) {
        this.activity = activity;
        this.world.setSleepSpeedLimit(6f);
        this.world.setGravity(0, GRAVITY, 0);
        this.world.broadphase.tree.setFattenFactor(8);

        // Walls come first: createWalls may expand the visual grid, and it fixes the ground body
        // before any other body is added.
        createWalls();
        createCharacterBody();

        if (activity.hasTerrain()) {
            TerrainManager terrainManager = activity.getTerrainManager();
            // The heightfield takes the terrain's height samples and the spacing between them, and
            // the body is also handed to the terrain manager.
            HeightfieldShape shape = new HeightfieldShape(terrainManager.getHeightMapAsFloatArray(), terrainManager.getElementSize());
            Body body = new Body();
            body.addShape(shape);
            terrainManager.setBody(body);
            world.addBody(body);
        }
    }

    private void createCharacterBody() {
        ControllableCharacter character = activity.getControllableCharacter();

        // The character body gets its mass and shapes from the piece's collider description and is
        // linked to the collider mesh for visual updates.
        CharacterBody characterBody = new CharacterBody();
        characterBody.setTag(character.pieceView);
        characterBody.setMass(character.pieceView.colliderShape.mass);

        for (Shape shape : character.pieceView.colliderShape.shapes) {
            characterBody.addShape(shape);
        }

        characterBody.setVisualObject(character.pieceView.colliderMesh);
        characterBody.setJumpSpeed(character.piece.getJumpSpeed());
        characterBody.setFallSpeed(-2560f);
        world.addBody(characterBody);

        // Must be set before createEquipmentShapes, which adds the equipment shapes to
        // pieceView.body.
        character.pieceView.body = characterBody;

        createEquipmentShapes(character.pieceView);
    }

    private void createEquipmentShapes(PieceView pieceView) {
        SkinnedMesh characterMesh = (SkinnedMesh) pieceView.viewMesh;
        // Refreshes the mesh matrix before bone root transforms are read below.
        characterMesh.updateMatrix();

        ControllableCharacter character = activity.getControllableCharacter();
        ArrayList<ShapeChild> equipmentShapeChildren = new ArrayList<>();

        for (int i = 0; i < characterMesh.getChildCount(); i++) {
            Object3D child = characterMesh.getChildAt(i);

            if (child.getTag() instanceof Equipment) {
                Equipment equipment = (Equipment) child.getTag();

                // Gun colliders are added only for the controlled character; other characters skip
                // them.
                if (equipment.category == Equipment.Category.GUN && pieceView != character.pieceView) {
                    continue;
                }

                Shape[] shapes = equipment.getColliderShapes();

                if (shapes != null) {
                    Bone bone = characterMesh.getBoneWithAttachedObject(child);

                    if (bone != null) {
                        for (Shape shape : shapes) {
                            // Each equipment shape is placed at its bone's root transform; the tag
                            // keeps the attached object at index 0 and the bone at index 1.
                            ShapeChild shapeChild = pieceView.body.addShape(shape, bone.getRootPosition(), bone.getRootQuaternion());
                            shapeChild.setTag(new Object[]{child, bone});
                            equipmentShapeChildren.add(shapeChild);
                        }
                    }
                }
            }
        }

        if (!equipmentShapeChildren.isEmpty()) {
            // On every visual update the listener copies each bone's current root position and
            // rotation into its shape child, so equipment colliders follow the animation.
            pieceView.body.setOnUpdateVisualObjectListener(dt -> {
                for (ShapeChild shapeChild : equipmentShapeChildren) {
                    Bone bone = (Bone) ((Object[]) shapeChild.getTag())[1];
                    bone.getRootPosition(shapeChild.position);
                    bone.getRootQuaternion(shapeChild.quaternion);
                }
            });
        }
    }

    protected void createBody(Object3D visualObject) {
        PieceView pieceView = (PieceView) visualObject.getTag();

        // Pieces without a collider get no body at all.
        if (pieceView.colliderShape.type == Piece.ColliderType.NONE) {
            return;
        }

        boolean isCharacter = pieceView.piece instanceof CharacterPiece;
        Body body = new Body();
        body.setTag(pieceView);

        // Vehicle pieces, non-dynamic pieces and characters are placed at the visual object's
        // transform; of these, only characters and door-mode pieces become kinematic.
        if (pieceView.isVehiclePiece() || !pieceView.isDynamic() || isCharacter) {
            if (isCharacter || pieceView.piece.getInteractionMode() == Interaction.Mode.DOOR) {
                body.setType(Body.Type.KINEMATIC);
            }

            body.position.copy(visualObject.position);
            body.quaternion.copy(visualObject.quaternion);
        } else {
            // Free dynamic pieces drive their mesh instead, through the visual object and the
            // update listener.
            body.setType(Body.Type.DYNAMIC);
            body.setMass(pieceView.colliderShape.mass);
            body.setVisualObject(visualObject);
            body.setAllowSleep(true);
            body.setOnUpdateVisualObjectListener(dt -> pieceView.updateViewMeshTransform());
        }

        for (Shape shape : pieceView.colliderShape.shapes) {
            body.addShape(shape);
        }

        // Assigned before createEquipmentShapes needs it. Characters never take the dynamic
        // branch, so the equipment listener does not replace the listener set there.
        pieceView.body = body;

        if (isCharacter) {
            createEquipmentShapes(pieceView);
        }

        world.addBody(body);
    }

    private void createWalls() {
        PlaneShape shape = new PlaneShape();
        VisualGrid visualGrid = activity.getVisualGrid();

        // Without terrain the grid is grown to include a degenerate box at the 0x8000 vector, so
        // its size is final before it is read below.
        if (!activity.hasTerrain()) {
            Vector3 bound = new Vector3(0x8000);
            visualGrid.expand(new Box3(bound, bound));
        }

        float gridSize = visualGrid.getSize();

        // Each wall plane is twice the grid size on a side, so it spans the whole grid width, and
        // is split into 8 by 8 segments.
        wallGeometry = new PlaneGeometry(2 * gridSize, 2 * gridSize, 8, 8);

        Texture fadeTexture = DataTexture.createStripeTexture(12, 192, 0xff000000, 0xffffffff, true);
        fadeTexture.setFlipY(false);
        fadeTexture.setWrapMode(WrapMode.REPEAT);
        fadeTexture.setFilter(Filter.NEAREST);
        fadeTexture.scale.set(gridSize / 256);

        GLRenderer renderer = activity.getRenderer();
        wallMaterial = new CameraFadeMaterial();
        // The fade distance matches the cull distance of frustum index 2, which the wall meshes
        // also use.
        wallMaterial.setMaxDistance(renderer.getFrustumAt(2).getCullDistance());
        wallMaterial.setTexture(fadeTexture);
        wallMaterial.setOpacity(0.1f);
        wallMaterial.setFog(true);

        // A single PlaneShape instance is shared by the ground and all five walls; the ground is
        // turned -90 degrees about X.
        groundBody = new Body();
        groundBody.setMass(0);
        groundBody.addShape(shape);

        if (activity.hasTerrain()) {
            // With terrain the ground plane is raised to y = 530.
            groundBody.position.y = 530;
        }

        groundBody.quaternion.rotateX((float) -Math.PI / 2);
        world.addBody(groundBody);

        Scene scene = activity.getScene();

        Vector3[] wallDirections = new Vector3[]{
                Vector3.left, Vector3.right, Vector3.back, Vector3.forward, Vector3.up
        };

        for (int i = 0; i < 5; i++) {
            wallMeshes[i] = new Mesh(wallGeometry, wallMaterial);
            // Each mesh faces the negated direction, that is, back toward the centre.
            wallMeshes[i].quaternion.lookAt(wallDirections[i].clone().negate());
            // Side walls sit gridSize from the origin (with gridSize 1000, the left wall is 1000
            // along Vector3.left); the top is placed at 50000 instead.
            wallMeshes[i].position.copy(wallDirections[i]).multiply(wallDirections[i] != Vector3.up ? gridSize : 50000f);
            wallMeshes[i].setFrustumCulling(Object3D.FrustumCulling.BOUNDING_BOX);
            wallMeshes[i].setRenderOrder(1);
            wallMeshes[i].setCullDistanceIndex(2);
            scene.addChild(wallMeshes[i]);

            wallBodies[i] = new Body();
            // Zero mass, and the wall mesh is attached as the body's visual object.
            wallBodies[i].setMass(0);
            wallBodies[i].addShape(shape);
            wallBodies[i].setVisualObject(wallMeshes[i]);
            world.addBody(wallBodies[i]);
        }
    }

    public void destroy() {
        wallMaterial.getTexture().onDestroy();
        wallGeometry.onDestroy();

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");

        // Pending pieces are erased now instead of waiting for their deadline or for sleep.
        for (PieceView pieceView : destroyedPieces) {
            eraserTool.erase(pieceView);
        }

        if (activity.hasTerrain()) {
            activity.getTerrainManager().setBody(null);
        }

        destroyedPieces.clear();

        for (Mesh wallMesh : wallMeshes) {
            wallMesh.remove();
        }

        wallMaterial = null;
        wallGeometry = null;
    }

    public void update(float dt) {
        world.step(dt);

        float elapsedTime = activity.getRenderer().clock.getElapsedTime();

        // Iterates backwards so remove(i) does not shift entries that are still unvisited.
        for (int i = destroyedPieces.size() - 1; i >= 0; i--) {
            PieceView pieceView = destroyedPieces.get(i);
            float timeToDestroy = (float) pieceView.getAttribute("timeToDestroy");

            // A positive time erases the piece once the clock reaches it (delay 3 at elapsed 10
            // gives 13). A zero time waits until the body sleeps.
            if ((timeToDestroy > 0f && elapsedTime >= timeToDestroy) || (timeToDestroy == 0f && pieceView.body.isSleeping())) {
                ((EraserTool) activity.tools.get("eraser")).erase(pieceView);
                destroyedPieces.remove(i);
            }
        }
    }

    public Body getGroundBody() {
        return groundBody;
    }

    public Body[] getWallBodies() {
        return wallBodies;
    }

    public void destroyPiece(PieceView pieceView, int delay) {
        if (pieceView.isDestroyed()) {
            return;
        }

        // Non-dynamic bodies are erased at once and never enter the queue.
        if (pieceView.body.getType() != Body.Type.DYNAMIC) {
            ((EraserTool) activity.tools.get("eraser")).erase(pieceView);
        } else {
            float elapsedTime = activity.getRenderer().clock.getElapsedTime();
            // A delay of 0 or less stores 0f, which means "erase when asleep".
            pieceView.setAttribute("timeToDestroy", delay > 0 ? elapsedTime + delay : 0f);

            if (pieceView.isVehiclePiece()) {
                String vehicleId = pieceView.getAttribute("buildingID").toString();
                ControllableVehicle controllableVehicle = activity.getControllableVehicleById(vehicleId);

                // The piece is detached from its vehicle except in vehicle creator mode, and it
                // loses its building ID in either case.
                if (controllableVehicle != null && !activity.isVehicleCreatorMode()) {
                    controllableVehicle.removePiece(pieceView);
                }

                pieceView.removeAttribute("buildingID");
            }

            // Woken so the sleep check in update starts from an awake body rather than erasing an
            // already sleeping piece on the next step.
            pieceView.body.setSleeping(false);
            destroyedPieces.add(pieceView);
        }
    }

    public void convertStaticBodyToDynamic(Body body, Vector3 localPosition, Vector3 hitDirection, float force) {
        // Only static bodies tagged with a PieceView whose piece allows conversion are changed.
        if (!(body.getTag() instanceof PieceView) || body.getType() != Body.Type.STATIC) {
            return;
        }

        PieceView pieceView = (PieceView) body.getTag();

        if (!pieceView.piece.isCanConvertToDynamic()) {
            return;
        }

        // The body leaves the world while its type, mass and callbacks change, and is added back
        // at the end.
        world.removeBody(body);

        float forceMultiplier = 0.01f;
        // The impulse points against hitDirection and is scaled by force * 0.01; a force of 500
        // along (0,0,1) gives (0,0,-5), applied at localPosition.
        Vector3 linearImpulse = hitDirection.clone().multiply(-force * forceMultiplier);

        body.setType(Body.Type.DYNAMIC);
        body.setMass(pieceView.colliderShape.mass);
        body.applyImpulse(linearImpulse, localPosition);

        body.setVisualObject(pieceView.colliderMesh);
        body.setAllowSleep(true);
        body.setOnUpdateVisualObjectListener(dt -> pieceView.updateViewMeshTransform());

        world.addBody(body);
    }

    public Box3 getWorldAABB() {
        float edge = 1e-5f; // margin
        float gridSize = activity.getVisualGrid().getSize() + edge;
        // Spans -grid to +grid on x and z and from just below 0 up to grid on y, each face padded
        // by 1e-5; with grid 1000, x runs from -1000.00001 to 1000.00001.
        return new Box3(-gridSize, -edge, -gridSize, gridSize, gridSize, gridSize);
    }

    public PolyhedronShape getWheelShape(int radius, int bodyWidth, int segments) {
        // One shape per parameter set; radius 20, width 10 and 16 segments give the key
        // "WheelShape-20-10-16".
        String key = "WheelShape-" + radius + "-" + bodyWidth + "-" + segments;

        if (!cachedShapes.containsKey(key)) {
            CylinderGeometry shapeGeometry = new CylinderGeometry(radius, radius, bodyWidth, segments);
            // The cylinder gets a quarter turn about Z before it becomes a polyhedron.
            shapeGeometry.rotateZ(-(float) Math.PI / 2);
            cachedShapes.put(key, new PolyhedronShape(shapeGeometry));
        }

        return (PolyhedronShape) cachedShapes.get(key);
    }
}
