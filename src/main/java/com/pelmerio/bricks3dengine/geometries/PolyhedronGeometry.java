package com.pelmerio.bricks3dengine.geometries;

/**
 * A non-indexed polyhedron projected onto a sphere of the given radius. Each face is split into
 * (detail + 1)² triangles first; detail 0 keeps flat faces, a higher detail gets smooth normals.
 */
public abstract class PolyhedronGeometry extends Geometry {
    protected PolyhedronGeometry(float[] vertices, short[] indices, float radius, int detail) {
        int cols = detail + 1;
        float[] positions = new float[indices.length / 3 * cols * cols * 9];
        int offset = 0;

        for (int f = 0; f + 2 < indices.length; f += 3) {
            // grid[i][j] is row i (from edge a-b towards c) and column j of the subdivided face.
            float[][][] grid = new float[cols + 1][][];
            for (int i = 0; i <= cols; i++) {
                grid[i] = new float[cols - i + 1][3];
                for (int j = 0; j <= cols - i; j++) {
                    for (int k = 0; k < 3; k++) {
                        float a = vertices[indices[f] * 3 + k], b = vertices[indices[f + 1] * 3 + k], c = vertices[indices[f + 2] * 3 + k];
                        float t = i / (float) cols;
                        float left = a + (c - a) * t, right = b + (c - b) * t;
                        grid[i][j][k] = cols - i == 0 ? left : left + (right - left) * j / (cols - i);
                    }
                }
            }
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                    int k = j / 2;
                    float[][] triangle = j % 2 == 0
                            ? new float[][]{grid[i][k], grid[i][k + 1], grid[i + 1][k]}
                            : new float[][]{grid[i][k + 1], grid[i + 1][k + 1], grid[i + 1][k]};
                    for (float[] point : triangle) {
                        float length = (float) Math.sqrt(point[0] * point[0] + point[1] * point[1] + point[2] * point[2]);
                        for (int c = 0; c < 3; c++) positions[offset++] = point[c] / length * radius;
                    }
                }
            }
        }

        setVertices(positions);

        // Spherical mapping: u around Y, v from the south to the north pole.
        float[] uvs = new float[positions.length / 3 * 2];
        for (int v = 0; v < uvs.length / 2; v++) {
            float x = positions[v * 3], y = positions[v * 3 + 1], z = positions[v * 3 + 2];
            uvs[v * 2] = (float) (Math.atan2(z, -x) / (2 * Math.PI) + 0.5);
            uvs[v * 2 + 1] = (float) (Math.asin(Math.max(-1, Math.min(1, y / radius))) / Math.PI + 0.5);
        }
        setUVs(uvs);

        if (detail == 0) {
            computeVertexNormals();
        } else {
            float[] normals = new float[positions.length];
            for (int i = 0; i < normals.length; i++) normals[i] = positions[i] / radius;
            setNormals(normals);
        }
    }
}
