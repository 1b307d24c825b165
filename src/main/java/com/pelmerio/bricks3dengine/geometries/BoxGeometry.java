package com.pelmerio.bricks3dengine.geometries;

/**
 * An axis-aligned box centred on the origin: four vertices per face, so each face keeps its own
 * normal and a full 0..1 UV square.
 */
public class BoxGeometry extends IndexedGeometry {
    /**
     * Per face: the normal axis, then the u and v axes with u × v = normal, as signed axis numbers
     * (1 = x, 2 = y, 3 = z).
     */
    private static final int[][] FACES = {
            {1, -3, 2}, {-1, 3, 2}, {2, 1, -3}, {-2, 1, 3}, {3, 1, 2}, {-3, -1, 2}
    };

    public BoxGeometry(float width, float height, float depth) {
        float[] half = {width / 2, height / 2, depth / 2};
        float[] positions = new float[72];
        float[] normals = new float[72];
        float[] uvs = new float[48];
        short[] indices = new short[36];
        // Corners in counter-clockwise order seen from outside: (-u,-v), (u,-v), (u,v), (-u,v).
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

        for (int f = 0; f < 6; f++) {
            int[] face = FACES[f];
            for (int c = 0; c < 4; c++) {
                int vertex = f * 4 + c;
                for (int axis = 0; axis < 3; axis++) {
                    positions[vertex * 3 + axis] = half[axis] * (component(face[0], axis)
                            + corners[c][0] * component(face[1], axis) + corners[c][1] * component(face[2], axis));
                    normals[vertex * 3 + axis] = component(face[0], axis);
                }
                uvs[vertex * 2] = (corners[c][0] + 1) / 2f;
                uvs[vertex * 2 + 1] = (corners[c][1] + 1) / 2f;
            }
            short base = (short) (f * 4);
            System.arraycopy(new short[]{base, (short) (base + 1), (short) (base + 2),
                    base, (short) (base + 2), (short) (base + 3)}, 0, indices, f * 6, 6);
        }

        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }

    private static int component(int signedAxis, int axis) {
        return Math.abs(signedAxis) == axis + 1 ? Integer.signum(signedAxis) : 0;
    }
}
