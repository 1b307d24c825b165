/*
 * Builds a cylinder or cone mesh from a side band of two vertex rings, top then bottom, with
 * sloped normals and two triangles per quad. Optional fan caps follow, and addCap appends them to
 * the same growing lists. All attributes are gathered in FloatList and ShortList and handed to the
 * IndexedGeometry setters only at the end, so each index is a position in those shared lists.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ShortList;

/**
 * A cylinder or cone along the Y axis, centred on the origin. The side and each cap have their own
 * vertices, so the rims keep hard edges.
 */
public class CylinderGeometry extends IndexedGeometry {
    private static final int DEFAULT_SEGMENTS = 16;

    public CylinderGeometry(float radius, float height, int radialSegments, CapFill capFill) {
        this(radius, radius, height, radialSegments, capFill);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height) {
        this(radiusTop, radiusBottom, height, DEFAULT_SEGMENTS, CapFill.BOTH);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments) {
        this(radiusTop, radiusBottom, height, radialSegments, CapFill.BOTH);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments, CapFill capFill) {
        FloatList positions = new FloatList();
        FloatList normals = new FloatList();
        FloatList uvs = new FloatList();
        ShortList indices = new ShortList();
        float halfHeight = height / 2;
        // The side normal leans by the radius change per unit of height, which is zero for a
        // straight cylinder.
        float slope = (radiusBottom - radiusTop) / height;

        for (int row = 0; row < 2; row++) {
            float radius = row == 0 ? radiusTop : radiusBottom;
            // The loop runs to radialSegments inclusive, so each ring has radialSegments + 1
            // vertices. The seam vertex repeats at 2π with u = 1, which lets the texture wrap
            // without a backward jump.
            for (int x = 0; x <= radialSegments; x++) {
                double theta = 2 * Math.PI * x / radialSegments;
                float sin = (float) Math.sin(theta), cos = (float) Math.cos(theta);
                float length = (float) Math.sqrt(1 + slope * slope);
                positions.add(radius * sin, row == 0 ? halfHeight : -halfHeight, radius * cos);
                normals.add(sin / length, slope / length, cos / length);
                // The top row gets v = 1 and the bottom row gets v = 0.
                uvs.add(x / (float) radialSegments, 1 - row);
            }
        }

        for (int x = 0; x < radialSegments; x++) {
            // a and d are neighbours on the top ring, and b and c are the same columns on the
            // bottom ring, one ring length (radialSegments + 1) further on.
            short a = (short) x, b = (short) (x + radialSegments + 1);
            short c = (short) (b + 1), d = (short) (a + 1);
            indices.add(a, b, d);
            indices.add(b, c, d);
        }

        // A zero radius, as at a cone's tip, gets no cap.
        if (capFill.hasTop() && radiusTop > 0) addCap(positions, normals, uvs, indices, radiusTop, halfHeight, radialSegments);
        if (capFill.hasBottom() && radiusBottom > 0) addCap(positions, normals, uvs, indices, radiusBottom, -halfHeight, radialSegments);

        setVertices(positions.toArray());
        setNormals(normals.toArray());
        setUVs(uvs.toArray());
        setIndices(indices.toArray());
    }

    /**
     * A fan around a centre vertex at height y, facing up for y > 0 and down otherwise.
     */
    private static void addCap(FloatList positions, FloatList normals, FloatList uvs, ShortList indices,
                               float radius, float y, int radialSegments) {
        // y = 0 counts as facing up.
        float sign = Math.signum(y) == 0 ? 1 : Math.signum(y);
        // The centre index is the number of vertices already added, so the cap's indices follow
        // the side's.
        short center = (short) (positions.size() / 3);
        positions.add(0, y, 0);
        normals.add(0, sign, 0);
        uvs.add(0.5f, 0.5f);

        for (int x = 0; x <= radialSegments; x++) {
            double theta = 2 * Math.PI * x / radialSegments;
            float sin = (float) Math.sin(theta), cos = (float) Math.cos(theta);
            positions.add(radius * sin, y, radius * cos);
            normals.add(0, sign, 0);
            // v is reversed on the bottom cap, which is seen from the other side.
            uvs.add(sin * 0.5f + 0.5f, cos * 0.5f * sign + 0.5f);
        }

        for (int x = 0; x < radialSegments; x++) {
            short rim = (short) (center + 1 + x);
            // The top fan winds counter-clockwise seen from +Y. Swapping the rim order makes the
            // bottom fan face -Y.
            if (sign > 0) {
                indices.add(center, rim, (short) (rim + 1));
            } else {
                indices.add(center, (short) (rim + 1), rim);
            }
        }
    }
}
