/*
 * Tracks the pieces that make up one vehicle or one part of a vehicle, and sorts each into wheels,
 * engines or cameras as it is added. It keeps a running total mass and counts of main-rotor,
 * cockpit and motorcycle pieces. These tallies decide whether the group can become a vehicle and
 * how groups rank against each other. addPiece, removePiece and clear must be the only ways the
 * lists change, or the tallies drift from the pieces list. The group can also search its pieces'
 * connections, compute a joint bounding box and draw a translucent debug overlay.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.drawbricks.piece.AerialVehicleEnginePiece;
import com.pelmerio.drawbricks.piece.HingePiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.ShockAbsorberPiece;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.ArrayList;

/**
 * Class that represents a collection of pieces that form a vehicle or part of a vehicle.
 */
public class VehiclePieceGroup implements Comparable<VehiclePieceGroup> {
    /**
     * Holds a valid result only after computeAABB has run, and is not refreshed when pieces
     * change.
     */
    public final Box3 aabb = new Box3();
    public final ArrayList<PieceView> pieces = new ArrayList<>();
    public final ArrayList<PieceView> wheelPieces = new ArrayList<>();
    public final ArrayList<PieceView> enginePieces = new ArrayList<>();
    public final ArrayList<PieceView> cameraPieces = new ArrayList<>();
    /**
     * Sum of colliderShape.mass over the pieces, kept in step by addPiece and removePiece.
     */
    protected float totalMass = 0;
    protected final ArrayList<VehicleConnection> vehicleConnections = new ArrayList<>();
    protected short numMainRotorPieces = 0;
    protected short numCockpitPieces = 0;
    protected short numMotorcyclePieces = 0;
    protected final ArrayList<VehiclePieceGroup> subgroups = new ArrayList<>(0);

    /**
     * Defines whether a vehicle can be instantiated based on the set of pieces in the group.
     *
     * @return <code>true</code> if it is allowed to instantiate the vehicle.
     */
    public boolean canInstantiateVehicleClass() {
        // A wheel group hanging only from shock absorbers or hinges is a subgroup and never
        // qualifies, even with engines. Otherwise one wheel, one engine or one cockpit piece is
        // enough.
        return !isSubgroup() && (!wheelPieces.isEmpty() || !enginePieces.isEmpty() || numCockpitPieces > 0);
    }

    /**
     * The method determines whether the pieces group is a subgroup of another group.
     */
    public boolean isSubgroup() {
        // All three must hold. A group with a cockpit, with no wheels or with no connections is
        // never a subgroup.
        if (numCockpitPieces == 0 && !wheelPieces.isEmpty() && !vehicleConnections.isEmpty()) {
            for (VehicleConnection vc : vehicleConnections) {
                if (vc.connectorPiece.piece instanceof ShockAbsorberPiece || vc.connectorPiece.piece instanceof HingePiece) {
                    continue;
                }
                // A single connection through any other kind of connector makes the group a main
                // group.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes unconnected pieces from the connections.
     */
    protected void removeUnconnectedPieces() {
        for (PieceView piece : pieces) {
            ArrayList<PieceView> connectedPieces = (ArrayList<PieceView>) piece.getAttribute("connectedPieces");
            // Walks backwards so that removing index j does not shift the entries still to be
            // checked.
            for (int j = connectedPieces.size() - 1; j >= 0; j--) {
                if (!pieces.contains(connectedPieces.get(j))) {
                    connectedPieces.remove(j);
                }
            }
        }
    }

    public PieceView getPieceAt(int index) {
        // Returns null instead of throwing for an index outside 0..size-1.
        return index >= 0 && index < pieces.size() ? pieces.get(index) : null;
    }

    public boolean containsPiece(PieceView pieceView) {
        return pieces.contains(pieceView);
    }

    public void addPiece(PieceView pieceView) {
        pieces.add(pieceView);
        totalMass += pieceView.colliderShape.mass;
        if (pieceView.piece instanceof VehicleWheelPiece) {
            wheelPieces.add(pieceView);
        } else if (pieceView.piece instanceof VehicleEnginePiece) {
            enginePieces.add(pieceView);
            // Only engines in the MAIN_ROTOR category count toward numMainRotorPieces; other
            // aerial engines are only listed as engines.
            if (pieceView.piece instanceof AerialVehicleEnginePiece && ((AerialVehicleEnginePiece) pieceView.piece).getCategory() == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                numMainRotorPieces++;
            }
        } else if (pieceView.piece instanceof ModelPiece) {
            // Model pieces are classed by filename prefix. A windshield or cockpit counts as a
            // cockpit, and one model can match several of the prefix checks.
            String filename = pieceView.piece.getFilename();
            if (filename.startsWith("windshield") || filename.startsWith("cockpit")) {
                numCockpitPieces++;
            }
            if (filename.startsWith("motorcycle")) {
                numMotorcyclePieces++;
            }
            if (filename.startsWith("camera")) {
                cameraPieces.add(pieceView);
            }
        }
    }

    public void addAllPiecesFrom(VehiclePieceGroup group) {
        for (PieceView pieceView : group.pieces) {
            // Skips pieces already present so their mass and category counts are not added twice.
            if (!pieces.contains(pieceView)) {
                addPiece(pieceView);
            }
        }
    }

    public void removePiece(PieceView pieceView) {
        // Returns early for a piece not in the group, so the counters are never decreased for it.
        if (!pieces.remove(pieceView)) {
            return;
        }
        totalMass -= pieceView.colliderShape.mass;
        if (pieceView.piece instanceof VehicleWheelPiece) {
            wheelPieces.remove(pieceView);
        } else if (pieceView.piece instanceof VehicleEnginePiece) {
            enginePieces.remove(pieceView);
            if (pieceView.piece instanceof AerialVehicleEnginePiece && ((AerialVehicleEnginePiece) pieceView.piece).getCategory() == AerialVehicleEnginePiece.Category.MAIN_ROTOR) {
                numMainRotorPieces--;
            }
        } else if (pieceView.piece instanceof ModelPiece) {
            String filename = pieceView.piece.getFilename();
            if (filename.startsWith("windshield") || filename.startsWith("cockpit")) {
                numCockpitPieces--;
            }
            if (filename.startsWith("motorcycle")) {
                numMotorcyclePieces--;
            }
            if (filename.startsWith("camera")) {
                cameraPieces.remove(pieceView);
            }
        }
    }

    public void clear() {
        pieces.clear();
        wheelPieces.clear();
        enginePieces.clear();
        cameraPieces.clear();
        totalMass = 0;
        numMainRotorPieces = 0;
        numCockpitPieces = 0;
        numMotorcyclePieces = 0;
        subgroups.clear();
        vehicleConnections.clear();
    }

    /**
     * Calculates the axis-aligned bounding box (AABB) of the vehicle pieces.
     */
    public void computeAABB() {
        aabb.makeEmpty();

        // One scratch box is passed to every computeBoundingBox call instead of allocating a box
        // per piece.
        Box3 boundingBox = new Box3();
        for (PieceView pieceView : pieces) {
            aabb.union(pieceView.computeBoundingBox(boundingBox));
        }
    }

    /**
     * Checks whether the piece is connected to the tracking piece.
     *
     * @param piece              The piece to be checked.
     * @param piecePassThrough   The piece that is skipped while following the connections.
     * @param targetPiece        The piece to be tracked.
     * @return <code>true</code> if a path of connections leads to the target piece.
     */
    protected boolean isConnectedWithTargetPiece(PieceView piece, PieceView piecePassThrough, PieceView targetPiece) {
        // Starts a fresh visited set, so each query walks the connection graph from scratch.
        return isConnectedWithTargetPiece(piece, piecePassThrough, targetPiece, new ArrayIntSet());
    }

    protected boolean isConnectedWithTargetPiece(PieceView piece, PieceView piecePassThrough, PieceView targetPiece, ArrayIntSet verifiedPieces) {
        // Marks the current piece by collider id first, so cycles in the connection graph cannot
        // recurse forever.
        verifiedPieces.put(piece.colliderMesh.id);
        for (PieceView otherPiece : pieces) {
            // Only pieces in this group are followed, and piecePassThrough is never entered. The
            // search therefore answers whether the target is still reachable without that piece.
            if (otherPiece == piecePassThrough || verifiedPieces.contains(otherPiece.colliderMesh.id) ||
                    !otherPiece.isConnectedWith(piece)) {
                continue;
            }
            if (otherPiece == targetPiece || isConnectedWithTargetPiece(otherPiece, piecePassThrough, targetPiece, verifiedPieces)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(VehiclePieceGroup other) {
        // The arguments are swapped to sort in descending order. Instantiable groups come first,
        // then groups with more cockpits, more mass and more pieces. For example, if this group
        // can be instantiated and other cannot, Boolean.compare(false, true) gives -1 and this
        // group sorts ahead.
        int compare = Boolean.compare(other.canInstantiateVehicleClass(), canInstantiateVehicleClass());
        if (compare == 0) {
            compare = Integer.compare(other.numCockpitPieces, numCockpitPieces);
        }
        if (compare == 0) {
            compare = Float.compare(other.totalMass, totalMass);
        }
        return compare == 0 ? Integer.compare(other.pieces.size(), pieces.size()) : compare;
    }

    /**
     * Adds the DebugDraw object for all vehicle pieces in the group.
     */
    public void debugDraw(Object3D parent, int label) {
        // One random color is shared by every overlay, the label and the connection lines of this
        // group, so the group can be told apart from others.
        int color = ColorUtils.randomColor();
        Vector3 position = new Vector3();
        for (PieceView pieceView : pieces) {
            MeshLambertMaterial material = new MeshLambertMaterial(color);
            // With depth testing off and half opacity, the overlays stay visible through the
            // model.
            material.setDepthTest(false);
            material.setOpacity(0.5f);

            Object3D debugDraw = new Mesh(pieceView.colliderShape.geometry, material);
            debugDraw.position.copy(pieceView.colliderMesh.position);
            debugDraw.quaternion.copy(pieceView.colliderMesh.quaternion);
            parent.addChild(debugDraw);

            position.add(debugDraw.position);
        }
        // Averages the piece positions summed in the loop, placing the label at the group's
        // centroid.
        position.divide(pieces.size());

        DebugDraw.drawLabel(parent, position, color, 24f, label);

        LineMaterial lineMaterial = new LineMaterial(color, 4f);
        lineMaterial.setTransparent(true);
        lineMaterial.setDepthTest(false);
        for (VehicleConnection connection : vehicleConnections) {
            // Draws one line per connection from the back piece's collider position to the front
            // piece's.
            Line debugDraw = new Line(connection.backPiece.colliderMesh.position, connection.frontPiece.colliderMesh.position, lineMaterial);
            parent.addChild(debugDraw);
        }
    }
}
