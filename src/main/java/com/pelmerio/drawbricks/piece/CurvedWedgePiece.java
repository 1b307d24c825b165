/*
 * Builds a corner wedge from two curved strips. One strip runs along the back and the other along
 * the left side. Each is a CurvedPiece or SlopePiece of depth cropWidth, placed against its face.
 * Both strips are sliced by a plane set up at -45 degrees through the back-left corner. QuickHull
 * wraps the vertices that survive. The hull is then split at a horizontal plane near the bottom,
 * merged, indexed and vertex-merged against three flat faces. Corner studs are added when
 * indentation survives the size check.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CurvedWedgePiece extends Piece {
    private byte indentation = 0;
    private boolean useSlopePieceOnRightSide = false;

    public CurvedWedgePiece(PieceHelper helper) {
        super(helper);
        scaleMode = Piece.ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte value) {
        this.indentation = value;
    }

    public boolean isUseSlopePieceOnRightSide() {
        return useSlopePieceOnRightSide;
    }

    public void setUseSlopePieceOnRightSide(boolean value) {
        this.useSlopePieceOnRightSide = value;
    }

    @Override
    public Geometry createGeometry() {
        // The helper strips are built without studs. The flag is restored once both strips exist
        // and before the corner studs are added.
        boolean enableStud = helper.enableStud;
        helper.enableStud = false;
        short sW2 = (short) (width / 2);
        short sH2 = (short) (height / 2);
        short sD2 = (short) (depth / 2);
        byte addIO = indentation;
        // The strip width is the larger of the bevel size and the indentation run. If that reaches
        // the width or depth, indentation is dropped and the strip is 8 wide. Example: width 64,
        // depth 64 and indentation 2 give 64, so addIO becomes 0 and cropWidth becomes 8.
        short cropWidth = (short) Math.max(PieceHelper.getBevelSize(width, depth), indentation * 32);
        if (cropWidth >= width || cropWidth >= depth) {
            addIO = 0;
            cropWidth = 8;
        }
        // Low pieces always get a 4-wide strip, overriding both cases above.
        if (height <= 16) cropWidth = 4;
        Plane curvedPlane = new Plane(Vector3.up, Mathf.toRadians(-45), new Vector3(-sW2, 0, -sD2));
        Geometry rightSide;
        if (useSlopePieceOnRightSide) {
            SlopePiece slopePiece = new SlopePiece(helper);
            slopePiece.setIndentation(addIO);
            slopePiece.setDimension(width, height, cropWidth);
            rightSide = slopePiece.createGeometry();
        } else {
            CurvedPiece rightSidePiece = new CurvedPiece(helper);
            rightSidePiece.setIndentation(addIO);
            rightSidePiece.setDimension(width, height, cropWidth);
            rightSide = rightSidePiece.createGeometry();
        }
        // The strip is built centred on its own depth, so this moves it against the back face.
        // Example: cropWidth 8 moves it to -sD2 + 4.
        rightSide.translateZ(-sD2 + cropWidth / 2);
        CurvedPiece endSidePiece = new CurvedPiece(helper);
        endSidePiece.setIndentation(addIO);
        endSidePiece.setDimension(depth, height, cropWidth);
        // The end strip takes depth as its length, is turned a quarter turn about y and is moved
        // against the left face.
        Geometry endSide = endSidePiece.createGeometry().rotateY((float) (-Math.PI / 2))
                .translateX(-sW2 + cropWidth / 2);
        helper.enableStud = enableStud;
        Geometry fill1 = GeometrySlicer.slice(rightSide, curvedPlane.flip());
        Geometry fill2 = GeometrySlicer.slice(endSide, curvedPlane.flip());
        // Only the vertices of the two sliced strips feed the hull.
        float[] positions = ArrayUtils.addAll(fill1.vertices.array(), fill2.vertices.array());
        QuickHull quickHull = new QuickHull();
        quickHull.compute(positions);
        Geometry geometry = quickHull.getGeometry(false);
        // The horizontal split sits 8 above the bottom, or 4 for pieces under 32 high.
        int p = height >= 32 ? 8 : 4;
        Plane[] coplanarPlanes = new Plane[]{new Plane(Vector3.up, (float) (-Math.PI / 2), new Vector3(-sW2 + cropWidth, 0, 0)),
                new Plane(Vector3.up, new Vector3(0, -sH2 + p, 0)),
                new Plane(Vector3.forward, new Vector3(0, 0, -sD2 + cropWidth))};
        // curvedPlane is reused as the horizontal split plane. The two halves are sliced from the
        // same hull and merged back together.
        curvedPlane.setFromNormalAndCoplanarPoint(Vector3.up, new Vector3(0, -sH2 + p, 0));
        Geometry part1 = GeometrySlicer.slice(geometry, curvedPlane);
        Geometry part2 = GeometrySlicer.slice(geometry, curvedPlane.flip());
        geometry = part1.merge(part2).toIndexed();
        geometry = geometry.mergeVertices(35f, coplanarPlanes);
        // The stud area is a cropWidth square offset to the corner by half the width and depth
        // minus half the strip.
        if (addIO > 0)
            helper.mergeStudGeometry(geometry, cropWidth, height, cropWidth,
                    width / 2 - cropWidth / 2, depth / 2 - cropWidth / 2);
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedWedgePiece pc = (CurvedWedgePiece) source;
        indentation = pc.indentation;
        useSlopePieceOnRightSide = pc.useSlopePieceOnRightSide;
        return this;
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1 : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + indentation;
    }
}
