/*
 * Builds a fence from three parts: a solid base box 16 high, a stroked frame above it, and a
 * lattice of crossing diagonal pickets trimmed to the frame's opening. When height exceeds 48 the
 * frame outline is closed; otherwise its bottom edge is left out. That choice also decides picket
 * parity and the final offsets. The parts are aligned on the base and the whole piece is centred.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

public class FencePiece extends Piece {
    public FencePiece(PieceHelper helper) {
        super(helper);
        this.scaleMode = ScaleMode.NON_UNIFORM;
        this.minScale = new Vector3(4, 1.5f, 1);
        this.maxScale = new Vector3(8, 4, 1);
    }

    @Override
    public Geometry createGeometry() {
        float baseHeight = 16f;

        Geometry baseGeometry = new BoxGeometry(width, baseHeight, depth).toNonIndexed();
        baseGeometry.uvs.clear();

        float thickness = 6f;
        // Above 48 the outline is closed. At or below 48 the bottom edge is omitted, the outline
        // is made half a stroke taller, and the frame is raised by half a stroke.
        boolean extendedLayout = height > 48f;
        float strokeWidth = width - thickness;
        float strokeHeight = height - baseHeight - thickness;

        Shape shape = new Shape();
        shape.moveTo(strokeWidth, 0);
        shape.lineTo(strokeWidth, strokeHeight + (extendedLayout ? 0 : thickness / 2));
        shape.lineTo(0, strokeHeight + (extendedLayout ? 0 : thickness / 2));
        shape.lineTo(0, 0);
        if (extendedLayout) shape.lineTo(strokeWidth, 0);

        ShapeGeometry.Options options = new ShapeGeometry.Options(baseHeight, helper.curveSegments);
        options.strokeWidth = thickness;
        options.useUVs = false;

        Geometry topGeometry = new ShapeGeometry(shape, options).center();
        if (!extendedLayout) topGeometry.translateY(thickness / 2);

        Plane[] planes = {
                new Plane(Vector3.down, new Vector3(0, strokeHeight / 2, 0)),
                new Plane(Vector3.up, new Vector3(0, -strokeHeight / 2, 0)),
                new Plane(Vector3.left, new Vector3(strokeWidth / 2, 0, 0)),
                new Plane(Vector3.right, new Vector3(-strokeWidth / 2, 0, 0))
        };

        // Each picket is twice the piece height, so after the 45° tilt it still crosses the whole
        // opening before slicing.
        Geometry piketGeometry = new BoxGeometry(thickness, height * 2, 8f);
        piketGeometry.uvs.clear();
        piketGeometry.rotateZ(Mathf.toRadians(45));

        // Width 160 gives ceil(4) * 2 = 8 pickets, bumped to 9 in the extended layout. Width 100
        // gives 6, which is kept as is for the short layout.
        int piketsCount = Mathf.ceil(width / 40f) * 2;
        if ((extendedLayout && piketsCount % 2 == 0) || (!extendedLayout && piketsCount % 2 > 0)) piketsCount++;

        Geometry piketGeometries = new Geometry();
        for (int i = 0; i < piketsCount; i++) {
            // rotateZ above was applied in place, and translateX likewise moves the shared picket.
            // Each merged copy therefore sits a further 40 along: 40, 80, 120 and so on.
            piketGeometries.merge(piketGeometry.translateX(40f));
        }

        // A mirrored clone crosses the first set of diagonals to form the lattice; both halves are
        // centred before merging.
        piketGeometries.center().merge(piketGeometries.clone().mirrorX().center());
        // The four planes trim the lattice to the rectangle of ±strokeWidth/2 by ±strokeHeight/2
        // inside the frame.
        for (int i = 0; i < 4; i++) {
            piketGeometries = GeometrySlicer.slice(piketGeometries, planes[i]);
        }

        // The null arguments leave x and z alone; only y is aligned to the base box, in POSITIVE
        // mode.
        topGeometry.merge(piketGeometries).center().alignTo(baseGeometry, null, Geometry.AlignMode.POSITIVE, null);
        if (!extendedLayout) topGeometry.translateZ(8f);
        return baseGeometry.merge(topGeometry).center();
    }
}
