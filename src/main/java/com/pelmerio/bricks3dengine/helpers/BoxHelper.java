package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;

/**
 * Builds objects that show a box.
 */
public class BoxHelper {

    /**
     * The twelve edges of the box as separate line segments.
     */
    public Line create(Box3 box, int color, float lineWidth) {
        float[] vertices = new float[12 * 6];
        int offset = 0;
        // Corner i takes min or max on each axis from its bits 0 (x), 1 (y) and 2 (z); an edge
        // joins two corners that differ in one bit.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) != 0) continue;
                offset = putCorner(box, i, vertices, offset);
                offset = putCorner(box, i | bit, vertices, offset);
            }
        }
        return new Line(vertices, new LineMaterial(color, lineWidth));
    }

    /**
     * A solid box mesh filling the box.
     */
    public Mesh create(Box3 box, Material material) {
        Mesh mesh = new Mesh(new BoxGeometry(box.max.x - box.min.x, box.max.y - box.min.y, box.max.z - box.min.z), material);
        box.getCenter(mesh.position);
        return mesh;
    }

    private static int putCorner(Box3 box, int corner, float[] vertices, int offset) {
        vertices[offset] = (corner & 1) == 0 ? box.min.x : box.max.x;
        vertices[offset + 1] = (corner & 2) == 0 ? box.min.y : box.max.y;
        vertices[offset + 2] = (corner & 4) == 0 ? box.min.z : box.max.z;
        return offset + 3;
    }
}
