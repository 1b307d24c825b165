/*
 * Turns one controllable vehicle's pieces into physics-driven vehicle controls, runs them each
 * frame, and takes pieces out of them at run time. preLoad sorts the pieces into role lists and
 * creates one VehicleControl per piece group, or a single control for the whole vehicle. It must
 * run before load, because load iterates the array it builds. load then loads each control, adds
 * constraints and contact materials when there are several groups, places the meshes and starts
 * the guns. destroyPiece detaches a piece and updates every list, sound and constraint that
 * referred to it. It re-centres and lightens the remaining body, then repeats on neighbours left
 * poorly connected.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.LandVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PistonPiece;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.SocketPiece;
import com.pelmerio.drawbricks.piece.ThrusterPiece;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.gun.GunManagers;
import com.pelmerio.drawbricks.vehiclecreator.StageManager;

import java.util.ArrayList;
import java.util.Collections;

public class VehicleControlList {
    public final VehicleControlManager manager;
    public final ControllableVehicle controllableVehicle;
    /**
     * One entry per piece group, built by createVehicleControls; it stays null until preLoad has
     * run.
     */
    protected VehicleControl[] vehicleControls;
    /**
     * Created only in load when there is more than one control, so every use below checks it for
     * null first.
     */
    protected ConstraintManager constraintManager;
    /**
     * Chosen in setupDriverSeatPiece; it stays null when the vehicle has no chair or motorcycle
     * piece.
     */
    protected PieceView driverSeatPiece;
    protected final GunManagers gunManagers = new GunManagers(this);
    /**
     * This list and the three below are filled by preLoad and pruned again by destroyPiece, so
     * they only ever hold pieces still attached to the vehicle.
     */
    protected final ArrayList<PieceView> instancedPieces = new ArrayList<>();
    protected final ArrayList<PieceView> interactionPieces = new ArrayList<>();
    protected final ArrayList<PieceView> connectorPieces = new ArrayList<>();
    protected final ArrayList<PieceView> activationButtonListeners = new ArrayList<>(0);
    /**
     * Engines grouped by their sound name, so that all engines sharing a sound share one looping
     * sound, which is registered on first use and stopped when the group empties.
     */
    protected final ArrayAssoc<ArrayList<VehicleEngine>> engineMap = new ArrayAssoc<>();
    /**
     * Set at the end of load so that a second call to load does nothing.
     */
    protected boolean loaded = false;

    public VehicleControlList(VehicleControlManager manager, ControllableVehicle controllableVehicle) {
        this.manager = manager;
        this.controllableVehicle = controllableVehicle;
    }

    /**
     * Makes a single pass over the pieces, and a piece can land in several lists, for example a
     * gun that is also instanced. It ends by creating the controls, so vehicleControls exists only
     * once this has run.
     */
    protected void preLoad() {
        for (PieceView pieceView : controllableVehicle.pieces) {
            if (pieceView.piece instanceof VehicleGunPiece) {
                gunManagers.add(pieceView);
            }
            if (pieceView.piece instanceof SocketPiece || pieceView.piece instanceof RotatorPiece
                    || pieceView.piece instanceof PistonPiece) {
                connectorPieces.add(pieceView);
            }
            // Listeners whose activation group is zero or negative are left out and never tracked.
            if (pieceView.piece instanceof ActivationButtonListener &&
                    ((ActivationButtonListener) pieceView.piece).getActivationGroup(manager, pieceView) > 0) {
                activationButtonListeners.add(pieceView);
            }
            Interaction.Mode mode = pieceView.piece.getInteractionMode();
            if (mode == Interaction.Mode.CHAIR || mode == Interaction.Mode.MOTORCYCLE) {
                interactionPieces.add(pieceView);
            }
            if (pieceView.useInstancedMesh) {
                instancedPieces.add(pieceView);
            }
        }
        createVehicleControls();
    }

    protected void load() {
        if (loaded) return;

        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.load();
            // The group's pieces are sorted after the control has loaded and before its animation
            // pieces are set up. setupVehiclePosition takes getPieceAt(0) as the first piece, so
            // this sort decides whose originRot sets the mesh rotation.
            Collections.sort(vehicleControl.group.pieces);
            vehicleControl.setupAnimationPieces();
        }
        if (vehicleControls.length > 1) {
            constraintManager = new ConstraintManager(this);
            constraintManager.init();
        }

        // Contact materials and positions come before the guns are initialised.
        // setupVehiclePosition is also where each body is linked to its mesh.
        addVehicleContactMaterial();
        setupVehiclePosition();
        gunManagers.init();
        loaded = true;
    }

    /**
     * Hides the character, then seats it on the seat piece closest to its current position. Its
     * rotation and position are reset to identity and zero first, because after addChild the mesh
     * is placed relative to the seat's view mesh. For a chair, the marker lookup therefore starts
     * from the local origin.
     */
    protected void setupDriverSeatPiece() {
        manager.characterControl.hideCharacter();

        if (!interactionPieces.isEmpty()) {
            ControllableCharacter controllableCharacter = manager.activity.getControllableCharacter();
            driverSeatPiece = PieceHelper.findClosestPiece(controllableCharacter.mesh.position, interactionPieces);
            if (driverSeatPiece != null) {
                controllableCharacter.mesh.quaternion.identity();
                controllableCharacter.mesh.position.setZero();
                Interaction.Mode mode = driverSeatPiece.piece.getInteractionMode();
                if (mode == Interaction.Mode.CHAIR) {
                    driverSeatPiece.piece.getClosestMarker(controllableCharacter.mesh.position, driverSeatPiece.viewMesh)
                            .getCenter(controllableCharacter.mesh.position);
                    controllableCharacter.mesh.pose("sit_on_chair");
                } else if (mode == Interaction.Mode.MOTORCYCLE) {
                    controllableCharacter.mesh.pose("sit_on_motorcycle");
                }
                controllableCharacter.setEquipmentVisible(Equipment.Section.HEAD, true);
                controllableCharacter.setEquipmentVisible(Equipment.Section.HAND_R, false);
                driverSeatPiece.viewMesh.addChild(controllableCharacter.mesh);
                controllableCharacter.mesh.setVisible(true);
            }
        }

        // Without a seat, the first control is marked as holding the character. Otherwise each
        // control is marked only when its group contains the seat.
        if (driverSeatPiece == null) {
            vehicleControls[0].holdsCharacter = true;
        } else {
            for (VehicleControl vehicleControl : vehicleControls) {
                vehicleControl.holdsCharacter = driverSeatPiece != null && vehicleControl.group.containsPiece(driverSeatPiece);
            }
        }
    }

    /**
     * For each control with wheels, this sets the centre of mass offset from the wheel positions.
     * It then sets the mesh rotation and position, either from the creator stage start or from the
     * poses stored by createVehicleControls.
     */
    private void setupVehiclePosition() {
        Box3 mergedLocalBox = new Box3();
        Box3 localBox = new Box3();
        for (VehicleControl entry : vehicleControls) {
            if (entry.vehicle != null && !entry.vehicle.getWheels().isEmpty()) {
                float lowestWheelPosition = -Float.MAX_VALUE;
                float highestWheelRadius = -Float.MAX_VALUE;
                for (VehicleWheel vehicleWheel : entry.vehicle.getWheels()) {
                    // The wheel transform is refreshed first so that position.y reflects the
                    // current setup.
                    vehicleWheel.updateTransform();
                    // This keeps the largest wheel y across all wheels.
                    lowestWheelPosition = Math.max(lowestWheelPosition, vehicleWheel.position.y);
                    highestWheelRadius = Math.max(highestWheelRadius, vehicleWheel.getRadius());
                }
                float subgroupDistance = 0f;
                if (!entry.group.subgroups.isEmpty()) {
                    // Offset the wheel's lowest position by the distance between the group's
                    // center and subgroup's center.
                    Box3 groupBox = entry.group.aabb.clone();
                    for (VehiclePieceGroup subgroup : entry.group.subgroups) {
                        groupBox.union(subgroup.aabb);
                    }
                    // Example: mesh at y 2 and a merged group box centred at y 1.5 give 0.5. With
                    // a wheel y of 0.4, the offset set below is 0.4 - 2 - 0.5 = -2.1.
                    subgroupDistance = entry.vehicleMesh.position.y - groupBox.getCenter().y;
                }
                entry.vehicle.setCenterOfMassOffsetY(lowestWheelPosition - entry.vehicleMesh.position.y - subgroupDistance);
            }

            if (manager.activity.isVehicleCreatorMode()) {
                StageManager stageManager = manager.activity.getVehicleCreatorManager().getStageManager();
                // In creator mode the mesh position is transformed by the stage start pose, and
                // the stage rotation is multiplied into the mesh rotation.
                entry.vehicleMesh.position.transform(stageManager.startPosition, stageManager.startQuaternion);
                entry.vehicleMesh.quaternion.multiply(stageManager.startQuaternion);
            } else {
                // Otherwise the rotation becomes targetRot times the inverse of originRot, both
                // taken from the group's first piece.
                PieceView firstPiece = entry.group.getPieceAt(0);
                entry.vehicleMesh.quaternion.copy((Quaternion) firstPiece.getAttribute("originRot")).inverse();
                entry.vehicleMesh.quaternion.premultiply((Quaternion) firstPiece.getAttribute("targetRot"));
                mergedLocalBox.makeEmpty();
                // The position is the centre of the union of every piece's size box, placed at its
                // stored target pose. The stored pose attributes are removed as they are read, so
                // each is used once.
                for (PieceView pieceView : entry.group.pieces) {
                    localBox.setFromSize(pieceView.width, pieceView.height, pieceView.depth);
                    Vector3 targetPos = (Vector3) pieceView.getAttribute("targetPos");
                    Quaternion targetRot = (Quaternion) pieceView.getAttribute("targetRot");
                    localBox.transform(targetPos, targetRot);
                    mergedLocalBox.union(localBox);
                    pieceView.removeAttribute("targetPos");
                    pieceView.removeAttribute("targetRot");
                }
                mergedLocalBox.getCenter(entry.vehicleMesh.position);
            }
            // Normalised after the rotation products, before the body is linked to the mesh.
            entry.vehicleMesh.quaternion.normalize();
            // Link the vehicle body to its visual object once the mesh is positioned.
            entry.vehicleBody.setVisualObject(entry.vehicleMesh);
        }
    }

    /**
     * Outside creator mode, this copies each collider mesh's starting pose into the piece
     * attributes, where setupVehiclePosition later reads and removes them. Clones are stored, so
     * later changes to the collider mesh do not change them.
     */
    private void createVehicleControls() {
        if (!manager.activity.isVehicleCreatorMode()) {
            // Store the collider mesh's initial transformation into the pieces. We'll use them to
            // calculate and offset the vehicle position.
            for (PieceView pieceView : controllableVehicle.pieces) {
                pieceView.setAttribute("targetPos", pieceView.colliderMesh.position.clone());
                pieceView.setAttribute("targetRot", pieceView.colliderMesh.quaternion.clone());
            }
        }
        // When the vehicle splits into groups there is one control per group, in group order.
        // Otherwise a single control covers the whole vehicle.
        if (controllableVehicle.separateIntoGroups()) {
            vehicleControls = new VehicleControl[controllableVehicle.groups.size()];
            for (int i = 0; i < vehicleControls.length; i++) {
                vehicleControls[i] = new VehicleControl(this, controllableVehicle.groups.get(i));
            }
        } else {
            vehicleControls = new VehicleControl[]{
                    new VehicleControl(this, controllableVehicle)
            };
        }
    }

    /**
     * Guns update first. Instanced pieces then follow their vehicle's freshly updated matrix, and
     * each control is updated last.
     */
    protected void update(float deltaTime) {
        gunManagers.update(deltaTime);

        if (!instancedPieces.isEmpty()) {
            // First, update the vehicle's mesh matrix to avoid delayed piece movement.
            for (VehicleControl vehicleControl : vehicleControls) {
                vehicleControl.vehicleMesh.updateMatrix();
            }
            // Then, move instanced pieces according to the vehicle movement.
            for (PieceView pieceView : instancedPieces) {
                pieceView.updateViewMeshTransform(true);
            }
        }
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.update(deltaTime);
        }
    }

    /**
     * Uses a default strength of 10, which takes the debris branch below.
     */
    public void destroyPiece(PieceView pieceView) {
        destroyPiece(pieceView, 10);
    }

    /**
     * A strength above zero turns the piece into a free dynamic body moving at the vehicle's
     * velocity at that point. Zero erases it through the eraser tool, and any non-zero value goes
     * to the physics manager instead. Only the first control whose group holds the piece is
     * processed, and an already destroyed piece is ignored.
     */
    public void destroyPiece(PieceView pieceView, int strength) {
        if (pieceView.isDestroyed()) {
            return;
        }
        for (VehicleControl vehicleControl : vehicleControls) {
            // A group of one piece is never searched, so its sole piece cannot be removed here.
            if (vehicleControl.group.pieces.size() == 1) {
                // Groups with a single piece are skipped.
                continue;
            }
            if (vehicleControl.group.containsPiece(pieceView)) {
                if (vehicleControl.vehicleBody.isAABBNeedsUpdate()) {
                    vehicleControl.vehicleBody.computeAABB();
                }
                // The body centre is captured before removal, so correctVehiclePosition can
                // measure how far it moves.
                Vector3 pivotPoint = vehicleControl.vehicleBody.aabb.getCenter();
                vehicleControl.vehicleMesh.updateMatrix();
                vehicleControl.restorePieceToScene(pieceView);

                if (strength > 0) {
                    pieceView.body.setType(Body.Type.DYNAMIC);
                    pieceView.body.setMass(pieceView.colliderShape.mass);
                    pieceView.body.setVisualObject(pieceView.colliderMesh);
                    // The velocity of the vehicle body at the piece's position is written into the
                    // piece's linear velocity, so the debris keeps moving with the vehicle.
                    vehicleControl.vehicleBody.getVelocityAtWorldPoint(pieceView.colliderMesh.position, pieceView.body.linearVelocity);
                    pieceView.body.setAllowSleep(true);
                    pieceView.body.setSleeping(false);
                    pieceView.body.computeAABB();
                    // Keeps the view mesh following the collider as the free body moves.
                    pieceView.body.setOnUpdateVisualObjectListener(body -> pieceView.updateViewMeshTransform());
                    manager.physicsManager.world.addBody(pieceView.body);

                    if (pieceView.piece instanceof VehicleEnginePiece || pieceView.piece instanceof ThrusterPiece) {
                        manager.characterControl.particleSystems.triggerExplosionParticleEmitters(pieceView.colliderMesh.position);
                        // When a Land Vehicle Engine is destroyed, we need to set the engine force
                        // of the wheels related to this engine to 0.
                        if (pieceView.piece instanceof LandVehicleEnginePiece) {
                            // Wheels are linked to an engine through the engine_uid in their
                            // config. Wheels without one read "-1" and keep their force.
                            String engineUID = pieceView.getAttribute("uid").toString();
                            for (PieceView wheelPieceView : vehicleControl.group.wheelPieces) {
                                ContentValues config = wheelPieceView.hasAttribute("config") ? (ContentValues) wheelPieceView.getAttribute("config") : null;
                                if (config != null && config.getString("engine_uid", "-1").equals(engineUID)) {
                                    ArrayList<VehicleWheel> vehicleWheels = (ArrayList<VehicleWheel>) wheelPieceView.getAttribute("wheels");
                                    for (VehicleWheel vehicleWheel : vehicleWheels) {
                                        vehicleWheel.setEngineForce(0f);
                                    }
                                }
                            }
                        }
                    }
                }
                // The engine tagged with this piece is unregistered from its sound group before it
                // leaves the engine list. The loop breaks straight after the removal, so the
                // for-each iterator is not advanced over the changed list.
                if (pieceView.piece instanceof VehicleEnginePiece) {
                    ArrayList<VehicleEngine> engines = vehicleControl.vehicle.getEngines();
                    for (VehicleEngine vehicleEngine : engines) {
                        if (vehicleEngine.getTag() == pieceView) {
                            onRemoveEngine(vehicleEngine);
                            engines.remove(vehicleEngine);
                            vehicleEngine.setTag(null);
                            break;
                        }
                    }
                } else if (pieceView.piece instanceof VehicleGunPiece) {
                    gunManagers.remove(pieceView);
                } else if (pieceView.piece instanceof VehicleWheelPiece) {
                    // Each wheel is removed from the vehicle stored in its tag, if any, and its
                    // collision shapes are taken off the vehicle body.
                    ArrayList<VehicleWheel> vehicleWheels = (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels");
                    pieceView.removeAttribute("wheels");
                    for (VehicleWheel vehicleWheel : vehicleWheels) {
                        if (vehicleWheel.getTag() != null) {
                            ((Vehicle) vehicleWheel.getTag()).getWheels().remove(vehicleWheel);
                        }
                        // Remove the wheel shapes from the vehicle body.
                        for (ShapeChild shape : vehicleWheel.getShapes()) {
                            vehicleControl.vehicleBody.children.remove(shape);
                        }
                    }
                }
                if (pieceView.piece instanceof PieceAnimationListener) {
                    ((PieceAnimationListener) pieceView.piece).onRemoveAnimation(manager, vehicleControl, pieceView);
                }
                if (pieceView.piece instanceof SocketPiece || pieceView.piece instanceof RotatorPiece
                        || pieceView.piece instanceof PistonPiece) {
                    connectorPieces.remove(pieceView);
                }
                if (pieceView.piece instanceof ActivationButtonListener) {
                    activationButtonListeners.remove(pieceView);
                }
                Interaction.Mode mode = pieceView.piece.getInteractionMode();
                if (mode == Interaction.Mode.CHAIR || mode == Interaction.Mode.MOTORCYCLE) {
                    interactionPieces.remove(pieceView);
                }
                if (pieceView.useInstancedMesh) {
                    instancedPieces.remove(pieceView);
                }

                // Now that the piece has been removed from the vehicle, it should also be removed
                // from the controllable vehicle's list of pieces.
                controllableVehicle.removePiece(pieceView);

                // Strength zero erases the piece outright; any other value hands it to the physics
                // manager with that strength.
                if (strength == 0) {
                    EraserTool eraserTool = (EraserTool) manager.activity.tools.get("eraser");
                    eraserTool.erase(pieceView);
                } else {
                    manager.physicsManager.destroyPiece(pieceView, strength);
                }
                // Correct the vehicle position based on where it was like if the piece wasn't removed.
                correctVehiclePosition(vehicleControl.vehicleBody, pivotPoint);
                // When a vehicle loses part of its structure, its mass must be reduced to compensate.
                vehicleControl.vehicleBody.setMass(vehicleControl.vehicleBody.getMass() - pieceView.colliderShape.mass);

                // This can recurse into destroyPiece, so one removal may cascade through the
                // group.
                destroyConnectedPieces(vehicleControl.group, pieceView);

                // Only wing pieces on an aerial vehicle change the wing area.
                if (vehicleControl.vehicle instanceof AerialVehicle && pieceView.hasAttribute("isWing")) {
                    vehicleControl.updateWingArea();
                }
                if (constraintManager != null) {
                    constraintManager.removeConstrainedGroupsWith(pieceView);
                }
                // Stops after the owning group has been handled.
                break;
            }
        }
    }

    /**
     * First removes the removed piece from each neighbour's own connectedPieces list, then scans
     * the neighbours from the last one back. A neighbour with a count of zero, or with fewer than
     * group size minus its index minus 1, is destroyed. The scan then restarts from the end of the
     * shortened list. Example: a group of 10 and 3 neighbours check thresholds of 7, 8 and 9 for
     * indexes 2, 1 and 0.
     */
    private void destroyConnectedPieces(VehiclePieceGroup vehiclePieceGroup, PieceView removedPiece) {
        ArrayList<PieceView> connectedPieces = removedPiece.hasAttribute("connectedPieces") ? (ArrayList<PieceView>) removedPiece.getAttribute("connectedPieces") : null;
        removedPiece.removeAttribute("connectedPieces");
        if (connectedPieces != null) {
            // Update all pieces connected to the removed one.
            for (PieceView pieceView : connectedPieces) {
                ((ArrayList<PieceView>) pieceView.getAttribute("connectedPieces")).remove(removedPiece);
            }
            int index = connectedPieces.size();
            while (index > 0) {
                // The post-decrement leaves index equal to the position just read, which the
                // threshold and the remove call below both use.
                PieceView pieceView = connectedPieces.get((index--) - 1);
                int countConnectedPieces = PieceHelper.countConnectedPieces(pieceView);
                // A piece with no remaining connections, or too few compared to the group size,
                // is destroyed as well.
                if (countConnectedPieces == 0 || countConnectedPieces < vehiclePieceGroup.pieces.size() - index - 1) {
                    connectedPieces.remove(index);
                    destroyPiece(pieceView);
                    index = connectedPieces.size();
                }
            }
        }
    }

    /**
     * When a piece is detached from the vehicle and added to the scene, the pivot and the central
     * point of the body are recalculated and can consequently suffer some offset. This method moves
     * the pieces to correct this offset.
     */
    private void correctVehiclePosition(Body vehicleBody, Vector3 pivotPoint) {
        // The AABB is recomputed after removal, and the new centre is expressed in the frame at
        // the old pivot with the body's rotation. Example: pivot (0,0,0), new centre (0.5,0,0) and
        // no rotation give an offset of (0.5,0,0).
        vehicleBody.computeAABB();
        Vector3 centralPoint = vehicleBody.aabb.getCenter();
        Vector3 offset = new Vector3();
        Transform.worldPointToLocal(pivotPoint, vehicleBody.quaternion, centralPoint, offset);

        // Shapes move back by the offset while the body position moves to the new centre, so the
        // remaining pieces stay where they were in the world.
        if (!offset.isAlmostZero()) {
            for (ShapeChild shape : vehicleBody.children) {
                shape.position.sub(offset);
                Object tag = shape.getTag();
                if (tag instanceof PieceView) {
                    PieceView pieceView = (PieceView) tag;
                    pieceView.colliderMesh.position.copy(shape.position);
                    if (pieceView.viewMesh != null) {
                        pieceView.viewMesh.position.copy(shape.position);
                    }
                }
            }
            // Wheel pieces are shifted through the visual children instead, covering the collider
            // mesh, the view child and each wheel's local position.
            for (Object3D child : vehicleBody.getVisualObject().getChildren()) {
                if (!PieceHelper.isPiece(child)) {
                    continue;
                }
                PieceView pieceView = (PieceView) child.getTag();
                if (pieceView.piece instanceof VehicleWheelPiece) {
                    pieceView.colliderMesh.position.sub(offset);
                    child.position.sub(offset);
                    ArrayList<VehicleWheel> vehicleWheels = (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels");
                    for (VehicleWheel vehicleWheel : vehicleWheels) {
                        vehicleWheel.localPosition.sub(offset);
                    }
                }
            }
            vehicleBody.position.copy(centralPoint);

            // Constraints attached to this body are shifted by the same offset.
            if (constraintManager != null) {
                constraintManager.correctConstraintPositions(vehicleBody, offset);
            }
        }
    }

    /**
     * Shows the connector arrows again, then tears down constraints, every control and the guns.
     */
    public void destroy() {
        for (PieceView pieceView : connectorPieces) {
            ArrowHelper.setVisible(pieceView, true);
        }
        if (constraintManager != null) {
            constraintManager.onDestroy();
        }
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.destroy();
        }
        gunManagers.onDestroy();
    }

    /**
     * The first engine with a given sound name registers a looping sound from the sounds folder,
     * for example sounds/<name>.ogg. Later engines with that name only join the group.
     */
    protected void onAddEngine(VehicleEngine vehicleEngine) {
        String soundName = VehicleEnginePiece.getSoundName((PieceView) vehicleEngine.getTag());
        if (!engineMap.containsKey(soundName)) {
            engineMap.put(soundName, new ArrayList<>());
            manager.soundHandler.addSound(soundName, "sounds/" + soundName + ".ogg", true);
        }
        engineMap.get(soundName).add(vehicleEngine);
    }

    /**
     * Expects an earlier onAddEngine with the same sound name, since the list is read without a
     * null check. The sound is stopped once its last engine is removed, but it stays registered.
     */
    protected void onRemoveEngine(VehicleEngine vehicleEngine) {
        String soundName = VehicleEnginePiece.getSoundName((PieceView) vehicleEngine.getTag());
        ArrayList<VehicleEngine> vehicleEngines = engineMap.get(soundName);
        vehicleEngines.remove(vehicleEngine);
        if (vehicleEngines.isEmpty()) {
            manager.soundHandler.stop(soundName);
        }
    }

    /**
     * Adds the vehicle contact material for each ordered pair of distinct bodies, so 3 controls
     * make 6 calls. With one control or none it does nothing.
     */
    private void addVehicleContactMaterial() {
        if (vehicleControls.length <= 1) {
            return;
        }
        for (int i = 0; i < vehicleControls.length; i++) {
            for (int j = 0; j < vehicleControls.length; j++) {
                if (i != j) {
                    manager.physicsManager.world.addContactMaterial(
                            vehicleControls[i].vehicleBody,
                            vehicleControls[j].vehicleBody,
                            manager.vehicleContactMaterial
                    );
                }
            }
        }
    }

    /**
     * True only while this list is the manager's current one and the character is in the
     * USING_VEHICLE state.
     */
    public boolean isInUse() {
        return manager.vehicleControlList == this &&
                manager.characterControl.getState() == CharacterControl.State.USING_VEHICLE;
    }

    /**
     * Returns the internal array itself, so callers see later changes and can alter its entries.
     */
    public VehicleControl[] getVehicleControls() {
        return vehicleControls;
    }
}
