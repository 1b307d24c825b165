/*
 * Describes one joint between a connector piece and the pieces on its front and back sides, and
 * works out the pivot point and axis the joint turns about. It also tests whether another piece
 * group sits across this joint, either because it holds the far-side piece or, for socket
 * connectors, because it holds a mirrored connection.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SocketPiece;

public class VehicleConnection {
    protected final String type;
    protected final PieceView connectorPiece, frontPiece, backPiece;
    /**
     * ControllableVehicle sets this only for upright front-using connectors; otherwise it stays
     * null.
     */
    protected Plane plane;
    protected Constraint constraint;

    public VehicleConnection(String type, PieceView connector, PieceView front, PieceView back) {
        this.type = type;
        this.connectorPiece = connector;
        this.frontPiece = front;
        this.backPiece = back;
    }

    /**
     * Front-using connectors pivot at the centre of their "Back" marker, and other connectors at
     * "Pivot", or at "Connector" when there is no Pivot marker. The centre is moved by the
     * connector's position and rotation.
     */
    public Vector3 getLocalPivot() {
        if (((ConnectorPiece) connectorPiece.piece).isUseFrontPiece()) {
            Marker marker = connectorPiece.piece.getMarkerByName("Back");
            return marker.getCenter().transform(connectorPiece.colliderMesh.position, connectorPiece.colliderMesh.quaternion);
        } else {
            Marker marker = connectorPiece.piece.getMarkerByName("Pivot");
            if (marker == null) {
                marker = connectorPiece.piece.getMarkerByName("Connector");
            }
            return marker.getCenter().transform(connectorPiece.colliderMesh.position, connectorPiece.colliderMesh.quaternion);
        }
    }

    public Vector3 getAxis() {
        Marker marker = connectorPiece.piece.getMarkerByName("Connector");
        // The direction is only rotated, not translated.
        return marker.getDirection().applyQuaternion(connectorPiece.colliderMesh.quaternion);
    }

    public boolean isConnectedWith(VehiclePieceGroup other) {
        if (connectorPiece.piece instanceof SocketPiece) {
            return findVehicleConnectionMatch(other) != null;
        } else {
            // For non-socket connectors, the other group must contain the far-side piece: the back
            // piece when the connector uses its front piece, otherwise the front piece.
            return other.containsPiece(((ConnectorPiece) connectorPiece.piece).isUseFrontPiece() ? backPiece : frontPiece);
        }
    }

    public VehicleConnection findVehicleConnectionMatch(VehiclePieceGroup group) {
        for (VehicleConnection match : group.vehicleConnections) {
            // A match is another connection whose front piece is this connector and whose
            // connector is this connection's front piece, meaning the two connections name each
            // other.
            if (match != this && connectorPiece == match.frontPiece &&
                    match.connectorPiece == frontPiece) {
                return match;
            }
        }
        return null;
    }
}
