package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Grid queries shared by the heightfield geometry and physics shape. Grid points are addressed as
 * the implementers' getHeightAt(row, column) does: the row runs along Z over getDepth() points and
 * the column along X over getWidth() points, elementSize apart and centred on the origin. Regions
 * and cells therefore come as {rowStart, rowEnd, columnStart, columnEnd}, and each cell (row,
 * column) is split along the diagonal from (row, column + 1) to (row + 1, column) into a lower and
 * an upper triangle, both wound counter-clockwise seen from above.
 */
public class HeightfieldHelper {

    public interface HeightfieldInterface {
        short getWidth();

        short getDepth();

        float getElementSize();

        float getHeightAt(int x, int z);
    }

    /**
     * Half the grid's extent in X and Z; y is the largest absolute height when the helper was made.
     */
    public final Vector3 halfExtents = new Vector3();
    private final HeightfieldInterface heightfield;

    public HeightfieldHelper(HeightfieldInterface heightfield) {
        this.heightfield = heightfield;
        float elementSize = heightfield.getElementSize();
        halfExtents.set((heightfield.getWidth() - 1) * elementSize / 2,
                Math.max(Math.abs(getMinHeight()), Math.abs(getMaxHeight())),
                (heightfield.getDepth() - 1) * elementSize / 2);
    }

    public float getMinHeight() {
        float min = Float.POSITIVE_INFINITY;
        for (int row = 0; row < heightfield.getDepth(); row++) {
            for (int column = 0; column < heightfield.getWidth(); column++) min = Math.min(min, heightfield.getHeightAt(row, column));
        }
        return min;
    }

    public float getMaxHeight() {
        float max = Float.NEGATIVE_INFINITY;
        for (int row = 0; row < heightfield.getDepth(); row++) {
            for (int column = 0; column < heightfield.getWidth(); column++) max = Math.max(max, heightfield.getHeightAt(row, column));
        }
        return max;
    }

    /**
     * The grid point in local space.
     */
    private Vector3 getPointAt(int row, int column, Vector3 target) {
        float elementSize = heightfield.getElementSize();
        return target.set(column * elementSize - halfExtents.x, heightfield.getHeightAt(row, column), row * elementSize - halfExtents.z);
    }

    /**
     * The height of the triangulated surface at a local x, z, clamped to the grid.
     */
    public float getInterpolatedHeightAt(float x, float z) {
        float elementSize = heightfield.getElementSize();
        float fx = (x + halfExtents.x) / elementSize, fz = (z + halfExtents.z) / elementSize;
        int column = clamp((int) Math.floor(fx), heightfield.getWidth() - 2);
        int row = clamp((int) Math.floor(fz), heightfield.getDepth() - 2);
        float u = Math.max(0, Math.min(1, fx - column)), v = Math.max(0, Math.min(1, fz - row));
        float h10 = heightfield.getHeightAt(row, column + 1), h01 = heightfield.getHeightAt(row + 1, column);
        if (u + v <= 1) {
            float h00 = heightfield.getHeightAt(row, column);
            return h00 + (h10 - h00) * u + (h01 - h00) * v;
        }
        float h11 = heightfield.getHeightAt(row + 1, column + 1);
        return h11 + (h01 - h11) * (1 - u) + (h10 - h11) * (1 - v);
    }

    /**
     * The cells under a circle of the radius around the position, seen from above.
     */
    public void getRegionAt(Vector3 position, float radius, short[] region) {
        getRegionAt(position.x - radius, position.z - radius, position.x + radius, position.z + radius, region);
    }

    /**
     * The cells under the rectangle, as {rowStart, rowEnd, columnStart, columnEnd} with exclusive
     * ends, clamped to the grid.
     */
    public void getRegionAt(float minX, float minZ, float maxX, float maxZ, short[] region) {
        float elementSize = heightfield.getElementSize();
        int rows = heightfield.getDepth() - 1, columns = heightfield.getWidth() - 1;
        region[0] = (short) clamp((int) Math.floor((minZ + halfExtents.z) / elementSize), rows);
        region[1] = (short) clamp((int) Math.floor((maxZ + halfExtents.z) / elementSize) + 1, rows);
        region[2] = (short) clamp((int) Math.floor((minX + halfExtents.x) / elementSize), columns);
        region[3] = (short) clamp((int) Math.floor((maxX + halfExtents.x) / elementSize) + 1, columns);
    }

    /**
     * The nearest grid point to a local x, z, as {row, column}.
     */
    public void getIndexAt(float x, float z, short[] index) {
        float elementSize = heightfield.getElementSize();
        index[0] = (short) clamp(Math.round((z + halfExtents.z) / elementSize), heightfield.getDepth() - 1);
        index[1] = (short) clamp(Math.round((x + halfExtents.x) / elementSize), heightfield.getWidth() - 1);
    }

    /**
     * The box around one cell.
     */
    public Box3 getAABB(int row, int column, Box3 output) {
        return getAABB(row, row + 1, column, column + 1, output);
    }

    /**
     * The box around the grid points of the rows and columns, both ranges inclusive and clamped to
     * the grid.
     */
    public Box3 getAABB(int row1, int row2, int column1, int column2, Box3 output) {
        output.makeEmpty();
        Vector3 point = new Vector3();
        for (int row = clamp(row1, heightfield.getDepth() - 1); row <= clamp(row2, heightfield.getDepth() - 1); row++) {
            for (int column = clamp(column1, heightfield.getWidth() - 1); column <= clamp(column2, heightfield.getWidth() - 1); column++) {
                output.expand(getPointAt(row, column, point));
            }
        }
        return output;
    }

    public void getLowerTriangleAt(int row, int column, Vector3 a, Vector3 b, Vector3 c) {
        getPointAt(row, column, a);
        getPointAt(row + 1, column, b);
        getPointAt(row, column + 1, c);
    }

    public void getUpperTriangleAt(int row, int column, Vector3 a, Vector3 b, Vector3 c) {
        getPointAt(row + 1, column + 1, a);
        getPointAt(row, column + 1, b);
        getPointAt(row + 1, column, c);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }
}
