/*
 * Represents a windshield model piece. On first use, its loaded mesh is stretched to fill the
 * piece's width, height and depth, and can optionally get two rounded holes cut through it with
 * CSG. Because the perforated flag is read only while the cache is empty, it must be set before
 * the first getGeometry call. The collider is built from three convex polyhedra: two side plates
 * and a middle slab sliced along the glass slope. getName adds the dimensions and perforation
 * flag, so each variant has a distinct name.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

public class Windshield extends ModelPiece implements CreateColliderShapeListener {
    private boolean perforated = false;

    public Windshield(PieceHelper helper) {
        super(helper);
        // The MODEL collider type goes with the custom shape from createColliderShape.
        colliderType = ColliderType.MODEL;
    }

    public void setPerforated(boolean perforated) {
        this.perforated = perforated;
    }

    @Override
    public Geometry getGeometry() {
        // Captured before super.getGeometry, so the stretching below runs only when no cached
        // geometry existed at entry.
        boolean wasAlreadyMounted = cachedGeometry != null;
        Geometry geometry = super.getGeometry();
        if (!wasAlreadyMounted) {
            Box3 boundingBox = new Box3().setFromArray(geometry.vertices.array());
            Vector3 size = boundingBox.getSize();
            float epsilon = 0.00001f;
            // Each offset is half the gap between the target size and the mesh size. For width 64
            // and a mesh 40 wide, offsetX is 12, and moving both sides outward by 12 gives 40 + 24
            // = 64.
            float offsetX = (width - size.x) / 2;
            float offsetY = (height - size.y) / 2;
            float offsetZ = (depth - size.z) / 2;
            Vector3 vertex = new Vector3();
            for (int i = 0; i < geometry.vertices.count(); i++) {
                vertex.fromArrayBuffer(geometry.vertices, i);
                vertex.x = vertex.x > -epsilon ? vertex.x + offsetX : vertex.x < epsilon ? vertex.x - offsetX : vertex.x;
                // Runs before y is rewritten, so the test reads the original y. Vertices with z
                // above -epsilon and y below epsilon move by +offsetZ, the remaining ones with z
                // below epsilon move by -offsetZ, and the rest keep their z.
                vertex.z = vertex.z > -epsilon && vertex.y < epsilon ? vertex.z + offsetZ : vertex.z < epsilon ? vertex.z - offsetZ : vertex.z;
                vertex.y = vertex.y > -epsilon ? vertex.y + offsetY : vertex.y < epsilon ? vertex.y - offsetY : vertex.y;
                geometry.vertices.set(i, vertex.x, vertex.y, vertex.z);
            }
            if (perforated) {
                // A perforated windshield drops the reflection material.
                useReflectionMaterial = false;
                Shape shape = new Shape();
                shape.roundRect(0, 0, width / 2 - 32, height - 28, 4);
                // Extruded to twice the depth, so the hole volume passes fully through the glass.
                ShapeGeometry.Options options = new ShapeGeometry.Options(depth * 2, 4);
                options.useUVs = false;
                Geometry holeGeometry = new ShapeGeometry(shape, options).center().translateY(2).toIndexed().mergeVertices(35);
                Geometry holes = new Geometry();
                // Two copies are aligned at x = 4 and x = -4, giving one hole on each side of the
                // centre.
                holes.merge(holeGeometry.clone().alignTo(new Vector3(4, 0, 0), Geometry.AlignMode.POSITIVE, null, null));
                holes.merge(holeGeometry.clone().alignTo(new Vector3(-4, 0, 0), Geometry.AlignMode.NEGATIVE, null, null));
                CSG csg = new CSG(geometry).subtract(new CSG(holes));
                // The cut mesh replaces the cache too, so later calls reuse it instead of cutting
                // again.
                cachedGeometry = geometry = csg.toGeometry();
            }
        }
        return geometry;
    }

    @Override
    public ColliderShape createColliderShape(PieceView pieceView) {
        // Draws the side profile in the depth/height plane: a four-sided outline whose slope runs
        // from (depth - 32, 0) to (0, height - 10).
        Shape shape = new Shape();
        shape.moveTo(depth - 32, 0);
        shape.lineTo(depth, 0);
        shape.lineTo(depth, height);
        shape.lineTo(0, height);
        shape.lineTo(0, height - 10);
        shape.lineTo(depth - 32, 0);
        ShapeGeometry.Options options = new ShapeGeometry.Options(32, 1);
        options.useUVs = false;
        Geometry geometry = new ShapeGeometry(shape, options);
        geometry.rotateY((float) Math.PI / 2).rotateZ((float) -Math.PI).center();
        // Half the width places the 32-thick side plates at the outer edges.
        short offset = (short) (width / 2);
        Geometry shapeL = geometry.clone().alignTo(new Vector3(-offset, 0, 0), Geometry.AlignMode.POSITIVE, null, null);
        Geometry shapeR = geometry.clone().alignTo(new Vector3(offset, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);
        options = new ShapeGeometry.Options(width, 1);
        options.useUVs = false;
        // The same profile is extruded over the full width to form the middle part, which is then
        // sliced.
        Geometry sliceGeometry = new ShapeGeometry(shape, options);
        sliceGeometry.rotateY((float) Math.PI / 2).rotateZ((float) -Math.PI).center();
        // Gives the slope angle: a rise of depth - 32 over height - 10. With depth 96 and height
        // 74, atan2(64, 64) is π/4.
        float angle = (float) Math.atan2(depth - 32, height - 10);
        sliceGeometry = GeometrySlicer.slice(sliceGeometry, new Plane(Vector3.right, -angle, new Vector3(0, height / 2, -(depth / 2) + 32 - 16)));
        // The merged mesh serves as the model geometry, while the three polyhedra give convex
        // parts for physics.
        Geometry mergedGeometry = new Geometry().merge(shapeL).merge(sliceGeometry).merge(shapeR);
        return new ColliderShape(colliderType, mergedGeometry,
                new PolyhedronShape(shapeL),
                new PolyhedronShape(sliceGeometry),
                new PolyhedronShape(shapeR)
        );
    }

    @Override
    public String getName() {
        return super.getName() + "-" + getDimensionAsString() + "-" + (perforated ? 1 : 0);
    }
}
