/*
 * Builds (widthSegments + 1) × (heightSegments + 1) vertices row by row, then two triangles per
 * cell. It passes positions, constant +Z normals, UVs and 16-bit indices to the IndexedGeometry
 * setters.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * A width × height grid in the XY plane, centred on the origin and facing +Z.
 */
public class PlaneGeometry extends IndexedGeometry {
    public PlaneGeometry(float width, float height) {
        // One segment each way gives 4 vertices and 6 indices.
        this(width, height, 1, 1);
    }

    public PlaneGeometry(float width, float height, int widthSegments, int heightSegments) {
        int columns = widthSegments + 1;
        int count = columns * (heightSegments + 1);
        float[] positions = new float[count * 3];
        float[] normals = new float[count * 3];
        float[] uvs = new float[count * 2];
        short[] indices = new short[widthSegments * heightSegments * 6];

        // Row 0 is the top edge (y = height / 2).
        for (int iy = 0, v = 0; iy <= heightSegments; iy++) {
            for (int ix = 0; ix <= widthSegments; ix++, v++) {
                // Example: width 2 with 2 segments gives x = -1, 0, 1.
                positions[v * 3] = ix * width / widthSegments - width / 2;
                positions[v * 3 + 1] = height / 2 - iy * height / heightSegments;
                normals[v * 3 + 2] = 1;
                uvs[v * 2] = ix / (float) widthSegments;
                // v is flipped so the top row (iy = 0) gets v = 1.
                uvs[v * 2 + 1] = 1 - iy / (float) heightSegments;
            }
        }

        for (int iy = 0, i = 0; iy < heightSegments; iy++) {
            for (int ix = 0; ix < widthSegments; ix++) {
                // a is top-left, b bottom-left, c bottom-right and d top-right of the cell. Both
                // a, b, d and b, c, d wind counter-clockwise seen from +Z, matching the normals.
                short a = (short) (ix + columns * iy);
                short b = (short) (ix + columns * (iy + 1));
                short c = (short) (ix + 1 + columns * (iy + 1));
                short d = (short) (ix + 1 + columns * iy);
                indices[i++] = a;
                indices[i++] = b;
                indices[i++] = d;
                indices[i++] = b;
                indices[i++] = c;
                indices[i++] = d;
            }
        }

        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
