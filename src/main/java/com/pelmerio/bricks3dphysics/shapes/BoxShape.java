package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Box centred on the local origin, given by its full width, height and depth, built as a
 * polyhedron so every polyhedron detector handles it.
 */
public class BoxShape extends PolyhedronShape {

    public final Vector3 halfExtents;

    public BoxShape(float width, float height, float depth) {
        super(getBuilder(width, height, depth));
        halfExtents = new Vector3(width * 0.5f, height * 0.5f, depth * 0.5f);
    }

    /**
     * A builder of the 8 corners and 6 quads of a box of the given full sizes, centred on the
     * origin. Faces wind counter-clockwise seen from outside, so their normals point out. The
     * vertices can be moved before the builder is handed to PolyhedronShape.
     */
    public static PolyhedronShape.Builder getBuilder(final float width, final float height, final float depth) {
        return new Builder() {
            @Override
            void build() {
                float x = width * 0.5f, y = height * 0.5f, z = depth * 0.5f;
                vertices = new Vector3[]{
                        new Vector3(-x, -y, -z), new Vector3(x, -y, -z), new Vector3(x, y, -z), new Vector3(-x, y, -z),
                        new Vector3(-x, -y, z), new Vector3(x, -y, z), new Vector3(x, y, z), new Vector3(-x, y, z)
                };
                faces = new short[][]{
                        {0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}
                };
            }
        };
    }

    /**
     * Writes the principal moments of a solid box of the given half extents: m/3 times the sum of
     * the two other squared half extents.
     */
    public static void computeLocalInertia(Vector3 halfExtents, float mass, Vector3 target) {
        float x = halfExtents.x * halfExtents.x, y = halfExtents.y * halfExtents.y, z = halfExtents.z * halfExtents.z;
        target.set(mass / 3f * (y + z), mass / 3f * (x + z), mass / 3f * (x + y));
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 output) {
        computeLocalInertia(halfExtents, mass, output);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 result) {
        // The corner on the side of each direction sign; ties take the positive side.
        result.set(direction.x < 0 ? -halfExtents.x : halfExtents.x,
                direction.y < 0 ? -halfExtents.y : halfExtents.y,
                direction.z < 0 ? -halfExtents.z : halfExtents.z);
    }
}
