/*
 * Polyhedral cylinder along y with radialSegments vertex pairs, the even index at the bottom and
 * the odd at the top of each pair. The builder joins neighbouring pairs with side quads and adds a
 * top cap and a reversed bottom cap. Inertia and support points use the ideal round cylinder.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CylinderShape extends PolyhedronShape {

    private final float radius;
    private final float height;

    public CylinderShape(float radius, float height) {
        this(radius, height, 12);
    }

    public CylinderShape(final float radius, final float height, final int radialSegments) {
        super(new Builder() {
            @Override
            void build() {
                vertices = new Vector3[radialSegments * 2];
                short[][] faces = new short[radialSegments + 2][];

                final float halfHeight = height * 0.5f;

                ShortList bottomIndexList = new ShortList();
                ShortList topIndexList = new ShortList();

                vertices[0] = new Vector3(radius, -halfHeight, 0);
                vertices[1] = new Vector3(radius, halfHeight, 0);

                bottomIndexList.add((short) 0);
                topIndexList.add((short) 1);

                int f = 0;

                for (int i = 0, vi = 2; i < radialSegments; i++) {
                    final float theta = 6.2831855f / radialSegments * (i + 1);

                    if (i < radialSegments - 1) {
                        vertices[vi++] = new Vector3((float) (radius * Math.cos(theta)), -halfHeight, (float) (-radius * Math.sin(theta)));
                        vertices[vi++] = new Vector3((float) (radius * Math.cos(theta)), halfHeight, (float) (-radius * Math.sin(theta)));

                        final int bottomIndex = i * 2 + 2;
                        final int topIndex = i * 2 + 3;

                        bottomIndexList.add((short) bottomIndex);
                        topIndexList.add((short) topIndex);

                        // Each quad joins pair i+1 to pair i; with 4 segments the first is
                        // {2,3,1,0}.
                        faces[f++] = new short[]{(short) bottomIndex, (short) topIndex, (short) (i * 2 + 1), (short) (i * 2)};

                    } else {
                        // The last quad wraps back to pair 0, e.g. {0,1,7,6} for 4 segments.
                        faces[f++] = new short[]{0, 1, (short) (i * 2 + 1), (short) (i * 2)};
                    }
                }

                faces[f++] = topIndexList.toArray();
                // The bottom ring is reversed so it winds opposite to the top cap.
                faces[f] = ArrayUtils.reverse(bottomIndexList.toArray());

                this.faces = faces;
            }
        });

        this.radius = radius;
        this.height = height;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // Solid cylinder: m r²/4 + m h²/12 across the axis (0.083333336 is 1/12) and m r²/2 about
        // it.
        target.x = target.z = 0.25f * mass * radius * radius + 0.083333336f * mass * height * height;
        target.y = mass * 0.5f * radius * radius;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 point) {
        final float d = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        final float halfHeight = height * 0.5f;

        // The rim point lies along the direction's xz projection; its height follows the sign of
        // direction.y, and zero picks the top.
        if (d > 0) {
            final float s = radius / d;

            point.x = direction.x * s;
            point.y = direction.y < 0 ? -halfHeight : halfHeight;
            point.z = direction.z * s;

        } else {
            // A purely vertical or zero direction returns the centre of the top or bottom cap.
            point.x = 0;
            point.y = direction.y < 0 ? -halfHeight : halfHeight;
            point.z = 0;
        }
    }

}
