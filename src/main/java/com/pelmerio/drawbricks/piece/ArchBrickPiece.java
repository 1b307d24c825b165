/*
 * Builds an arch brick: an outline of two columns with a rounded opening between them is extruded
 * to the piece depth, flipped, and topped with studs.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ArchBrickPiece extends Piece {

    /**
     * Share of the space between a column and the middle that becomes the radius of each inner
     * corner arc.
     */
    private float cornerRadius = 0.5f;
    private short columnWidth = 32;
    private short bridgeHeight = 32;

    public ArchBrickPiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.TRIMESH;

        minScale = new Vector3(4, 2, 1);
        maxScale = new Vector3(16, 8, 8);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public short getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(short columnWidth) {
        this.columnWidth = columnWidth;
    }

    public short getBridgeHeight() {
        return bridgeHeight;
    }

    public void setBridgeHeight(short bridgeHeight) {
        this.bridgeHeight = bridgeHeight;
    }

    @Override
    public Geometry createGeometry() {
        // The corner radius is a share of what is left beside a column. With width 256, height
        // 128, column 32 and radius 0.5, p is 96, d is 48 and the opening top is min(32 + 48, 128)
        // = 80.
        float p = (float) Math.min(width / 2, height) - columnWidth;
        float d = p * cornerRadius;
        float bridgeTop = Math.min(bridgeHeight + d, height);

        Shape shape = new Shape();
        // The outline traces the left column, the opening with a quarter arc at each inner corner
        // joined by a straight span, then the right column and the outer edges back to the start.
        shape.moveTo(0, 0);
        shape.lineTo(0, height);
        shape.lineTo(columnWidth, height);
        shape.lineTo(columnWidth, bridgeTop);
        shape.arc(columnWidth + d, bridgeTop, d, 3.1415927f, 4.712389f, false);
        shape.lineTo(width - columnWidth - d, bridgeTop - d);
        shape.arc(width - (columnWidth + d), bridgeTop, d, 4.712389f, 0, false);
        shape.lineTo(width - columnWidth, height);
        shape.lineTo(width, height);
        shape.lineTo(width, 0);
        shape.lineTo(0, 0);

        // The extrusion is centered and flipped by π around X before duplicate vertices are
        // merged.
        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments).center()
                .rotateX(3.1415927f).toIndexed().mergeVertices(35);

        // Adds studs sized to the piece's width, height and depth.
        helper.mergeStudGeometry(geometry, width, height, depth, 0);

        return geometry;
    }

    @Override
    public float getScaleStep() {
        return 1;
    }
}
