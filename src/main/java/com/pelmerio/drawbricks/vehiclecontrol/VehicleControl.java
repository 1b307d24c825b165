/*
 * Turns one group of pieces into a single physics vehicle and takes it apart again. load()
 * restores each piece's interaction state, centres vehicleMesh on the group bounds, builds the
 * chassis body (a Vehicle subclass body or a plain Body) and reparents every non-wheel piece under
 * vehicleMesh, moving its collision shapes onto the chassis; it then adds engines, wheels and, for
 * fixed-wing aircraft, wings, and registers the result with the physics world and scene. update()
 * runs every frame to damp the chassis in water and advance pieceAnimations. destroy() reverses
 * load, so vehicleBody, vehicleMesh and the pieces' own bodies are shared state that must be set
 * up by load before update or destroy runs.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.collision.DynamicTree;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.animation.WheelPieceAnimation;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.piece.AerialVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.ContinuousTrackPiece;
import com.pelmerio.drawbricks.piece.LandVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehiclePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance per entry of VehicleControlList; the entry at index 0 is treated as the main
 * vehicle both here and in isMain().
 */
public class VehicleControl {

    public final VehicleControlList vehicleControlList;
    public final VehiclePieceGroup group;
    /**
     * Stays null when load() decides this group may not instantiate the vehicle class; the chassis
     * is then a plain Body and wheels may be attached to a connected neighbour's vehicle instead.
     */
    protected Vehicle vehicle;
    /**
     * Chassis body that receives the shapes of every piece; nulled by destroy(), so load() must
     * run again before update().
     */
    protected Body vehicleBody;
    /**
     * Parent of all piece meshes while the vehicle exists; its position is the group AABB centre,
     * so piece and shape offsets are relative to that centre.
     */
    public final Object3D vehicleMesh = new Object3D();

    protected boolean holdsCharacter = false;
    /**
     * Advanced each frame by update() and torn down in destroy().
     */
    public final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>();

    /**
     * Created lazily by getParticleSystem() and disposed in destroy().
     */
    private ParticleSystem particleSystem;
    /**
     * Pieces classified as wings by setupWings(); pruned of destroyed pieces whenever the wing
     * area is recomputed.
     */
    private final ArrayList<PieceView> wingPieces = new ArrayList<>();

    public VehicleControl(VehicleControlList vehicleControlList, VehiclePieceGroup group) {
        this.vehicleControlList = vehicleControlList;
        this.group = group;
    }

    /**
     * Only the collider position is converted here from world to vehicleMesh-local space, in
     * place, before the collider is reparented; the piece's own body is removed from the world
     * because its shapes will ride on the chassis instead.
     */
    private void transformPieceToLocalSpace(PieceView pieceView) {
        Transform.worldPointToLocal(vehicleMesh.position, vehicleMesh.quaternion, pieceView.colliderMesh.position);
        pieceView.colliderMesh.setParent(vehicleMesh);
        if (pieceView.viewMesh != null) vehicleMesh.addChild(pieceView.viewMesh);
        pieceView.updateViewMeshTransform();
        pieceView.body.remove();
    }

    public Body getVehicleBody() {
        return vehicleBody;
    }

    public ViewHolder getViewHolder() {
        return vehicleControlList.manager.viewHolder;
    }

    /**
     * Creates the Vehicle from the configured class and tunes it by kind. Max speed divides by 3.6
     * to convert km/h to m/s and scales by 64: a speedometer maximum of 90 gives 90 * 64 / 3.6 =
     * 1600.
     */
    private void instantiateVehicleClass() {
        vehicle = vehicleControlList.controllableVehicle.vehicleClass.newInstance();
        vehicle.setMaxSpeed(vehicleControlList.manager.viewHolder.speedometer.getMaxSpeed()
                * 64 / 3.6f);

        if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            aerialVehicle.setMaxTorqueForce(500000000);
            aerialVehicle.setTorqueForce(50);
            aerialVehicle.setAutoLevelFactor(0.2f);
            // Groups with main rotor pieces overwrite the aerial defaults set just above, so the
            // order of these setters matters.
            if (group.numMainRotorPieces > 0) {
                aerialVehicle.setThrottleChangeSpeed(0);
                aerialVehicle.setTorqueForce(100);
                aerialVehicle.setYawFactor(1);
                aerialVehicle.setBankedTurnFactor(1.5f);
                aerialVehicle.setAutoLevelFactor(1);
                aerialVehicle.setMaxPitchDegrees(20);
                aerialVehicle.setMaxRollDegrees(20);
            }
        } else if (vehicle instanceof SeaVehicle) {
            // Buoyancy is 3.5 times the configured factor; the centre of mass is lowered by a
            // quarter of the group height, e.g. a height of 128 gives an offset of -32.
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;
            seaVehicle.setSteeringForce(25);
            seaVehicle.setBuoyancyForce(3.5f * vehicleControlList.controllableVehicle.getBuoyancyFactor());
            seaVehicle.setCenterOfMassOffsetY(-group.aabb.getSize().y * 0.25f);

            // A water mesh is attached only when the activity has terrain and that terrain
            // supplies one.
            if (vehicleControlList.manager.activity.hasTerrain()) {
                WaterMesh waterMesh = vehicleControlList.manager
                        .activity.getTerrainManager().getWaterMesh();
                if (waterMesh != null) seaVehicle.setWaterMesh(waterMesh);
            }
        }
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Search the wings or the structures designed for vertical and horizontal stabilization.
     */
    private void setupWings() {
        // Wheels and engines, beacon lights and pieces taller than 64 are never wings. A piece
        // qualifies when its bounding box centre lies within the middle third along z and the box
        // reaches past a third of the group width on either side: with group size x 300 and z 600
        // the limits are 100 and 200, so a piece centred at z 50 and spanning x 80 to 150 is a
        // wing.
        wingPieces.clear();
        Box3 aabb = new Box3();

        Vector3 size = group.aabb.getSize();
        float maxZ = size.z / 3;
        float maxX = size.x / 3;

        for (PieceView pieceView : group.pieces) {
            if (pieceView.piece instanceof VehiclePiece ||
                    pieceView.piece instanceof BeaconLightPiece ||
                    pieceView.height > 64) continue;

            pieceView.computeBoundingBox(aabb);

            float z = (aabb.min.z + aabb.max.z) * 0.5f;
            if (z <= maxZ && z >= -maxZ && (aabb.min.x < -maxX || aabb.max.x > maxX)) {
                pieceView.setAttribute("isWing", true);
                wingPieces.add(pieceView);
            }
        }
        updateWingArea();
    }

    /**
     * Requires the vehicle to be an AerialVehicle because of the cast at the end. Iterating
     * backwards lets destroyed pieces be removed without skipping the next element.
     */
    protected void updateWingArea() {
        Box3 aabb = new Box3();
        float minX = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        PieceView pieceView;
        for (int i = wingPieces.size() - 1; i >= 0; --i) {
            pieceView = wingPieces.get(i);

            if (pieceView.isDestroyed()) {
                wingPieces.remove(i);
            } else {
                pieceView.computeBoundingBox(aabb);

                minX = Math.min(minX, aabb.min.x);
                maxX = Math.max(maxX, aabb.max.x);
                minZ = Math.min(minZ, aabb.min.z);
                maxZ = Math.max(maxZ, aabb.max.z);
            }
        }

        // Multiplying by 0.03125 and dividing by 32 scales each span by 1/1024, so spans of 512 by
        // 256 give an area of 0.5 * 0.25 = 0.125. With no wing pieces the extents stay at the
        // float limits, the subtraction overflows to infinity, and the checks below reset it to 0.
        float width = (maxX - minX) * 0.03125f / 32;
        float depth = (maxZ - minZ) * 0.03125f / 32;
        if (Float.isInfinite(width)) width = 0;
        if (Float.isInfinite(depth)) depth = 0;
        ((AerialVehicle) vehicle).setWingArea(Math.max(0.00001f, width * depth));
    }

    /**
     * Pieces without a body are skipped. The chassis receives the same ShapeChild instances as the
     * piece body, which is why restorePieceToScene() can find them again and remove them.
     */
    private void transformAllPiecesToLocalSpace(ArrayList<PieceView> pieceViews) {
        for (PieceView pieceView : pieceViews) {
            if (pieceView.body == null) continue;

            transformPieceToLocalSpace(pieceView);

            // Adds all the body shapes.
            for (ShapeChild shapeChild : pieceView.body.children) {
                Object tag = shapeChild.shape.getTag();

                // Shapes whose tag prints as "IGNORE" stay off the chassis and therefore add no
                // collision to the vehicle.
                if (tag != null && tag.toString().equals("IGNORE")) continue;

                // Tagging the shape with its PieceView lets chassis contacts be traced back to the
                // piece; its offset becomes the piece's local pose under vehicleMesh.
                shapeChild.setTag(pieceView);
                shapeChild.position.copy(pieceView.colliderMesh.position);
                shapeChild.quaternion.copy(pieceView.colliderMesh.quaternion);

                vehicleBody.children.add(shapeChild);
            }
        }
    }

    /**
     * Must run after transformAllPiecesToLocalSpace(), because engine poses are read from the
     * collider meshes' local transforms. Only aerial and sea vehicles get engine objects here;
     * land vehicles drive through wheel engine force in createWheel().
     */
    private void createEngines() {
        if (group.enginePieces.isEmpty()) return;

        vehicleControlList.manager.characterControl.particleSystems.createExplosionParticleEmitters();

        if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;

            for (PieceView pieceView : group.enginePieces) {
                AerialVehicleEnginePiece piece = (AerialVehicleEnginePiece) pieceView.piece;

                VehicleEngine engine = new VehicleEngine();
                AerialVehicleEnginePiece.Category category = piece.getCategory();

                // A main rotor hovers with a rotation cap of 1.4; an unpowered piece drops
                // throttle and caps at 0.4, and that cap wins when both apply because it is set
                // later.
                if (category == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                    engine.setHover(true);
                    engine.setMaxRotationVelocity(1.4f);
                }

                if (!piece.isPowered(pieceView)) {
                    engine.setUseThrottle(false);
                    engine.setMaxRotationVelocity(0.4f);
                }

                engine.setTag(pieceView);
                engine.setEngineForce(piece.calculateEngineForce(pieceView));
                engine.setForwardAxis(piece.getForwardAxis(pieceView)
                        .applyQuaternion(pieceView.colliderMesh.quaternion));
                engine.localPosition.x = pieceView.colliderMesh.position.x;
                engine.localQuaternion.copy(pieceView.colliderMesh.quaternion);
                engine.setVisualObject(pieceView.getAnimationObject());

                // Every category except jet engines hands its piece's shapes to the engine.
                if (category != AerialVehicleEnginePiece.Category.JET_ENGINE) {
                    engine.setShapes(pieceView.body.children);
                }

                aerialVehicle.addEngine(engine);

                vehicleControlList.onAddEngine(engine);
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;

            for (PieceView pieceView : group.enginePieces) {
                VehicleEnginePiece piece = (VehicleEnginePiece) pieceView.piece;
                // Sea engine pieces need at least one marker; the first marker's centre, offset by
                // the piece's local position, is the thrust point.
                Marker marker = piece.getMarkers().get(0);

                VehicleEngine engine = new VehicleEngine();
                engine.setTag(pieceView);
                engine.setEngineForce(piece.calculateEngineForce(pieceView));
                engine.setForwardAxis(piece.getForwardAxis(pieceView).applyQuaternion(pieceView.colliderMesh.quaternion));
                engine.localQuaternion.copy(pieceView.colliderMesh.quaternion);
                marker.getCenter(engine.localPosition).add(pieceView.colliderMesh.position);
                engine.setVisualObject(pieceView.getAnimationObject());

                seaVehicle.addEngine(engine);
                vehicleControlList.onAddEngine(engine);
            }
        }
    }

    /**
     * Debug helper that draws each shape of the piece relative to the chassis body.
     */
    private void drawEngineShapes(PieceView pieceView, float delta) {
        for (ShapeChild shapeChild : pieceView.body.children) {
            DebugDraw.drawShape(vehicleControlList.manager.activity.getScene(), vehicleBody, shapeChild);
        }
    }

    /**
     * Builds one VehicleWheel for one "Wheel" marker. The marker centre, transformed by the piece
     * view mesh pose, is the wheel position, and every shape made here is added to the chassis.
     */
    private void createWheel(
            Vehicle vehicle,
            PieceView pieceView,
            Marker marker,
            Object3D viewMesh,
            boolean calculateWheelPosition) {
        // Calculates the correct wheel position.
        Vector3 wheelPosition = marker.getCenter();
        wheelPosition.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

        VehicleWheel wheel = new VehicleWheel();
        wheel.setTag(vehicle);
        wheel.setChassisBody(vehicleBody);

        float wheelRadius = marker.getRadius();

        // Adds the wheel shape.
        if (pieceView.colliderShape.type == Piece.ColliderType.MODEL) {
            wheel.setSteeringEnabled(false);

            int index = 0;
            List<ShapeChild> wheelShapes = new ArrayList<>();

            for (Marker m : pieceView.piece.getMarkers()) {
                if (!m.name.equals("ColliderShape")) continue;

                if (m.tag.isEmpty() || !m.tag.equals(marker.tag)) {
                    index++;
                    continue;
                }

                Vector3 worldCenterPosition = new Vector3();
                PolyhedronShape polyhedronShape = (PolyhedronShape) pieceView.body.children.get(index).shape;
                // The vertices are cloned so the piece's original polyhedron stays untouched when
                // the copy is re-centred on the wheel.
                Vector3[] vertices = ArrayUtils.clone(polyhedronShape.vertices);

                // Transforms the collider vertices to have the origin at the wheel center position.
                Transform.center(vertices, worldCenterPosition);
                worldCenterPosition.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

                Transform.worldPointToLocal(wheelPosition, pieceView.viewMesh.quaternion, worldCenterPosition);
                Transform.translate(vertices, worldCenterPosition.x, worldCenterPosition.y, worldCenterPosition.z);

                ShapeChild shapeChild = new ShapeChild(new PolyhedronShape(vertices, polyhedronShape.faces), wheelPosition, null);
                shapeChild.setTag(wheel);
                wheelShapes.add(shapeChild);
                vehicleBody.children.add(shapeChild);

                index++;
            }
            wheel.setShapes(wheelShapes);
        } else {
            // Non-MODEL wheels use a generated shape whose radius is 80% of the marker radius,
            // floored: a radius of 25 gives 20.
            wheel.setSteeringEnabled(true);

            PolyhedronShape shape = vehicleControlList.manager
                    .physicsManager.getWheelShape(Mathf.floor(wheelRadius * 0.8f), pieceView.width, 12);
            ShapeChild shapeChild = new ShapeChild(shape, wheelPosition, null);
            shapeChild.setTag(wheel);
            wheel.setShapes(Collections.singletonList(shapeChild));
            vehicleBody.children.add(shapeChild);
        }

        boolean isLandVehicle = vehicle instanceof LandVehicle;
        if (isLandVehicle) {
            wheel.setEngineForce(((VehicleWheelPiece) pieceView.piece)
                    .calculateEngineForce(group, pieceView));
        }

        // Taking abs and then negating makes every component zero or negative, so mirrored pieces
        // share one axis: a piece turned 180 degrees about y maps (-1,0,0) to (1,0,0), then back
        // to (-1,0,0).
        wheel.setRightAxis(new Vector3(-1, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion).abs().negate());
        wheel.setRadius(marker.getRadius());
        // Friction slip is 2 for continuous tracks on land vehicles, 1 for ordinary land wheels
        // and 0.3 for any other vehicle kind.
        wheel.setFrictionSlip(isLandVehicle ? (calculateWheelPosition ? 2 : 1) : 0.3f);
        wheel.setRollInfluence(0.1f);
        wheel.localPosition.copy(wheelPosition);
        wheel.localQuaternion.copy(pieceView.viewMesh.quaternion);
        wheel.setVisualObject(viewMesh, !calculateWheelPosition);

        //noinspection unchecked
        ((ArrayList<VehicleWheel>) pieceView.getAttribute("wheels")).add(wheel);

        ContactMaterial wheelContactMaterial = vehicleControlList.manager.wheelContactMaterial;
        // Train wheels switch to the train contact material with no roll influence or friction
        // slip; on land vehicles they also double gravity and add strong auto-levelling. The
        // material is applied to the shapes only after this choice.
        if (((VehicleWheelPiece) pieceView.piece).isTrainWheel()) {
            wheelContactMaterial = vehicleControlList.manager.trainWheelContactMaterial;
            wheel.setRollInfluence(0);
            wheel.setFrictionSlip(0);

            if (isLandVehicle) {
                vehicle.setGravityMultiplier(2);
                ((LandVehicle) vehicle).setAutoLevelForce(500);
            }
        }

        for (ShapeChild shapeChild : wheel.getShapes()) {
            shapeChild.setContactMaterial(wheelContactMaterial);
        }

        vehicle.addWheel(wheel);
    }

    private void drawWheel(VehicleWheel wheel, float delta) {
        DebugDraw.drawWheel(vehicleControlList.manager.activity.getScene(), wheel);
    }

    /**
     * Wheel pieces were left out of the chassis in load(), so they are moved into local space
     * here. The wheels use this control's body as chassis even when they join a neighbour's
     * vehicle.
     */
    @SuppressWarnings("unchecked")
    private void createWheels() {
        // Return if there are no wheels to combine.
        if (group.wheelPieces.isEmpty()) return;

        // If the vehicle is still null, try to combine the weels with an existing vehicle.
        Vehicle vehicle = this.vehicle;
        // A subgroup without its own vehicle borrows the closest connected one; registering it in
        // the master's subgroups ties its removal to the master.
        if (vehicle == null && group.isSubgroup()) {
            VehicleControl closestVehicleControl = ConstraintManager.findClosestConnectedVehicle(vehicleControlList, this);
            if (closestVehicleControl != null) {
                vehicle = closestVehicleControl.vehicle;

                // Adds this weel group to the subgroups to be removed when removing the master group.
                closestVehicleControl.group.subgroups.add(group);
            }
        }

        // Without any vehicle no wheel is created, and the wheel pieces keep their own bodies.
        if (vehicle == null) return;

        // Load the engine sounds.
        if (vehicle instanceof LandVehicle) {
            if (!group.enginePieces.isEmpty()) {
                for (PieceView pieceView : group.enginePieces) {
                    if (pieceView.piece instanceof LandVehicleEnginePiece) {
                        if (!pieceView.hasAttribute("config")) continue;
                        String engineSound = VehicleEnginePiece.getSoundName(pieceView);
                        vehicleControlList.manager.soundHandler
                                .addSound(engineSound, "sounds/" + engineSound + ".ogg", true);
                    }
                }
            }

            String engineSound = group.numMotorcyclePieces > 0 ? "land_vehicle_engine_5" : "land_vehicle_engine_1";
            vehicleControlList.manager.soundHandler.addSound(engineSound, "sounds/" + engineSound + ".ogg", true);
        }

        vehicleControlList.manager.soundHandler.addSound("skid", "sounds/skid.ogg", true);

        // Initializes the wheel animation.
        pieceAnimations.add(new WheelPieceAnimation(this));

        for (PieceView pieceView : group.wheelPieces) {
            transformPieceToLocalSpace(pieceView);
            // A fresh list per piece; createWheel() appends every wheel built from this piece to
            // it.
            pieceView.setAttribute("wheels", new ArrayList<VehicleWheel>(1));

            // If collider is at markers, add collider shape markers.
            if (pieceView.colliderShape.type == Piece.ColliderType.MODEL) {
                int index = 0;
                for (Marker m : pieceView.piece.getMarkers()) {
                    if (!m.name.equals("ColliderShape")) continue;

                    if (m.tag.isEmpty()) {
                        ShapeChild shapeChild = pieceView.body.children.get(index);
                        shapeChild.position.copy(pieceView.colliderMesh.position);
                        shapeChild.quaternion.copy(pieceView.colliderMesh.quaternion);
                        vehicleBody.children.add(shapeChild);
                    }
                    index++;
                }
            }

            boolean calculateWheelPosition = pieceView.piece instanceof ContinuousTrackPiece;
            if (calculateWheelPosition) {
                byte elementCount = ((ContinuousTrackPiece) pieceView.piece).getElementCount();
                for (Marker m : pieceView.piece.getMarkers()) {
                    if (m.name.equals("Wheel")) {
                        // Adds the fist group of wheels element count to the animation objects of the continuous tracks, as the first group are the bigger wheels.
                        createWheel(vehicle, pieceView, m, pieceView.getAnimationObjectAt(m.groups[0] + elementCount), true);
                    }
                }
            } else {
                for (Marker m : pieceView.piece.getMarkers()) {
                    if (m.name.equals("Wheel")) {
                        // Skinned wheel meshes rotate the marker's bone; other wheels rotate the
                        // whole view mesh.
                        if (pieceView.viewMesh instanceof SkinnedMesh) {
                            createWheel(vehicle, pieceView, m, pieceView.getAnimationObjectAt(m.boneIndex), false);
                        } else {
                            createWheel(vehicle, pieceView, m, pieceView.viewMesh, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * The matrix is refreshed first so that the world transforms read in restorePieceToScene()
     * reflect the vehicle's current pose. The attributes added during load are removed so a later
     * load starts clean.
     */
    private void restoreAllPiecesToScene() {
        vehicleMesh.updateMatrix();

        for (PieceView pieceView : group.pieces) {
            if (pieceView.body == null) continue;

            pieceView.removeAttribute("wheels");
            pieceView.removeAttribute("connectedPieces");
            pieceView.removeAttribute("isWing");

            restorePieceToScene(pieceView);

            // Adds the body to the world.
            pieceView.body.position.copy(pieceView.colliderMesh.position);
            pieceView.body.quaternion.copy(pieceView.colliderMesh.quaternion);
            pieceView.body.computeAABB();

            vehicleControlList.manager.physicsManager.world.addBody(pieceView.body);
        }
    }

    /**
     * Calculates vehicle exiting position based on the vehicle bounds.
     */
    protected Vector3 computeExitPosition() {
        ControllableCharacter character = vehicleControlList.manager.characterControl.controllableCharacter;
        Vector3 rotation = vehicleMesh.quaternion.toEulerAngles();

        // Convert from radians to degrees.
        float roll = (float) Math.toDegrees(rotation.z);

        // The small extra margin keeps the character box from touching the vehicle bounds exactly.
        float offset = character.pieceView.body.aabb.getRadius() + 0.00001f;
        Vector3 directions[] = {
                Vector3.right,
                Vector3.left,
                Vector3.up,
                Vector3.down,
                Vector3.forward,
                Vector3.back
        };

        Vector3 pieceSize = new Vector3();
        Vector3 mass = new Vector3();
        Quaternion quaternion = new Quaternion().setFromEulerAngles(0, rotation.y, 0);
        Body groundBody = vehicleControlList.manager.physicsManager.getGroundBody();
        Body[] wallBodies = vehicleControlList.manager.physicsManager.getWallBodies();
        Box3 worldAABB = vehicleControlList.manager.physicsManager.getWorldAABB();

        // Creates a query in dynamic tree to check if there are any object near the character.
        final boolean[] hasCollision = new boolean[]{false};
        DynamicTree.OnQueryListener queryListener = node -> {
            hasCollision[0] = !(((Body) node.userData).getTag() instanceof VehicleControl)
                    && node.userData != groundBody && !ArrayUtils.contains(wallBodies, node.userData);
            return !hasCollision[0];
        };

        for (int i = 0; i < 6; ++i) {
            Vector3 direction = directions[i];

            group.aabb.getSize(pieceSize);
            // Half of the group size plus the margin on both sides, kept only along the
            // direction's axis: a size of (100,60,200) with offset 10 gives (60,40,110), and the x
            // direction keeps 60.
            pieceSize.add(offset * 2).divide(2).multiply(direction);

            mass.copy(pieceSize);
            mass.applyQuaternion(vehicleMesh.quaternion).add(vehicleMesh.position);

            // While the vehicle is nearly upright (roll within 6 degrees) the point is raised to
            // at least the chassis bottom plus the margin, so the character is not placed below
            // the vehicle.
            if (roll >= -6 && roll <= 6) mass.y = Math.max(vehicleBody.aabb.min.y + offset, mass.y);

            // Creates the character bounding box used to check if there are any collided.
            Box3 aabb = new Box3();
            aabb.setFromSize(character.piece.getWidth(), character.piece.getHeight(), character.piece.getDepth());
            // The character box follows the vehicle's yaw only, so the character stands upright
            // even when the vehicle is pitched.
            aabb.transform(mass, quaternion);

            if (worldAABB.contains(aabb)) {
                hasCollision[0] = false;

                vehicleControlList.manager.physicsManager.world.broadphase.query(aabb, queryListener);

                if (!hasCollision[0]) return mass;
            }
        }

        return mass;
    }

    /**
     * Removes all particle systems, animations, bodies and meshes from scene and world.
     * This method doesn't dispose the vehicle view pieces.
     */
    public void destroy() {
        // The order matters: the pieces are restored while vehicleBody is still set, because
        // restorePieceToScene() removes shapes from it, and the mesh is removed only after its
        // children have been moved back to the scene.
        group.vehicleConnections.clear();
        vehicleBody.setTag(null);
        vehicleBody.remove();

        for (PieceAnimation pieceAnimation : pieceAnimations) {
            pieceAnimation.onDestroy();
        }
        pieceAnimations.clear();

        restoreAllPiecesToScene();

        if (particleSystem != null) {
            particleSystem.onDestroy();
            particleSystem = null;
        }

        vehicleMesh.setTag(null);
        vehicleMesh.remove();

        vehicleBody = null;
        vehicle = null;
    }

    /**
     * Initializes all animation pieces.
     */
    protected void setupAnimationPieces() {
        // Each piece that listens for animations gets a callback with the manager and this
        // control.
        for (PieceView pieceView : group.pieces) {
            if (pieceView.piece instanceof PieceAnimationListener) {
                ((PieceAnimationListener) pieceView.piece).onCreateAnimation(vehicleControlList.manager, this, pieceView);
            }
        }
    }

    /**
     * Creates the vehicle view mesh, body, engines and possibly wheels.
     */
    public void load() {
        // Steps run in a fixed order: pieces move into local space before engines and wheels read
        // their local poses, and all shapes are on the chassis before the mass properties are
        // computed.
        Scene scene = vehicleControlList.manager.activity.getScene();
        ArrayList<PieceView> pieceViews = new ArrayList<>();

        // Removes the wheels from the body list which will be added separately and sets up the pieces' interaction states.
        for (PieceView pieceView : group.pieces) {
            InteractionManager interactionManager = vehicleControlList.manager.characterControl.getInteractionManager();

            if (interactionManager != null) {
                interactionManager.restorePieceState(pieceView, false);
            }

            if (!(pieceView.piece instanceof VehicleWheelPiece)) {
                pieceViews.add(pieceView);
            }
        }

        group.computeAABB();
        group.aabb.getCenter(vehicleMesh.position);
        vehicleMesh.updateMatrix();
        vehicleMesh.setTag(this);

        // Only groups allowed to instantiate a vehicle class, or the main control, get a Vehicle;
        // any other group gets a plain Body.
        if (group.canInstantiateVehicleClass()
                || this == vehicleControlList.vehicleControls[0]) {
            instantiateVehicleClass();
        }

        if (this.vehicle != null) {
            vehicleBody = vehicle.getBody();
        } else {
            vehicleBody = new Body();
        }

        vehicleBody.setTag(this);
        vehicleBody.setMass(group.totalMass);
        vehicleBody.setVisualObject(vehicleMesh);

        // Adds all the pieces around the vehicle mesh.
        transformAllPiecesToLocalSpace(pieceViews);

        createEngines();
        createWheels();

        if (vehicle instanceof AerialVehicle && group.numMainRotorPieces == 0) {
            setupWings();
        }

        if (vehicle instanceof LandVehicle) {
            // Motorcycles auto-level with 100 per wheel piece, e.g. 200 for two wheels.
            if (group.numMotorcyclePieces > 0) {
                // Auto level motorcycle.
                ((LandVehicle) vehicle).setAutoLevelForce(group.wheelPieces.size() * 100);
            }
        }

        vehicleBody.updateMassProperties();
        vehicleBody.setAABBNeedsUpdate(true);

        // A Vehicle registers its own body with the world; a plain Body is added directly.
        if (vehicle != null) {
            vehicle.addToWorld(vehicleControlList.manager.physicsManager.world);
        } else {
            vehicleControlList.manager.physicsManager.world.addBody(vehicleBody);
        }

        scene.addChild(vehicleMesh);
    }

    public void update(float delta) {
        if (particleSystem != null) {
            particleSystem.update(delta);
        }

        float submergedFactor = 1;
        boolean hasTerrain = vehicleControlList.manager.activity.hasTerrain();
        // Without terrain the factor stays 1, so there is no damping and animations run at full
        // speed.
        if (hasTerrain) {
            submergedFactor = vehicleControlList.manager.activity.getTerrainManager()
                    .getSubmergedFactor(vehicleBody.aabb);

            // Reduces the velocity when the vehicle is in the water.
            if (submergedFactor < 1) {
                // The velocity is scaled by 1.85 times the submerged factor, capped at 1: a factor
                // of 0.4 scales it by 0.74 each frame, while 0.6 gives 1.11, clamped to 1, so
                // there is no damping.
                vehicleBody.linearVelocity.multiply(Math.min(1.85f * submergedFactor, 1));
            }
        }

        // Updates the animations pieces.
        for (PieceAnimation pieceAnimation : pieceAnimations) {
            // Submerged vehicles animate proportionally slower.
            pieceAnimation.update(delta * submergedFactor);
        }
    }

    /**
     * Removes the piece bodies from the vehicle and transfers them back to the scene.
     */
    protected void restorePieceToScene(PieceView pieceView) {
        // The world pose is read before the collider is reparented to the scene, while it is still
        // expressed under vehicleMesh.
        Scene scene = vehicleControlList.manager.activity.getScene();

        // Converts from local to world space.
        pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
        pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
        pieceView.colliderMesh.setParent(scene);
        if (pieceView.viewMesh != null) scene.addChild(pieceView.viewMesh);
        pieceView.updateViewMeshTransform();

        // Reset the animation objects transform (skip connector pieces outside the vehicle creator mode).
        if (vehicleControlList.manager.activity.isVehicleCreatorMode()
                || !(pieceView.piece instanceof ConnectorPiece)) {
            pieceView.resetAnimationObjectTransform();
        }

        // Removes shapes from vehicle body.
        for (ShapeChild shapeChild : pieceView.body.children) {
            // Shapes are reset to a zero offset, identity rotation and no contact material so that
            // they sit at the origin of the piece's own body again.
            vehicleBody.children.remove(shapeChild);
            shapeChild.position.setZero();
            shapeChild.quaternion.identity();
            shapeChild.setContactMaterial(null);
        }
    }

    /**
     * Created on first request and attached to vehicleMesh so that particles move with the
     * vehicle; destroy() disposes it and a later call creates a new one.
     */
    public ParticleSystem getParticleSystem() {
        if (particleSystem == null) {
            particleSystem = new ParticleSystem(vehicleControlList.manager.activity);
            vehicleMesh.addChild(particleSystem.getObject());
        }
        return particleSystem;
    }

    /**
     * Uses the same test as load() for deciding which control always gets a vehicle class.
     */
    public boolean isMain() {
        return this == vehicleControlList.vehicleControls[0];
    }

}
