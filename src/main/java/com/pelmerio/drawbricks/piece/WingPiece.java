/*
 * Builds a wing procedurally: shapeIndex chooses a 2D outline, which is extruded with a bevel,
 * laid flat, and snapped so its thickness is exactly height and its root edge is flat. The result
 * is replaced by its convex hull, which suits the POLYHEDRON collider. getMinScale adjusts the
 * minimum scale to match the chosen outline, and getName includes shapeIndex so each outline is
 * named separately.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class WingPiece extends Piece {
    /**
     * Outlines exist for 1..4; any other value draws no outline, and setShapeIndex does not check
     * the range.
     */
    private byte shapeIndex = 1;

    public WingPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        // The starting minimum scale; getMinScale rewrites x and z for each outline.
        minScale = new Vector3(4, 0.5f, 3);
    }

    public byte getShapeIndex() {
        return shapeIndex;
    }

    public void setShapeIndex(byte shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    @Override
    public Geometry createGeometry() {
        int shapeWidth = width / 2;
        int shapeHeight = height / 2;
        int shapeDepth = depth / 2;
        Shape shape = new Shape();
        switch (shapeIndex) {
            case 1:
            case 2:
            case 3: {
                // amount is 32, 64 or 96 for index 1, 2 or 3, so the curved edge stops that far
                // short of the full depth.
                int amount = shapeIndex * 32;
                shape.moveTo(0, 0);
                shape.lineTo(32, 0);
                shape.roundCorner(32, 0, width, depth - amount, width, depth, 32);
                shape.lineTo(width, depth);
                shape.lineTo(0, depth);
                shape.lineTo(0, 0);
                break;
            }
            case 4: {
                // One 32 step per started 192 of depth: depth 384 gives 64, and depth 200 also
                // gives 64.
                int amount = (int) Math.ceil(depth / 192f) * 32;
                shape.moveTo(0, 0);
                shape.lineTo(shapeWidth - 32, 0);
                shape.roundCorner(shapeWidth - 32, 0, width, amount, width, shapeDepth, 32);
                shape.lineTo(width, shapeDepth);
                shape.roundCorner(width, shapeDepth, width, depth - amount, shapeWidth - 32, depth, 32);
                shape.lineTo(shapeWidth - 32, depth);
                shape.lineTo(0, depth);
                shape.lineTo(0, 0);
                break;
            }
        }
        // Counts above 6 are kept, and smaller counts are halved, so 6 becomes 3.
        int curveSegments = helper.curveSegments > 6 ? helper.curveSegments : helper.curveSegments / 2;
        ShapeGeometry.Options options = new ShapeGeometry.Options(height, curveSegments);
        options.bevelSize = 8;
        options.bevelSegments = 1;
        // A negative offset equal to the bevel size keeps the bevel inside the outline.
        options.bevelOffset = -options.bevelSize;
        options.useUVs = false;
        Geometry geometry = new ShapeGeometry(shape, options);
        geometry.uvs.clear();
        // After the rotation, y holds the extrusion thickness.
        geometry = geometry.center().rotateX(-(float) Math.PI / 2);
        Box3 boundingBox = geometry.computeBoundingBox();
        for (int i = 0, l = geometry.vertices.count(); i < l; i++) {
            float x = geometry.vertices.getX(i);
            float y = geometry.vertices.getY(i);
            // For height 32: top-face vertices snap to 16, the other upper bevel vertices to 12,
            // and the bottom face to -16. Other vertices with negative y are left unchanged.
            if (Mathf.isAlmostEquals(boundingBox.max.y, y, 1)) {
                geometry.vertices.setY(i, shapeHeight);
            } else if (y > 0) {
                geometry.vertices.setY(i, shapeHeight - options.bevelSize / 2);
            } else if (Mathf.isAlmostEquals(boundingBox.min.y, y, 1)) {
                geometry.vertices.setY(i, -shapeHeight);
            }
            // Vertices within bevel + 1 of the minimum x snap to -width/2, which flattens the root
            // edge.
            if (x <= boundingBox.min.x + options.bevelSize + 1) {
                geometry.vertices.setX(i, -shapeWidth);
            }
        }
        // Generate the convex hull.
        geometry = new QuickHull().compute(geometry.vertices.array()).getGeometry();
        return geometry;
    }

    @Override
    public Vector3 getMinScale() {
        switch (shapeIndex) {
            case 1:
            case 2:
            case 3: {
                minScale.x = 4;
                // Gives z minimums of 3, 4 and 5 for index 1 to 3, one step per 32-unit increase
                // in amount.
                minScale.z = shapeIndex + 2;
                break;
            }
            case 4: {
                minScale.x = 8;
                minScale.z = 4;
                break;
            }
        }
        // Changes and returns the same shared field rather than a copy.
        return minScale;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + shapeIndex;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
