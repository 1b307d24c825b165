/*
 * Builds a curved arch: each side has an outer and an inner quarter arc that share a center, so
 * the band keeps a constant thickness, and the outline is extruded to the piece depth. The
 * thickness is kept in 32-unit steps, carried over by copy and added to the name.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ArchPiece extends Piece {

    /**
     * Band thickness in 32-unit steps; createGeometry multiplies it by 32.
     */
    private byte thickness = 1;

    public ArchPiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.TRIMESH;
        scaleMode = ScaleMode.NON_UNIFORM;

        // Width, height and depth scale independently within 12..48, 8..32 and 1..8.
        minScale = new Vector3(12, 8, 1);
        maxScale = new Vector3(48, 32, 8);
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    @Override
    public Piece copy(Piece source) {
        // The source must be an ArchPiece; its thickness is copied on top of the base copy.
        super.copy(source);
        ArchPiece pc = (ArchPiece) source;
        thickness = pc.thickness;
        return this;
    }

    @Override
    public Geometry createGeometry() {
        final int width = this.width;
        final int height = this.height;
        final int thickness = this.thickness * 32;

        // The outer radius is capped by half the width and by the height, and the inner radius is
        // that minus the band. With width 384, height 256 and thickness 1, scaleRadius is 192,
        // topRadius 160 and both arcs are centered 192 from the edge.
        int scaleRadius = (short) Math.min(width / 2, height);
        int topRadius = scaleRadius - thickness;
        int thicknessH = topRadius + thickness;
        int bottomHeight = (short) Math.min(thicknessH, height);

        Shape shape = new Shape();
        // The outline runs along the outer arc at one corner, the first leg, inner arc, straight
        // span, inner arc and second leg, then the outer arc at the other corner back to the
        // start.
        shape.moveTo(scaleRadius, 0);
        shape.arc(scaleRadius, scaleRadius, scaleRadius, 4.712389f, 3.1415927f, true);
        shape.lineTo(0, height);
        shape.lineTo(thickness, height);
        shape.lineTo(thickness, bottomHeight);
        shape.arc(thicknessH, bottomHeight, topRadius, 3.1415927f, 4.712389f, false);
        shape.lineTo(width - topRadius - thickness, bottomHeight - topRadius);
        shape.arc(width - thicknessH, bottomHeight, topRadius, 4.712389f, 0, false);
        shape.lineTo(width - thickness, height);
        shape.lineTo(width, height);
        shape.lineTo(width, scaleRadius);
        shape.arc(width - scaleRadius, scaleRadius, scaleRadius, 0, 4.712389f, true);
        shape.lineTo(scaleRadius, 0);

        // The extrusion is centered, flipped by π around X and vertex-merged; unlike
        // ArchBrickPiece, no studs are added.
        return new ShapeGeometry(shape, depth, helper.curveSegments).center().rotateX(3.1415927f)
                .toIndexed().mergeVertices(35);
    }

    @Override
    public String getName() {
        // The thickness becomes part of the name, so thickness 2 adds "-2".
        return super.getName() + "-" + thickness;
    }

    @Override
    public float getScaleStep() {
        return 1;
    }
}
