/*
 * Polyhedral cone along y, with the apex at +height/2 and a ring of radialSegments base vertices
 * at -height/2. The builder lays out vertex 0 at angle zero, vertex 1 at the apex and the rest of
 * the ring from index 2. It adds one side triangle per segment and one base polygon. Inertia and
 * support points use the ideal round cone, not the faceted mesh.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ConeShape extends PolyhedronShape {

    private final float radius;
    private final float height;

    public ConeShape(float radius, float height) {
        this(radius, height, 12);
    }

    public ConeShape(final float radius, final float height, final int radialSegments) {
        super(new Builder() {
            @Override
            void build() {
                vertices = new Vector3[radialSegments + 1];
                faces = new short[radialSegments + 1][];

                ShortList indexList = new ShortList();

                final float halfHeight = height * 0.5f;

                // Bottom
                vertices[0] = new Vector3(radius, -halfHeight, 0);
                vertices[1] = new Vector3(0, halfHeight, 0);

                indexList.add((short) 0);
                int f = 0;

                // With 4 segments the side faces are {2,1,0}, {3,1,2}, {4,1,3} and finally
                // {0,1,4}, which closes the ring on vertex 0 instead of adding a vertex at angle
                // 2π.
                for (int i = 0, vi = 2; i < radialSegments; i++) {
                    final float theta = 6.2831855f / radialSegments * (i + 1);

                    if (i < radialSegments - 1) {
                        vertices[vi++] = new Vector3((float) (radius * Math.cos(theta)), -halfHeight, (float) (-radius * Math.sin(theta)));

                        final short index = (short) (i + 2);

                        indexList.add(index);

                        faces[f++] = new short[]{index, 1, (short) (i < 1 ? 0 : i + 1)};

                    } else {
                        faces[f++] = new short[]{0, 1, (short) (i + 1)};
                    }
                }

                // The ring order is reversed so the base polygon winds opposite to the side faces;
                // for 4 segments it is {4,3,2,0}.
                faces[f] = ArrayUtils.reverse(indexList.toArray());
            }
        });

        this.radius = radius;
        this.height = height;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // Solid-cone coefficients 3/80 for the x and z axes and 3/10 for the spin axis.
        target.x = target.z = 0.0375f * mass * (4f * radius * radius + height * height);
        target.y = mass * 0.3f * radius * radius;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 point) {
        final float halfHeight = 0.5f * height;
        final float ratio = radius / (float) Math.sqrt(radius * radius + height * height);
        // ratio is the sine of the cone's half-angle, so directions steep enough upward select the
        // apex and all others select a rim point.
        if (direction.y > direction.length() * ratio) {
            point.x = 0;
            point.y = halfHeight;
            point.z = 0;

        } else {
            final float d = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
            if (d > 0) {
                final float s = radius / d;

                point.x = direction.x * s;
                point.y = -halfHeight;
                point.z = direction.z * s;

            } else {
                // A vertical or zero direction falls here and returns the base centre.
                point.x = 0;
                point.y = -halfHeight;
                point.z = 0;
            }
        }
    }

}
