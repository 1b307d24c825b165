/*
 * Exposes a grid of heights as a concave collision shape in which each cell is split into a lower
 * and an upper triangle. Each triangle is built on first request as a single-face PolyhedronShape,
 * tagged with its own Box3 and cached. A query asks the helper for the cell range under a sphere
 * or box, then keeps only the triangles whose cached box meets that volume. HeightfieldHelper
 * reads width, depth, element size and heights back through the interface methods at the bottom,
 * and supplies triangle corners, height range and half-extents.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;

public class HeightfieldShape extends Shape implements HeightfieldHelper.HeightfieldInterface, ConcaveShape {

    public final HeightfieldHelper helper;

    /**
     * Taken from the length of the first row, while depth is the number of rows.
     */
    private final short width;
    private final short depth;
    private final float elementSize;
    private final float[][] data;

    /**
     * Lazily filled caches with one slot per grid point, indexed x + z * width; a null slot means
     * that triangle has not been built yet.
     */
    private final PolyhedronShape[] upperTriangles;
    private final PolyhedronShape[] lowerTriangles;

    /**
     * Scratch buffer that getRegionAt fills as {minX, maxX, minZ, maxZ}, where the loops treat
     * both max values as exclusive; both query methods share it, so they must not run at the same
     * time on one instance.
     */
    private final short[] region = new short[4];

    public HeightfieldShape(float[][] data, float elementSize) {
        super(Shape.HEIGHTFIELD);

        this.width = (short) data[0].length;
        this.depth = (short) data.length;
        this.data = data;
        this.elementSize = elementSize;
        // The helper reads the grid through this object's interface methods, so width, depth, data
        // and elementSize are assigned before it is created.
        this.helper = new HeightfieldHelper(this);
        this.lowerTriangles = new PolyhedronShape[width * depth];
        this.upperTriangles = new PolyhedronShape[width * depth];

        // Reads helper.halfExtents, so it has to run after the helper exists.
        computeBoundingRadius();
    }

    @Override
    public void query(Vector3 position, float radius, ArrayList<PolyhedronShape> output) {
        helper.getRegionAt(position, radius, region);

        for (short x = region[0]; x < region[1]; x++) {
            for (short z = region[2]; z < region[3]; z++) {
                PolyhedronShape triangle = getLowerTriangleAt(x, z);

                // Only a coarse test against the triangle's bounding box, so callers may still get
                // triangles that do not touch the sphere.
                if (((Box3) triangle.getTag()).intersects(position, radius)) {
                    output.add(triangle);
                }

                triangle = getUpperTriangleAt(x, z);

                if (((Box3) triangle.getTag()).intersects(position, radius)) {
                    output.add(triangle);
                }
            }
        }
    }

    @Override
    public void query(Box3 aabb, ArrayList<PolyhedronShape> output) {
        // Only the x and z ranges of the box pick cells; the y overlap is left to the per-triangle
        // box test below.
        helper.getRegionAt(aabb.min.x, aabb.min.z, aabb.max.x, aabb.max.z, region);

        for (short x = region[0]; x < region[1]; x++) {
            for (short z = region[2]; z < region[3]; z++) {
                PolyhedronShape triangle = getLowerTriangleAt(x, z);

                if (((Box3) triangle.getTag()).intersects(aabb)) {
                    output.add(triangle);
                }

                triangle = getUpperTriangleAt(x, z);

                if (((Box3) triangle.getTag()).intersects(aabb)) {
                    output.add(triangle);
                }
            }
        }
    }

    /**
     * Returns the cached triangle or builds it from the helper's three corners. For example, with
     * width 4, cell (1, 2) maps to index 1 + 2 * 4 = 9.
     */
    public PolyhedronShape getLowerTriangleAt(int x, int z) {
        int index = x + z * width;

        if (lowerTriangles[index] != null) {
            return lowerTriangles[index];
        }

        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        helper.getLowerTriangleAt(x, z, a, b, c);

        PolyhedronShape triangle = new PolyhedronShape(new Vector3[] {a, b, c}, TrimeshShape.faces);
        // The Box3 tag is what both query methods cast and test, so every cached triangle must
        // carry one.
        triangle.setTag(new Box3().setFromPoints(triangle.vertices));

        lowerTriangles[index] = triangle;

        return triangle;
    }

    /**
     * Same caching scheme as getLowerTriangleAt, but with its own array, so the two triangles of a
     * cell never collide.
     */
    public PolyhedronShape getUpperTriangleAt(int x, int z) {
        int index = x + z * width;

        if (upperTriangles[index] != null) {
            return upperTriangles[index];
        }

        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        helper.getUpperTriangleAt(x, z, a, b, c);

        PolyhedronShape triangle = new PolyhedronShape(new Vector3[] {a, b, c}, TrimeshShape.faces);
        triangle.setTag(new Box3().setFromPoints(triangle.vertices));

        upperTriangles[index] = triangle;

        return triangle;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion rotation, Box3 output) {
        // The local box spans plus or minus the half-extents in x and z, and the helper's min to
        // max height in y, before it is moved into world space.
        output.max.set(helper.halfExtents.x, helper.getMaxHeight(), helper.halfExtents.z);
        output.min.set(-helper.halfExtents.x, helper.getMinHeight(), -helper.halfExtents.z);
        output.transform(position, rotation);
    }

    @Override
    public void computeBoundingRadius() {
        // Uses the length of the helper's half-extents vector, measured from the local origin.
        this.boundingRadius = helper.halfExtents.length();
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 output) {
        // Returns zero inertia for any mass.
        output.setZero();
    }

    @Override
    public Geometry toGeometry() {
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        ArrayList<Vector3> vertices = new ArrayList<>();

        // Walks only cells that have a next row and column, so a 3 by 4 grid gives 2 * 3 = 6
        // cells, 12 triangles and 36 vertices.
        for (int z = 0; z < depth - 1; z++) {
            for (int x = 0; x < width - 1; x++) {
                helper.getLowerTriangleAt(z, x, a, b, c);

                // Clones are needed because a, b and c are overwritten by the next helper call.
                Collections.addAll(vertices, a.clone(), b.clone(), c.clone());

                helper.getUpperTriangleAt(z, x, a, b, c);

                Collections.addAll(vertices, a.clone(), b.clone(), c.clone());
            }
        }

        Geometry output = new Geometry();
        output.vertices.fromList(vertices);
        // Normals come from the flat, unindexed vertex list, three vertices per triangle.
        output.computeVertexNormals();

        return output;
    }

    @Override
    public short getWidth() {
        return width;
    }

    @Override
    public short getDepth() {
        return depth;
    }

    @Override
    public float getElementSize() {
        return elementSize;
    }

    @Override
    public float getHeightAt(int x, int z) {
        return data[x][z];
    }
}
