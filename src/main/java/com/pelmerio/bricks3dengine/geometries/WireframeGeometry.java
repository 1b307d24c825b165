/*
 * Builds a line-list index buffer from another geometry by turning each triangle (a, b, c) into
 * the three edge pairs a-b, b-c and c-a. Indexed sources supply their triangles from their index
 * buffer, while non-indexed sources are read as consecutive vertex triples. Positions are copied
 * from the base geometry, but iteration and the per-triangle vertex, normal, UV, group and bone
 * queries are forwarded to it. Those queries therefore follow the base's triangles, not these line
 * indices.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Iterator;

public class WireframeGeometry extends IndexedGeometry {

    /**
     * The base geometry.
     */
    private final Geometry baseGeometry;

    public WireframeGeometry(Geometry baseGeometry) {
        this.baseGeometry = baseGeometry;

        short[] wFrameIndices;

        if (baseGeometry instanceof IndexedGeometry) {
            short[] srcIndices = ((IndexedGeometry) baseGeometry).indices.array();
            // Six line indices per whole triangle; leftover indices that do not fill a triangle
            // are dropped. For example, 36 source indices give 12 triangles and 72 line indices.
            wFrameIndices = new short[(srcIndices.length / 3) * 3 * 2];
            int index = 0;
            for (int j = 0; j < srcIndices.length; j += 3, index += 6) {
                final short v0 = srcIndices[j + 0];
                final short v1 = srcIndices[j + 1];
                final short v2 = srcIndices[j + 2];
                wFrameIndices[index + 0] = v0;
                wFrameIndices[index + 1] = v1;
                wFrameIndices[index + 2] = v1;
                wFrameIndices[index + 3] = v2;
                wFrameIndices[index + 4] = v2;
                wFrameIndices[index + 5] = v0;
            }
        } else {
            int numVertex = baseGeometry.vertices.count();
            // Rounds the triangle count up, so 7 vertices give 3 triples and 18 slots.
            wFrameIndices = new short[((numVertex + 2) / 3) * 6];
            int index = 0;
            for (int j = 0; j < numVertex; j += 3, index += 6) {
                final short v0 = (short) (j + 0);
                final short v1 = (short) (j + 1);
                final short v2 = (short) (j + 2);
                wFrameIndices[index + 0] = v0;
                wFrameIndices[index + 1] = v1;
                wFrameIndices[index + 2] = v1;
                wFrameIndices[index + 3] = v2;
                wFrameIndices[index + 4] = v2;
                wFrameIndices[index + 5] = v0;
            }
        }

        // Cloning gives this geometry its own position array rather than sharing the base's.
        setVertices(baseGeometry.vertices.array().clone());
        setIndices(wFrameIndices);
    }

    @Override
    public Iterator<Integer> iterator() {
        // Walks the base geometry's triangles, matching the delegating getters below.
        return new GeometryIterator(baseGeometry);
    }

    @Override
    public void getVerticesAt(int index, Vector3 v0, Vector3 v1, Vector3 v2) {
        baseGeometry.getVerticesAt(index, v0, v1, v2);
    }

    @Override
    public void getNormalsAt(int index, Vector3 n0, Vector3 n1, Vector3 n2) {
        baseGeometry.getNormalsAt(index, n0, n1, n2);
    }

    @Override
    public void getUVsAt(int index, Vector2 uv0, Vector2 uv1, Vector2 uv2) {
        baseGeometry.getUVsAt(index, uv0, uv1, uv2);
    }

    @Override
    public void getGroupsAt(int index, float[] g) {
        baseGeometry.getGroupsAt(index, g);
    }

    @Override
    public void getBoneIndicesAt(int index, float[] bi) {
        baseGeometry.getBoneIndicesAt(index, bi);
    }
}
