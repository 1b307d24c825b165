/*
 * Builds a flower from an SVG petal outline read from assets under shapes/. The outline is
 * extruded, stood upright and moved into place. A stem cylinder is aligned to it, and a small
 * capped cylinder is added as the eye. getName uses the SVG filename without its extension, plus
 * the dimensions.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;

public class FlowerPiece extends Piece {
    public FlowerPiece(PieceHelper helper) {
        super(helper);
        this.canBeUsedInVehicle = false;
    }

    @Override
    public Geometry createGeometry() {
        String svgPath = FileUtils.readString(helper.context, "shapes/" + filename);

        Shape shape = new SVGPathParser().parse(svgPath);
        short half = (short) (height / 2);
        // With height 64, half is 32 and the extrusion option is 24; the stem cylinder gets 0.625
        // × 64 = 40.
        float radius = height * 0.375f;

        ShapeGeometry.Options options = new ShapeGeometry.Options(radius, 8);
        options.useUVs = false;

        // The outline is turned a quarter turn about X, then shifted back by half the width and
        // depth and up by half the height. Merging vertices afterwards joins coincident points.
        Geometry petalsGeometry = new ShapeGeometry(shape.toShapes(), options).rotateX(1.5707964f).translate(-width / 2, half, -depth / 2).toIndexed().mergeVertices(35);
        Geometry baseGeometry = new CylinderGeometry(13, height * 0.625f, helper.curveSegments, CapFill.BOTH);

        baseGeometry.uvs.clear();
        // Only the y axis is aligned to the petals, in NEGATIVE mode; x and z are left as built.
        baseGeometry.alignTo(petalsGeometry, null, Geometry.AlignMode.NEGATIVE, null);

        petalsGeometry.merge(baseGeometry);
        CylinderGeometry eyeGeometry = new CylinderGeometry(10, 8, helper.curveSegments, CapFill.TOP);
        eyeGeometry.uvs.clear();
        // The eye is raised 4 above mid-height.
        eyeGeometry.translateY(half + 4);

        return petalsGeometry.merge(eyeGeometry);
    }

    @Override
    public String getName() {
        return filename.replace(".svg", "") + "-" + getDimensionAsString();
    }
}
