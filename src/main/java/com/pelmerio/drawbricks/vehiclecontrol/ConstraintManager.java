/*
 * Builds physics constraints between vehicle bodies joined by connector pieces, drives the
 * motorized ones from the activation button each frame, and removes them again. init must run once
 * vehicleControlList.vehicleControls is filled: it visits every ordered pair of controls, tests
 * each connection of the first against the second's group, builds a constraint by connection type,
 * stores it on the connection ends and in the constraints list, and adds it to the physics world.
 * update reads each constraint's ContentValues tag to set motor speed and limits and to play or
 * stop one shared sound. The remaining methods remove constraints, shift their anchors after a
 * center-of-mass change, or search the connection graph for a control that has a vehicle.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.PointToPointConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Chain;
import com.pelmerio.drawbricks.piece.HingePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PistonPiece;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.ShockAbsorberPiece;
import com.pelmerio.drawbricks.piece.SocketPiece;

import java.util.ArrayList;

/**
 * Registered as a destroy listener so that onDestroy can take every constraint it created back out
 * of the physics world.
 */
public class ConstraintManager implements EventListeners.OnDestroyListener {
    private final VehicleControlList vehicleControlList;
    /**
     * Holds each constraint created by init, so update can drive them and onDestroy can remove
     * them; removeConstrainedGroupsWith also takes entries out.
     */
    private final ArrayList<Constraint> constraints = new ArrayList<>();

    public ConstraintManager(VehicleControlList vehicleControlList) {
        this.vehicleControlList = vehicleControlList;
    }

    /**
     * Both orders of every pair are visited. For socket links, a matched connection whose
     * constraint is already set is skipped, so the second visit of the same pair does not build a
     * duplicate.
     */
    protected void init() {
        // For each vehicle control
        for (VehicleControl vehicleControl : this.vehicleControlList.vehicleControls) {
            Body vehicleBody = vehicleControl.vehicleBody;
            // We will check a possible relationship with each other vehicle control
            for (VehicleControl otherVehicleControl : this.vehicleControlList.vehicleControls) {
                if (vehicleControl != otherVehicleControl) {
                    Body otherVehicleBody = otherVehicleControl.vehicleBody;
                    // We go through the vehicle connections
                    for (VehicleConnection vehicleConnection : vehicleControl.group.vehicleConnections) {
                        // Per-connection results, reset for each connection: whether a link
                        // exists, the pivot in the other body's local space, the piece config and
                        // the matched socket-side connection.
                        boolean isConnected = false;
                        Vector3 localPivot = null;
                        ContentValues config = null;
                        VehicleConnection connectedVehicleConnection = null;

                        // The connector's own config is the default; a matched socket connection
                        // below replaces it with its own config when it has one.
                        if (vehicleConnection.connectorPiece.hasAttribute("config")) {
                            config = (ContentValues) vehicleConnection.connectorPiece.getAttribute("config");
                        }
                        // If it is a socket piece
                        if (vehicleConnection.connectorPiece.piece instanceof SocketPiece) {
                            // For sockets the pivot comes unchanged from the matched connection on
                            // the other group, without the world round trip used in the else
                            // branch.
                            VehicleConnection matchedVehicleConnection = vehicleConnection.findVehicleConnectionMatch(otherVehicleControl.group);
                            // If there is an available link to connect with this vehicle connection
                            if (matchedVehicleConnection != null && matchedVehicleConnection.constraint == null) {
                                isConnected = true;
                                localPivot = matchedVehicleConnection.getLocalPivot();

                                connectedVehicleConnection = matchedVehicleConnection;
                                if (connectedVehicleConnection.connectorPiece.hasAttribute("config")) {
                                    config = (ContentValues) connectedVehicleConnection.connectorPiece.getAttribute("config");
                                }
                            }
                        } else {
                            // Verifies if this vehicle connection can be connected with the other vehicle control and
                            // fetches its pivot position
                            if (vehicleConnection.isConnectedWith(otherVehicleControl.group)) {
                                isConnected = true;
                                // The pivot goes from this mesh's local space to world space and
                                // then into the other mesh's local space. With identity rotations,
                                // a pivot (0,1,0) on a mesh at (5,0,0) becomes world (5,1,0), then
                                // (2,1,0) relative to a mesh at (3,0,0).
                                localPivot = vehicleConnection.getLocalPivot();
                                localPivot.transform(vehicleControl.vehicleMesh.position, vehicleControl.vehicleMesh.quaternion);
                                Transform.worldPointToLocal(otherVehicleControl.vehicleMesh.position, otherVehicleControl.vehicleMesh.quaternion, localPivot);
                            }
                        }

                        if (isConnected) {
                            // Builds the constraint depending on the vehicle connection type
                            Constraint constraint = null;
                            // Each case produces one constraint. pivot is in this body's local
                            // space and localPivot in the other body's, and each constructor
                            // receives them in that order.
                            switch (vehicleConnection.type) {
                                case "Hinge" -> {
                                    Vector3 pivot = vehicleConnection.getLocalPivot();
                                    Vector3 axis = vehicleConnection.getAxis();
                                    Marker pivotMarker = vehicleConnection.connectorPiece.piece.getMarkerByName("Pivot");
                                    Vector3 pivotDirection = vehicleConnection.connectorPiece.piece.getMarkerByName("Connector").getDirection();

                                    // We create the hinge constraint
                                    final VehicleConnection connection = vehicleConnection;
                                    // The anonymous subclass rotates the pivot bone about the
                                    // connector direction by the hinge's current angle after each
                                    // physics update. It is skipped when the piece has no Pivot
                                    // marker or the marker is not bound to a bone (-1).
                                    HingeConstraint hingeConstraint = new HingeConstraint(vehicleBody, pivot, axis, otherVehicleBody, localPivot) {
                                        @Override
                                        public synchronized void update(float deltaTime) {
                                            super.update(deltaTime);
                                            if (pivotMarker != null && pivotMarker.boneIndex != -1) {
                                                connection.connectorPiece.getAnimationObjectAt(pivotMarker.boneIndex).quaternion.setFromAxisAngle(pivotDirection, getCurrentAngle());
                                            }
                                        }
                                    };
                                    // 50000 × 1000 = 5e7 is the motor force cap, large enough that
                                    // the motor is limited by its target velocity rather than its
                                    // force.
                                    hingeConstraint.setMotorMaxForce(50000f * 1000f);

                                    // Plain hinge pieces swing freely within ±90 degrees. Other
                                    // hinge-type pieces are treated as rotators and carry their
                                    // config as the tag, which update later reads.
                                    if (vehicleConnection.connectorPiece.piece instanceof HingePiece) {
                                        hingeConstraint.setLimits(-90f, 90f);
                                    } else {
                                        if (config == null) {
                                            config = RotatorPiece.getDefaultValues();
                                        }
                                        hingeConstraint.setTag(config);

                                        // The motor is enabled only when the configured speed is
                                        // positive, so a speed of 0 leaves the joint undriven.
                                        boolean enableMotor = config.getInt("speed") > 0;
                                        hingeConstraint.setMotorEnabled(enableMotor);
                                        // Limits of 0 to 0 hold the rotator at its starting angle
                                        // until update opens the range from min_angle and
                                        // max_angle.
                                        hingeConstraint.setLimits(0f, 0f);
                                    }
                                    constraint = hingeConstraint;
                                }
                                case "Chain" -> {
                                    Vector3 pivot = vehicleConnection.getLocalPivot();
                                    // Here the connector piece is cast to SocketPiece. When it is
                                    // the receptacle, the matched piece and the other mesh own the
                                    // visual links, and the chain runs from the other body to this
                                    // one.
                                    boolean isSocketConnection = ((SocketPiece) vehicleConnection.connectorPiece.piece).isReceptacle();
                                    PieceView registeredPiece = isSocketConnection ? connectedVehicleConnection.connectorPiece : vehicleConnection.connectorPiece;
                                    Object3D registeredMesh = isSocketConnection ? otherVehicleControl.vehicleMesh : vehicleControl.vehicleMesh;

                                    // Chain parameters
                                    int linkCount = 0;
                                    for (Marker marker : registeredPiece.piece.getMarkers()) {
                                        if (marker.name.equals("Link")) {
                                            linkCount++;
                                        }
                                    }
                                    // Creates the chain
                                    Chain chain = isSocketConnection
                                            ? new Chain(otherVehicleBody, localPivot, vehicleBody, pivot)
                                            : new Chain(vehicleBody, pivot, otherVehicleBody, localPivot);
                                    chain.setLinkCount(linkCount);
                                    final PieceView finalRegisteredPiece = registeredPiece;
                                    // For each link index, the callback converts the world
                                    // position into the owning vehicle mesh's space and then into
                                    // the piece view mesh's space, does the same for the
                                    // direction, and turns the link's animation object to face
                                    // that direction.
                                    chain.setOnUpdateVisualObject((index, position, direction) -> {
                                        Object3D object = finalRegisteredPiece.getAnimationObjectAt(index);
                                        Transform.worldPointToLocal(registeredMesh.position, registeredMesh.quaternion, position, object.position);
                                        Transform.worldPointToLocal(finalRegisteredPiece.viewMesh.position, finalRegisteredPiece.viewMesh.quaternion, object.position);

                                        Transform.worldDirectionToLocal(registeredMesh.quaternion, direction, direction);
                                        Transform.worldDirectionToLocal(finalRegisteredPiece.viewMesh.quaternion, direction, direction);

                                        object.quaternion.lookAt(direction);
                                    });

                                    // Only the chain's constraint goes into the world.
                                    // correctConstraintPositions later looks for a Chain tag so
                                    // that it can invalidate the chain.
                                    constraint = chain.getConstraint();
                                }
                                case "PointToPoint" -> {
                                    Vector3 pivot = vehicleConnection.getLocalPivot();
                                    // A ball joint with no config tag, so update never drives it.
                                    constraint = new PointToPointConstraint(vehicleBody, pivot, otherVehicleBody, localPivot);
                                }
                                case "Slider" -> {
                                    final VehicleConnection connection = vehicleConnection;
                                    Vector3 pivot = vehicleConnection.getLocalPivot();
                                    Vector3 axis = vehicleConnection.getAxis();
                                    Marker pistonMarker = vehicleConnection.connectorPiece.piece.getMarkerByName("Piston");

                                    // We create the slider constraint
                                    SliderConstraint sliderConstraint = new SliderConstraint(vehicleBody, pivot, axis, otherVehicleBody, localPivot) {
                                        @Override
                                        public synchronized void update(float deltaTime) {
                                            super.update(deltaTime);
                                            connection.connectorPiece.getAnimationObjectAt(pistonMarker.boneIndex).position.y = getCurrentPosition();
                                        }
                                    };
                                    sliderConstraint.setMotorMaxForce(50000f * 1000f);

                                    // Pieces without a config fall back to the piston defaults, so
                                    // update always finds speed, group and max_dist on the tag.
                                    if (config == null) {
                                        config = PistonPiece.getDefaultValues();
                                    }
                                    sliderConstraint.setTag(config);

                                    boolean enableMotor = config.getInt("speed") > 0;
                                    sliderConstraint.setMotorEnabled(enableMotor);
                                    // As with rotators, 0 to 0 holds the piston retracted until
                                    // update sets the stroke limits.
                                    sliderConstraint.setLimits(0f, 0f);
                                    constraint = sliderConstraint;
                                }
                                case "Spring" -> {
                                    if (config == null) {
                                        config = ShockAbsorberPiece.getDefaultValues();
                                    }

                                    final VehicleConnection connection = vehicleConnection;
                                    Vector3 pivot = vehicleConnection.getLocalPivot();
                                    Vector3 axis = vehicleConnection.getAxis();
                                    Marker upperRod = vehicleConnection.connectorPiece.piece.getMarkerByName("UpperRod");
                                    Marker spring = vehicleConnection.connectorPiece.piece.getMarkerByName("Spring");

                                    // centerY is the rest height of the upper rod. The lower limit
                                    // of -centerY lets the rod sink at most down to the piece
                                    // origin.
                                    float centerY = upperRod.getCenter().y;

                                    // We create the spring constraint
                                    SpringConstraint springConstraint = new SpringConstraint(vehicleBody, pivot, axis, otherVehicleBody, localPivot) {
                                        @Override
                                        public synchronized void update(float deltaTime) {
                                            super.update(deltaTime);
                                            float currentPosition = getCurrentPosition();

                                            // The rod bone moves with the spring offset. The
                                            // spring bone is stretched by (offset + height) /
                                            // height: with height 2 and offset -0.5 the y scale is
                                            // 0.75.
                                            connection.connectorPiece.getAnimationObjectAt(upperRod.boneIndex).position.y = centerY + currentPosition;
                                            Object3D object = connection.connectorPiece.getAnimationObjectAt(spring.boneIndex);
                                            float pieceSize = connection.connectorPiece.piece.getHeight();
                                            object.scale.y = Math.abs((currentPosition + pieceSize) / pieceSize);
                                        }
                                    };

                                    springConstraint.setLimits(-centerY, 0.1f);
                                    // Percent config values scale the physics: stiffness 50 halves
                                    // the stiffness computed from both bodies, and damping 30
                                    // gives 0.3.
                                    springConstraint.setStiffness(SpringConstraint.calculateStiffness(vehicleBody, otherVehicleBody, 2f) * (config.getInt("stiffness") / 100f));
                                    springConstraint.setDamping(config.getInt("damping") / 100f);
                                    constraint = springConstraint;
                                }
                            }

                            // Adds the constraint to the lists
                            vehicleConnection.constraint = constraint;
                            if (connectedVehicleConnection != null) {
                                connectedVehicleConnection.constraint = constraint;
                            }
                            this.constraints.add(constraint);
                            this.vehicleControlList.manager.physicsManager.world.addConstraint(constraint);
                        }
                    }
                }
            }
        }
    }

    /** @noinspection unused*/
    private void drawConstraint(Constraint constraint, float time) {
        // Debug helper that draws the constraint into the activity's scene through DebugDraw.
        DebugDraw.drawConstraint(this.vehicleControlList.manager.activity.getScene(), constraint, 4f);
    }

    /**
     * Runs once per frame. Rotators and pistons in the active group follow the button, and a
     * single sound is driven from the nearest moving one.
     */
    protected void update() {
        // Activates the vehicle constraints
        short vehicleCount = 0;
        float closestDistance = Float.MAX_VALUE;
        float volumeSum = 0f;

        for (Constraint constraint : this.constraints) {
            // Only constraints tagged with a config in init (rotators and pistons) get past this
            // check.
            if (!(constraint.getTag() instanceof ContentValues)) continue;
            ContentValues param = (ContentValues) constraint.getTag();
            int activeGroup = this.vehicleControlList.manager.viewHolder.activationButton.getActiveGroup();
            // Hinge constraints
            if (constraint instanceof HingeConstraint && param.getInt("group") == activeGroup) {
                HingeConstraint hingeConstraint = (HingeConstraint) constraint;
                boolean isActive = this.vehicleControlList.manager.viewHolder.activationButton.isActive();

                // Stops the motor when activation button is released
                if (!isActive) {
                    // Makes sure that the current angle will never be lower or higher than the maximum allowed angle.
                    float currentSpeed = hingeConstraint.getMotorTargetVelocity();
                    hingeConstraint.setMotorTargetVelocity(0f);
                    if (currentSpeed != 0f) {
                        float currentAngle = Mathf.toDegrees(hingeConstraint.getCurrentAngle());
                        hingeConstraint.setLimits(currentAngle, currentAngle);
                    }
                    continue;
                }

                // Calculates the target speed
                float targetSpeed = param.getInt("speed") / 100f;
                float targetDirection = this.vehicleControlList.manager.viewHolder.activationButton.getDirection();
                if (param.getBoolean("invert")) {
                    targetDirection *= -1f;
                }
                hingeConstraint.setMotorTargetVelocity(2f * targetSpeed * targetDirection);

                // Sets the angle limits
                int minAngle = param.getInt("min_angle");
                int maxAngle = param.getInt("max_angle");
                // min_angle is stored as a positive magnitude and negated here: min 45 and max 90
                // give limits of -45 to 90.
                hingeConstraint.setLimits(-minAngle, maxAngle);

                // The rotator adds to the sound only while it turns at an angle rate of at least
                // 0.1 in either direction.
                if (Math.abs(hingeConstraint.getCurrentAngleRate()) >= 0.1f) {
                    Vector3 pistonPosition = constraint.getCenter(this.vehicleControlList.manager.tmpVector);
                    float distance = pistonPosition.distanceToSq(this.vehicleControlList.manager.characterControl.cameraWorldPosition);
                    // A part adds only if it is nearer than every counted part before it, so list
                    // order affects the sum. At speed 0.5 the lerp adds 0.55.
                    if (distance < closestDistance) {
                        volumeSum += Mathf.lerp(.3f, .8f, targetSpeed);
                        closestDistance = distance;
                        vehicleCount++;
                    }
                }
            }
            // Pistons
            else if (constraint instanceof SliderConstraint && param.getInt("group") == activeGroup) {
                SliderConstraint sliderConstraint = (SliderConstraint) constraint;
                boolean isActive = this.vehicleControlList.manager.viewHolder.activationButton.isActive();
                // Stops the motor when activation button is released
                if (!isActive) {
                    // Makes sure that the current position will never be lower or higher than the maximum allowed position.
                    float currentSpeed = sliderConstraint.getMotorTargetVelocity();
                    // Same freeze as for hinges: the motor stops and, if it had been moving, the
                    // slider is locked at its current position.
                    sliderConstraint.setMotorTargetVelocity(0f);
                    if (currentSpeed != 0f) {
                        float currentPosition = sliderConstraint.getCurrentPosition();
                        sliderConstraint.setLimits(currentPosition, currentPosition);
                    }
                    continue;
                }

                // Calculates the target speed
                float targetSpeed = param.getInt("speed") / 100f;
                float targetDirection = this.vehicleControlList.manager.viewHolder.activationButton.getDirection();
                float speedMultiplier = 100f;
                // With speed 20 the target velocity is 0.2 × 100 × direction = ±20.
                sliderConstraint.setMotorTargetVelocity(targetSpeed * speedMultiplier * targetDirection);

                // Sets the maximum distance
                float limitDistance = 32f;
                // max_dist is a fraction of a 32-unit stroke: 0.5 allows extension from 0 to 16.
                float maxStroke = param.getFloat("max_dist") * limitDistance;
                sliderConstraint.setLimits(0f, maxStroke);

                // Play a sound when extending or retracting the piston
                if (sliderConstraint.getCurrentPositionRate() * targetDirection >= 3f) {
                    final Vector3 pistonPosition = constraint.getCenter(this.vehicleControlList.manager.tmpVector);
                    float distance = pistonPosition.distanceToSq(this.vehicleControlList.manager.characterControl.cameraWorldPosition);
                    if (distance < closestDistance) {
                        volumeSum += Mathf.lerp(.3f, .8f, targetSpeed);
                        closestDistance = distance;
                        vehicleCount++;
                    }
                }
            }
        }
        if (vehicleCount > 0) { // At least one piston/rotator is being driven

            // Set and play the sound
            float volume = SoundUtils.calculateVolume(closestDistance, 4000f);
            this.vehicleControlList.manager.soundHandler.play("rotator_piece", volume, volumeSum / vehicleCount);
        } else {
            // With no part moving the sound is stopped every frame, so it ends as soon as motion
            // stops.
            this.vehicleControlList.manager.soundHandler.stop("rotator_piece");
        }
    }

    @Override
    public void onDestroy() {
        // Every created constraint leaves the world and the list is emptied, so a later update
        // iterates nothing.
        for (Constraint constraint : this.constraints) {
            this.vehicleControlList.manager.physicsManager.world.removeConstraint(constraint);
        }
        this.constraints.clear();
    }

    protected void removeConstrainedGroupsWith(PieceView pieceView) {
        for (VehicleControl vehicleControl : this.vehicleControlList.vehicleControls) {
            // Iterating backwards keeps the remaining indices valid while connections are removed
            // from the same list.
            for (int i = vehicleControl.group.vehicleConnections.size() - 1; i >= 0; i--) {
                VehicleConnection vehicleConnection = vehicleControl.group.vehicleConnections.get(i);
                // A connection goes if the piece is its connector or either of the pieces it
                // joins. Its constraint leaves the list and the world, and its connector piece is
                // destroyed.
                if (vehicleConnection.connectorPiece == pieceView || vehicleConnection.frontPiece == pieceView || vehicleConnection.backPiece == pieceView) {
                    this.constraints.remove(vehicleConnection.constraint);
                    this.vehicleControlList.manager.physicsManager.world.removeConstraint(vehicleConnection.constraint);
                    vehicleControl.group.vehicleConnections.remove(vehicleConnection);
                    this.vehicleControlList.destroyPiece(vehicleConnection.connectorPiece);
                }
            }
        }
    }

    /**
     * Iterates every constraint in the body's world, not only this manager's. An offset of (0,1,0)
     * moves an anchor at (2,3,0) to (2,2,0), and chains are invalidated so their links are rebuilt
     * from the new anchors.
     */
    protected void correctConstraintPositions(Body vehicleBody, Vector3 centerOfMassOffset) {
        for (Constraint constraint : vehicleBody.getWorld().getConstraints()) {
            if (constraint.bodyA == vehicleBody) {
                constraint.localPointA.sub(centerOfMassOffset);
            } else if (constraint.bodyB == vehicleBody) {
                constraint.localPointB.sub(centerOfMassOffset);
            }
            if (constraint.getTag() instanceof Chain) {
                Chain chain = (Chain) constraint.getTag();
                chain.invalidate();
            }
        }
    }

    /**
     * Starts a search from root with an empty set of visited mesh ids.
     */
    public static VehicleControl findClosestConnectedVehicle(VehicleControlList vehicleControlList, VehicleControl root) {
        return findClosestConnectedVehicle(vehicleControlList, root, new ArrayIntSet());
    }

    /**
     * A depth-first walk over connections tested from both sides. It returns the first control
     * reached that has a vehicle. The searched set of mesh ids stops cycles and repeat visits.
     */
    private static VehicleControl findClosestConnectedVehicle(VehicleControlList vehicleControlList, VehicleControl root, ArrayIntSet searched) {
        searched.put(root.vehicleMesh.id);
        outer:
        for (VehicleControl vehicleControl : vehicleControlList.vehicleControls) {
            if (searched.contains(vehicleControl.vehicleMesh.id)) continue;
            for (VehicleConnection vehicleConnection : root.group.vehicleConnections) {
                if (vehicleConnection.isConnectedWith(vehicleControl.group)) {
                    if (vehicleControl.vehicle != null) {
                        return vehicleControl;
                    }
                    searched.put(vehicleControl.vehicleMesh.id);
                    VehicleControl found = findClosestConnectedVehicle(vehicleControlList, vehicleControl, searched);
                    if (found != null) return found;
                    // This control has been fully explored through root's connection, so the
                    // reverse check is skipped and the walk moves to the next control.
                    continue outer;
                }
            }
            for (VehicleConnection vehicleConnection : vehicleControl.group.vehicleConnections) {
                if (vehicleConnection.isConnectedWith(root.group)) {
                    if (vehicleControl.vehicle != null) {
                        return vehicleControl;
                    }
                    searched.put(vehicleControl.vehicleMesh.id);
                    VehicleControl found = findClosestConnectedVehicle(vehicleControlList, vehicleControl, searched);
                    if (found != null) return found;
                    // After one matching reverse connection has been explored, other connections
                    // of the same control add nothing.
                    break;
                }
            }
        }
        // Null means no control with a vehicle can be reached from root.
        return null;
    }
}
