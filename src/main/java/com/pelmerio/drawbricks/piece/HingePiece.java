/*
 * Supplies a hinge's connector collision shape: a cube with sides of 4, moved to the center of one
 * named model marker. Which marker is used depends on a flag that setUseBackMarker sets. The piece
 * is enabled only while the activity is in vehicle creator mode, and it never uses a front piece.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

public class HingePiece extends ModelPiece implements ConnectorPiece {
    private boolean useBackMarker = false;

    public HingePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isEnabled() {
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public boolean isUseFrontPiece() {
        return false;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // With the flag set, the "Back" marker is used, otherwise "Connector". A model without
        // that marker yields null rather than an empty array.
        final Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }

        final Vector3 markerCenter = marker.getCenter();
        final float size = 4;

        PolyhedronShape.Builder boxShapeBuilder = BoxShape.getBuilder(size, size, size);
        // The box's own vertices are shifted by the marker center, so the shape is built in the
        // model's coordinates.
        Transform.translate(boxShapeBuilder.getVertices(), markerCenter.x, markerCenter.y, markerCenter.z);

        return new PolyhedronShape[]{new PolyhedronShape(boxShapeBuilder)};
    }

    @Override
    public void setUseBackMarker(boolean useBackMarker) {
        this.useBackMarker = useBackMarker;
    }
}
