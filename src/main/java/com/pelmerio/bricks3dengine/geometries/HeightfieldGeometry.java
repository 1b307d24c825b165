/*
 * Builds a regular grid mesh from a 2D height array. The constructor places each vertex at its
 * grid position with its height as Y and assigns UVs. It then writes the whole grid as one
 * triangle strip joined by degenerate indices, and by default computes normals. Vertex (row, col)
 * sits at index row + col * depth in every buffer, and the normal code, setHeightAt, getHeightAt
 * and the JSON reader and writer all depend on that layout. HeightfieldHelper is built from this
 * object and supplies the extents used for the bounding box and radius.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Grid of width × depth vertices centred on the origin in X and Z, with Y taken from the height
 * data. data[row] runs along depth (Z) and data[row][col] along width (X). Vertices are stored
 * column by column (index col * depth + row), and grid points are addressed as (row, col).
 */
public class HeightfieldGeometry extends IndexedGeometry implements HeightfieldHelper.HeightfieldInterface {
    /**
     * Distance between neighbouring grid points, in both X and Z.
     */
    protected final float elementSize;
    /**
     * Number of columns, taken from data[0].length; every row must have at least this many entries
     * or the vertex loop throws.
     */
    protected final short width;
    protected final short depth;

    public final HeightfieldHelper helper;

    /**
     * The heights arrive as one flat JSON array in the same column-major order as the vertex
     * buffer (entry col * depth + row), and parseData turns them into rows.
     */
    public HeightfieldGeometry(JSONArray data, int width, int depth, float elementSize) {
        this(parseData(data, width, depth), elementSize, true);
    }

    public HeightfieldGeometry(float[][] data, float elementSize) {
        this(data, elementSize, true);
    }

    /**
     * Passing false for computeNormals skips the normal pass, so the normals buffer is left as it
     * was.
     */
    public HeightfieldGeometry(float[][] data, float elementSize, boolean computeNormals) {
        int i;
        int j;

        this.elementSize = elementSize;

        width = (short) data[0].length;
        depth = (short) data.length;

        vertices.put(new float[3 * width * depth]);
        uvs.put(new float[2 * width * depth]);

        float halfWidth = width * elementSize / 2;
        float halfDepth = depth * elementSize / 2;

        int index;
        for (j = 0; j < depth; j++) {
            for (i = 0; i < width; i++) {

                // Column-major: all rows of column i are contiguous, so one row step moves one
                // vertex and one column step moves depth vertices.
                index = i * depth + j;

                float x = i;
                float z = j;

                // This works out to (i + 0.5) * elementSize - halfWidth, which centres the grid:
                // with width 3 and elementSize 1, halfWidth is 1.5 and the columns land at X = -1,
                // 0, 1.
                vertices.setX(index, (x + 1) * elementSize - halfWidth + -0.5f * elementSize);
                vertices.setY(index, data[j][i]);
                vertices.setZ(index, (z + 1) * elementSize - halfDepth + -0.5f * elementSize);

                // U goes from 0 to (width - 1) / width, so the last column stops short of 1; V
                // behaves the same over depth.
                uvs.setX(index, x / this.width);
                uvs.setY(index, z / this.depth);

            }
        }

        // Created only after every vertex has its position and height, and before the index buffer
        // exists.
        helper = new HeightfieldHelper(this);

        // Each of the width - 1 strips (between columns j and j + 1) takes 2 * depth indices, plus
        // two degenerate indices between neighbouring strips. Example: width 3, depth 3 gives 12 +
        // 2 = 14. A width below 2 makes the size negative and throws.
        indices.put(new short[depth * 2 * (width - 1) + (width - 2) * 2]);

        index = 0;
        // Each pass j emits the strip between columns j and j + 1, zigzagging row by row between
        // the two columns.
        for (j = 0; j < width - 1; j++) {

            // Degenerate indices join the rows into a single triangle strip
            if (j > 0) {
                indices.put(index, (short) (j * depth));
                index++;
            }

            for (i = 0; i < depth; i++) {
                int vertex = j * depth + i;

                indices.put(index, (short) vertex);
                index++;

                vertex = (j + 1) * depth + i;
                indices.put(index, (short) vertex);
                index++;
            }

            if (j < width - 2) {
                // The repeated last vertex here, plus the next strip's first vertex, make
                // zero-area triangles, so the strip restarts at row 0 without a visible diagonal.
                // With width 3 and depth 3 the indices are 0,3,1,4,2,5,5,3,3,6,4,7,5,8.
                indices.put(index, (short) ((j + 1) * depth + (depth - 1)));
                index++;
            }

        }

        if (computeNormals) {
            computeVertexNormals();
        }

        // All three buffers are marked for upload; the normals flag is set inside
        // computeVertexNormals.
        vertices.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }

    /**
     * x ranges over rows (0 to depth - 1) and z over columns (0 to width - 1), both inclusive. The
     * normals buffer must already be sized, as computeVertexNormals() does before calling this.
     */
    public Geometry computeVertexNormals(int x1, int x2, int z1, int z2) {
        Vector3 c = new Vector3();
        Vector3 tmp1 = new Vector3();

        Vector3 pa = new Vector3();
        Vector3 pb = new Vector3();
        Vector3 pc = new Vector3();
        Vector3 pd = new Vector3();

        for (int otherX = x1; otherX <= x2; otherX++) {
            for (int otherZ = z1; otherZ <= z2; otherZ++) {

                Vector3 a = getVertexAt(otherX, otherZ);

                // pa and pc point to the next and previous row, pb and pd to the next and previous
                // column. At the border getVertexAt clamps back to the vertex itself, so that edge
                // vector is zero and its cross products add nothing.
                pa.subVectors(getVertexAt(otherX + 1, otherZ), a);
                pb.subVectors(getVertexAt(otherX, otherZ + 1), a);
                pc.subVectors(getVertexAt(otherX - 1, otherZ), a);
                pd.subVectors(getVertexAt(otherX, otherZ - 1), a);

                c.setZero();

                // The four cross products of adjacent edge pairs are summed. On flat ground with
                // spacing e, pd = (-e, 0, 0) and pa = (0, 0, e), so pd × pa = (0, e², 0), and the
                // other pairs also point up +Y.
                c.add(tmp1.crossVectors(pd, pa));
                c.add(tmp1.crossVectors(pa, pb));
                c.add(tmp1.crossVectors(pb, pc));
                c.add(tmp1.crossVectors(pc, pd));

                c.divide(4).normalize();

                // Written to the same row + col * depth slot that getVertexAt read the vertex
                // from.
                c.toArray(normals.array(), (otherZ * depth + otherX) * 3);

            }
        }

        normals.setNeedsUpdate(true);

        return this;
    }

    @Override
    public Geometry computeVertexNormals() {
        // A fresh zeroed normals buffer the size of the vertex buffer, then the whole grid is
        // filled.
        normals.put(new float[vertices.length()]);
        return computeVertexNormals(0, depth - 1, 0, width - 1);
    }

    private int clampIndex(int in, int size) {
        // Steps back by only one, so callers may pass at most one position outside the range (-1
        // or size).
        return in < 0 ? in + 1 : in >= size ? in - 1 : in;
    }

    private Vector3 getVertexAt(int x, int z) {
        // x is clamped against depth because it is the row, and z against width because it is the
        // column.
        int index = clampIndex(x, depth) + clampIndex(z, width) * depth;
        return new Vector3().fromArray(vertices.array(), index * 3);
    }

    public void setHeightAt(int x, int z, float height) {
        int index = depth * z + x;
        vertices.setY(index, height);
        // The normals of this vertex and of its neighbours, whose edges it ends, are refreshed.
        computeVertexNormals(Math.max(x - 1, 0), Math.min(x + 1, depth - 1),
                Math.max(z - 1, 0), Math.min(z + 1, width - 1));
    }

    @Override
    public Box3 computeBoundingBox() {
        if (boundingBox == null) {
            boundingBox = new Box3();
        }
        // Horizontal bounds come from the helper's half extents and the vertical ones from its
        // minimum and maximum heights.
        boundingBox.max.set(helper.halfExtents.x, helper.getMaxHeight(), helper.halfExtents.z);
        boundingBox.min.set(-helper.halfExtents.x, helper.getMinHeight(), -helper.halfExtents.z);
        return boundingBox;
    }

    @Override
    public float computeBoundingRadius() {
        // The length of the half-extents vector, which is the distance from the origin to a corner
        // of the box those extents describe.
        boundingRadius = helper.halfExtents.length();
        return boundingRadius;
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
        // Only the upper end is clamped, to the last row and column: with depth 4, x = 7 reads row
        // 3.
        x = Math.min(x, depth - 1);
        z = Math.min(z, width - 1);
        return vertices.getY(x + z * depth);
    }

    public float computeBoxBlur(int x, int z) {
        // Border points lack a full 3 × 3 neighbourhood, so they yield NaN instead of an average.
        if (x < 1 || z < 1 || x + 1 == depth || z + 1 == width) {
            return Float.NaN;
        }
        // The nine heights are summed row by row and divided by 9; eight neighbours at 0 with a
        // centre of 9 give 1.
        float a = getHeightAt(x - 1, z + 1) + getHeightAt(x + 0, z + 1) + getHeightAt(x + 1, z + 1);
        float b = a + getHeightAt(x - 1, z + 0) + getHeightAt(x + 0, z + 0) + getHeightAt(x + 1, z + 0);
        float c = b + getHeightAt(x - 1, z - 1) + getHeightAt(x + 0, z - 1) + getHeightAt(x + 1, z - 1);
        return c / 9f;
    }

    /**
     * Reads the flat array in col * depth + row order into output[row][col]. It returns null when
     * getDouble throws JSONException, such as for a missing or non-numeric entry.
     */
    private static float[][] parseData(JSONArray data, int width, int depth) {
        try {

            float[][] output = new float[depth][width];

            for (int j = 0; j < depth; j++) {
                for (int i = 0; i < width; i++) {
                    output[j][i] = (float) data.getDouble(i * depth + j);
                }
            }

            return output;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Each height goes to the flat index col * depth + row, the order parseData reads, so the
     * array can rebuild this grid with the same width and depth. If put throws JSONException, null
     * is returned instead of a partial array.
     */
    public JSONArray getHeightMapAsJSONArray() {
        try {

            int i;
            int j;
            int index;
            float[] vertices = this.vertices.array();
            JSONArray output = new JSONArray();

            for (j = 0; j < depth; j++) {
                for (i = 0; i < width; i++) {
                    index = i * depth + j;
                    output.put(index, Float.valueOf(vertices[index * 3 + 1]));
                }
            }

            return output;
        } catch (JSONException e) {
            return null;
        }
    }
}
