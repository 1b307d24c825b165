/*
 * Splits the vehicle's pieces into groups joined by connector pieces, and keeps those groups in
 * step when pieces are removed or the vehicle is cleared. separateIntoGroups first caches each
 * piece's direct neighbours under the "connectedPieces" attribute. It then starts one group for
 * each connector that has distinct front and back neighbours, grows each group through that cache
 * with collectConnectedPieces, merges groups that touch through a connector's seed-side piece, and
 * finally turns each still-unclaimed cluster into a group of its own. A shared ArrayIntSet of
 * collider ids stops a piece from being claimed twice during that pass. collectConnectedPieces
 * depends on the cache and is called only from separateIntoGroups, after the cache is built.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SocketPiece;

import java.util.ArrayList;
import java.util.Collections;

public class ControllableVehicle extends VehiclePieceGroup {
    /**
     * Filled by separateIntoGroups, and left empty when the pieces form one group or none.
     */
    public final ArrayList<VehiclePieceGroup> groups = new ArrayList<>();
    protected VehicleControlList vehicleControlList;
    public final String uniqueId;

    protected VehicleClass vehicleClass = null;
    protected float buoyancyFactor = 1.0f;

    public ControllableVehicle(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * A null name clears the class instead of wrapping a null name.
     */
    public void setVehicleClass(String vehicleClass) {
        this.vehicleClass = vehicleClass != null ? new VehicleClass(vehicleClass) : null;
    }

    public VehicleClass getVehicleClass() {
        return vehicleClass;
    }

    public float getBuoyancyFactor() {
        return this.buoyancyFactor;
    }

    public void setBuoyancyFactor(float buoyancyFactor) {
        this.buoyancyFactor = buoyancyFactor;
    }

    /**
     * Depth-first flood fill over all of the vehicle's pieces, starting at from. Each piece it
     * reaches is added to group and recorded in collected, and the fill then continues from that
     * piece.
     */
    private void collectConnectedPieces(PieceView from, VehiclePieceGroup group, ArrayIntSet collected) {
        // Only the group's first connection steers the fill. Groups without a connection, such as
        // the leftover groups, grow by plain adjacency.
        VehicleConnection vehicleConnection = group.vehicleConnections.isEmpty() ? null : group.vehicleConnections.get(0);
        // connector is the piece on the far side of the group's seed: the back piece when the
        // connector uses its front piece, otherwise the front piece.
        PieceView connector = vehicleConnection == null ? null
                : ((ConnectorPiece) vehicleConnection.connectorPiece.piece).isUseFrontPiece() ?
                vehicleConnection.backPiece : vehicleConnection.frontPiece;

        for (PieceView pieceView : pieces) {
            if (pieceView == from || collected.contains(pieceView.colliderMesh.id)) {
                continue;
            }
            // Reads the neighbour list cached by separateIntoGroups, so the fill only crosses to
            // pieces that list from as a neighbour.
            boolean isConnected = ((ArrayList<PieceView>) pieceView.getAttribute("connectedPieces")).contains(from);

            // With a connection, a neighbour joins when it lies on the positive side of the
            // connection plane, or when isConnectedWithTargetPiece does not report it against the
            // connector and the far-side piece. Because && binds tighter than ||, the plane test
            // applies only when a plane exists.
            if ((vehicleConnection == null && isConnected) ||
                    (vehicleConnection != null && isConnected &&
                            (vehicleConnection.plane != null && vehicleConnection.plane.distanceToPoint(pieceView.colliderMesh.position) > 0
                                    || !isConnectedWithTargetPiece(pieceView, vehicleConnection.connectorPiece, connector)))) {

                // Marking the piece before recursing stops the search from coming back to it
                // through a cycle.
                collected.put(pieceView.colliderMesh.id);
                group.addPiece(pieceView);
                collectConnectedPieces(pieceView, group, collected);
            }
        }
    }

    /**
     * Folds into a base group every other group that holds a non-connector piece touching one of
     * the base's seed-side pieces (the front piece when the connector uses it, otherwise the back
     * piece). The base takes over the merged group's pieces and connections.
     */
    private static void mergeGroups(ArrayList<VehiclePieceGroup> groups) {
        int i = groups.size(), j, ii;
        VehicleConnection vehicleConnection;
        VehiclePieceGroup baseGroup, mergingGroup;

        while (i-- > 0) {
            baseGroup = groups.get(i);
            for (j = 0; j < groups.size(); j++) {
                if (i == j) {
                    continue;
                }
                mergingGroup = groups.get(j);
                boolean linked = false;

                for (ii = 0; ii < baseGroup.vehicleConnections.size(); ii++) {
                    vehicleConnection = baseGroup.vehicleConnections.get(ii);
                    ConnectorPiece connectorPiece = (ConnectorPiece) vehicleConnection.connectorPiece.piece;

                    for (PieceView pieceView : mergingGroup.pieces) {
                        if (pieceView.piece instanceof ConnectorPiece) {
                            continue;
                        }
                        if (connectorPiece.isUseFrontPiece() && vehicleConnection.frontPiece.isConnectedWith(pieceView) ||
                                !connectorPiece.isUseFrontPiece() && vehicleConnection.backPiece.isConnectedWith(pieceView)) {
                            linked = true;
                            break;
                        }
                    }
                    if (linked) {
                        break;
                    }
                }

                if (linked) {
                    baseGroup.addAllPiecesFrom(mergingGroup);
                    baseGroup.vehicleConnections.addAll(mergingGroup.vehicleConnections);
                    groups.remove(j);
                    // After a merge the list has shrunk and its indices have shifted, so the scan
                    // restarts from the last group. For example, with groups [A,B,C], if C absorbs
                    // A the list becomes [B,C] and i becomes 2, so the next base is index 1, which
                    // is C again. Each merge removes one group, so the loop ends.
                    i = groups.size();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds groups from scratch and returns true only when at least two groups remain.
     */
    public boolean separateIntoGroups() {
        groups.clear();
        ArrayList<PieceView> connectorPieces = new ArrayList<>();
        ArrayIntSet collected = new ArrayIntSet();

        for (PieceView pieceView : pieces) {
            if (!pieceView.saveOriginTransform()) {
                pieceView.restoreOriginTransform();
            }

            if (pieceView.piece instanceof ConnectorPiece) {
                connectorPieces.add(pieceView);
            }
        }

        // construção do cache.
        for (PieceView pieceView : pieces) {
            // Every ordered pair is compared, so building the cache costs n² isConnectedWith
            // calls.
            ArrayList<PieceView> connectedPieces = new ArrayList<>();
            for (PieceView pv2 : pieces) {
                if (pieceView != pv2 && pieceView.isConnectedWith(pv2, false)) {
                    connectedPieces.add(pv2);
                }
            }
            pieceView.setAttribute("connectedPieces", connectedPieces);
        }

        if (!connectorPieces.isEmpty()) {
            for (PieceView connectorPiece : connectorPieces) {
                PieceView frontPiece = null, backPiece = null;
                // Front and back are the first matching pieces in piece order, and the search
                // stops as soon as both are found.
                for (PieceView pieceView : pieces) {
                    if (pieceView == connectorPiece) {
                        continue;
                    }
                    if (frontPiece == null && isConnectedWithFrontPiece(connectorPiece, pieceView)) {
                        frontPiece = pieceView;
                    }
                    if (backPiece == null && isConnectedWithBackPiece(connectorPiece, pieceView)) {
                        backPiece = pieceView;
                    }
                    if (frontPiece != null && backPiece != null) {
                        break;
                    }
                }

                // A connector with a missing side, or whose front and back resolve to the same
                // piece, starts no group.
                if (frontPiece != backPiece && frontPiece != null && backPiece != null) {
                    Marker connectorMarker = connectorPiece.piece.getMarkerByName("Connector");
                    VehiclePieceGroup group = new VehiclePieceGroup();
                    VehicleConnection vehicleConnection = new VehicleConnection(connectorMarker.tag, connectorPiece, frontPiece, backPiece);

                    if (((ConnectorPiece) connectorPiece.piece).isUseFrontPiece()) {
                        Plane connectionPlane = null;
                        Vector3 connectorPoint = connectorMarker.getCenter().transform(connectorPiece.colliderMesh.position, connectorPiece.colliderMesh.quaternion),
                                unitUp = new Vector3(0, 1, 0).applyQuaternion(connectorPiece.colliderMesh.quaternion);

                        // The plane is kept only when the connector's rotated up axis is almost
                        // world up. Otherwise the plane stays null and collectConnectedPieces
                        // skips its side test.
                        if (Mathf.isAlmostEquals(unitUp.dot(Vector3.up), 1)) {
                            connectionPlane = new Plane(unitUp, connectorPoint);
                        }
                        vehicleConnection.plane = connectionPlane;
                        // Front-using connectors seed their group with the front piece and other
                        // connectors with the back piece; in both cases the connector itself joins
                        // the same group.
                        collected.put(frontPiece.colliderMesh.id);
                        group.addPiece(frontPiece);
                    } else {
                        collected.put(backPiece.colliderMesh.id);
                        group.addPiece(backPiece);
                    }
                    collected.put(connectorPiece.colliderMesh.id);
                    group.addPiece(connectorPiece);
                    group.vehicleConnections.add(vehicleConnection);
                    groups.add(group);
                }
            }

            for (VehiclePieceGroup group : groups) {
                VehicleConnection vehicleConnection = group.vehicleConnections.get(0);
                collectConnectedPieces(((ConnectorPiece) vehicleConnection.connectorPiece.piece).isUseFrontPiece()
                        ? vehicleConnection.frontPiece : vehicleConnection.backPiece, group, collected);
            }
            mergeGroups(groups);
        }

        // agrupar tudo o que sobrou
        for (PieceView pieceView : pieces) {
            if (collected.contains(pieceView.colliderMesh.id)) {
                continue;
            }
            // Each unclaimed piece seeds a group with no connection, so the fill gathers its whole
            // cached neighbourhood as one cluster.
            VehiclePieceGroup group = new VehiclePieceGroup();
            group.addPiece(pieceView);
            groups.add(group);

            collected.put(pieceView.colliderMesh.id);
            collectConnectedPieces(pieceView, group, collected);
        }

        // With a single group nothing can move separately, so the list is emptied and the method
        // returns false.
        if (groups.size() <= 1) {
            groups.clear();
        } else {
            // Groups are sorted in VehiclePieceGroup's natural order before each one prunes its
            // unconnected pieces.
            Collections.sort(groups);
            for (int g = 0; g < groups.size(); g++) {
                groups.get(g).removeUnconnectedPieces();
            }
        }
        return groups.size() > 1;
    }

    /**
     * Two socket pieces count as joined only if exactly one is a receptacle and every world-space
     * vertex of the connector's "Connector" marker lies within 0.0001 of a vertex of a same-tagged
     * "Connector" marker on the other piece. For example, a 4-vertex marker needs count to reach
     * 4, so 3 matches fail. A socket tested against a non-socket returns false, and a non-socket
     * connector falls back to isConnectedWith.
     */
    private static boolean isConnectedWithFrontPiece(PieceView connectorView, PieceView pieceView) {
        if (connectorView.piece instanceof SocketPiece && pieceView.piece instanceof SocketPiece) {
            boolean isReceptacle1 = ((SocketPiece) connectorView.piece).isReceptacle(),
                    isReceptacle2 = ((SocketPiece) pieceView.piece).isReceptacle();

            if (isReceptacle1 != isReceptacle2) {
                Marker connectorMarker = connectorView.piece.getMarkerByName("Connector");
                // Vertices are packed as consecutive x, y, z floats, so 12 floats make 4 vertices.
                int totalCount = connectorMarker.vertices.length / 3;
                Vector3 vertexA = new Vector3(),
                        vertexB = new Vector3();

                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (!marker.name.equals("Connector") ||
                            !connectorMarker.tag.equals(marker.tag)) {
                        continue;
                    }
                    int count = 0;
                    for (int connectorIndex = 0; connectorIndex < connectorMarker.vertices.length; connectorIndex += 3) {
                        vertexA.fromArray(connectorMarker.vertices, connectorIndex)
                                .transform(connectorView.colliderMesh.position, connectorView.colliderMesh.quaternion);

                        for (int markerIndex = 0; markerIndex < marker.vertices.length; markerIndex += 3) {
                            vertexB.fromArray(marker.vertices, markerIndex)
                                    .transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);

                            if (vertexA.isAlmostEquals(vertexB, 0.0001f)) {
                                count++;
                                // Counting at most one hit per connector vertex keeps count from
                                // going above totalCount.
                                break;
                            }
                        }
                    }
                    if (count == totalCount) {
                        return true;
                    }
                }
            }
        } else if (!(connectorView.piece instanceof SocketPiece)) {
            return connectorView.isConnectedWith(pieceView);
        }
        return false;
    }

    private static boolean isConnectedWithBackPiece(PieceView connectorView, PieceView pieceView) {
        if (connectorView.piece instanceof SocketPiece) {
            return !(pieceView.piece instanceof SocketPiece) && connectorView.isConnectedWith(pieceView);
        } else {
            ((ConnectorPiece) connectorView.piece).setUseBackMarker(true);
            boolean result = connectorView.isConnectedWith(pieceView);
            ((ConnectorPiece) connectorView.piece).setUseBackMarker(false);
            return result;
        }
    }

    @Override
    public void removePiece(PieceView pieceView) {
        // The piece is also dropped from each group, so the groups stay in step with the vehicle.
        super.removePiece(pieceView);
        for (VehiclePieceGroup group : groups) {
            group.removePiece(pieceView);
        }
    }

    @Override
    public void clear() {
        vehicleControlList = null;
        groups.clear();
        super.clear();
    }

    public VehicleControlList getVehicleControlList() {
        return vehicleControlList;
    }
}
