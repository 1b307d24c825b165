package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A geometry that creates a tube geometry like a pipe or snake.
 */
public class TubeGeometry extends IndexedGeometry {
    /**
     * Write cursors shared by the constructor and buildCap. The caps continue where the tube body
     * stopped, so neither cursor is reset between the two.
     */
    private int vertexIndex = 0;
    private int indexOffset = 0;

    /**
     * Creates a tube geometry.
     *
     * @param curve            the curve to use for the skeleton of the tube.
     * @param radius           the radius of the tube.
     * @param tubularSegments  the number of segments that makes up the tube.
     * @param radialSegments   the number of segments of the circumference.
     * @param arcStart         the arc start.
     * @param arcLength        the arc length.
     * @param openEnded        true to leave the ends of the tube open, false to construct the caps.
     */
    public TubeGeometry(Curve curve, float radius, int tubularSegments, int radialSegments, float arcStart, float arcLength, boolean openEnded) {
        // One frame per ring, tubularSegments + 1 in all. Vector 0 serves as the axis for the cap
        // normals, and vectors 1 and 2 span the cross-section.
        ArrayList<Vector3[]> frames = curve.computeFrenetFrames(tubularSegments);

        // Create the vertices, normals and indices array
        int vertices = (radialSegments + 1) * (tubularSegments + 1);
        // Two triangles per quad. For example, 8 radial and 20 tubular segments give 9 × 21 = 189
        // vertices and 960 indices. Indices are stored as shorts, so the vertex count must stay
        // within 32767.
        int indices = radialSegments * tubularSegments * 6;

        // If the tube has caps, add room for them
        if (!openEnded) {
            // Each cap adds radialSegments centre copies and radialSegments + 1 rim vertices, plus
            // radialSegments triangles.
            vertices += (radialSegments + 1) * 2 + radialSegments * 2;
            indices += radialSegments * 3 * 2;
        }

        this.vertices.put(new float[vertices * 3]);
        normals.put(new float[vertices * 3]);
        uvs.put(new float[vertices * 2]);
        this.indices.put(new short[indices]);

        // The inclusive bounds produce tubularSegments + 1 rings of radialSegments + 1 vertices.
        // The last column repeats the first angle when the arc is a full circle, but with u = 1 so
        // the texture does not wrap backwards.
        for (int i = 0; i <= tubularSegments; i++) {
            float v = i / (float) tubularSegments;

            Vector3 p2 = curve.getPointAt(v).asVector3();
            Vector3 vector2 = frames.get(i)[1];
            Vector3 vector3 = frames.get(i)[2];

            for (int j = 0; j <= radialSegments; j++) {
                float u = j / (float) radialSegments;
                double angle = arcStart + u * arcLength;
                float sin = (float) Math.sin(angle);
                // The negated cosine sets where the arc starts. buildCap uses the same formula so
                // the cap rims line up with the tube ends.
                float cos = (float) -Math.cos(angle);

                Vector3 normal = new Vector3(
                        cos * vector2.x + sin * vector3.x,
                        cos * vector2.y + sin * vector3.y,
                        cos * vector2.z + sin * vector3.z
                );

                normal.normalize();
                normals.set(vertexIndex, normal.x, normal.y, normal.z);
                this.vertices.set(vertexIndex, p2.x + radius * normal.x, p2.y + radius * normal.y, p2.z + radius * normal.z);
                // The position along the tube goes into the first UV component, and the position
                // around it goes into the second.
                uvs.set(vertexIndex, v, u);

                vertexIndex++;
            }
        }

        for (int i = 0; i < tubularSegments; i++) {
            for (int j = 0; j < radialSegments; j++) {
                // These are the corners of one quad, in rings i and i + 1 and columns j and j + 1.
                // The ring stride is radialSegments + 1 because of the duplicated seam column.
                int n1 = (radialSegments + 1) * i + j;
                int n2 = (radialSegments + 1) * (i + 1) + j;
                int n3 = (radialSegments + 1) * (i + 1) + (j + 1);
                int n4 = (radialSegments + 1) * i + (j + 1);

                this.indices.put(indexOffset + 0, (short) n1);
                this.indices.put(indexOffset + 1, (short) n2);
                this.indices.put(indexOffset + 2, (short) n4);

                this.indices.put(indexOffset + 3, (short) n2);
                this.indices.put(indexOffset + 4, (short) n3);
                this.indices.put(indexOffset + 5, (short) n4);

                indexOffset += 6;
            }
        }

        // If the caps are enabled
        if (!openEnded) {
            // The start cap is written first, then the end cap. Each one appends at the current
            // cursors.
            buildCap(false, curve.getPointAt(0f).asVector3(), frames.get(0), radius, radialSegments, arcStart, arcLength);
            buildCap(true, curve.getPointAt(1f).asVector3(), frames.get(tubularSegments), radius, radialSegments, arcStart, arcLength);
        }

        // Set the vertices, normals, uvs and indices as needUpdate
        this.vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

    /**
     * Creates a tube geometry.
     *
     * @param curve            the curve to use for the skeleton of the tube.
     * @param radius           the radius of the tube.
     * @param tubularSegments  the number of segments that makes up the tube.
     * @param radialSegments   the number of segments of the circumference.
     */
    public TubeGeometry(Curve curve, float radius, int tubularSegments, int radialSegments) {
        // Defaults to a full 2π circle with open ends.
        this(curve, radius, tubularSegments, radialSegments, 0, 2 * (float) Math.PI, true);
    }

    /**
     * Creates a tube geometry.
     *
     * @param curve            the curve to use for the skeleton of the tube.
     * @param radius           the radius of the tube.
     * @param tubularSegments  the number of segments that makes up the tube.
     * @param radialSegments   the number of segments of the circumference.
     * @param arcStart        the arc start.
     * @param arcLength        the arc length.
     */
    public TubeGeometry(Curve curve, float radius, int tubularSegments, int radialSegments, float arcStart, float arcLength) {
        this(curve, radius, tubularSegments, radialSegments, arcStart, arcLength, true);
    }

    /**
     * Build the caps of the tube.
     *
     * @param isTop          true to build a cap at the top.
     * @param vertex        the center point of the cap.
     * @param normal         the frame vectors at the cap.
     * @param radius         the radius.
     * @param radialSegments the radial segments.
     * @param arcStart         the arc start.
     * @param arcLength         the arc length.
     */
    private void buildCap(boolean isTop, Vector3 vertex, Vector3[] normal, float radius, int radialSegments, float arcStart, float arcLength) {
        Vector3 point = new Vector3();
        Vector3 extrude = normal[0];
        Vector3 normal1 = normal[1];
        Vector3 normal2 = normal[2];

        if (!isTop) {
            // The start cap faces against the curve direction. Negating a clone leaves the shared
            // frame vector unchanged.
            extrude = extrude.clone().negate();
        }

        // One centre vertex per segment, all at the same point, so each triangle has its own
        // centre copy.
        int centerVertexIndex = vertexIndex;
        for (int i = 1; i <= radialSegments; i++) {
            vertices.set(vertexIndex, vertex.x, vertex.y, vertex.z);
            normals.set(vertexIndex, extrude.x, extrude.y, extrude.z);
            uvs.set(vertexIndex, 0.5f, 0.5f);
            vertexIndex++;
        }

        int centerIndex = vertexIndex;
        // radialSegments + 1 rim vertices, so the last triangle has a closing vertex.
        for (int i = 0; i <= radialSegments; i++) {
            float u = (float) i / radialSegments;
            double angle = arcStart + u * arcLength;
            float sin = (float) Math.sin(angle);
            float cos = (float) -Math.cos(angle);

            point.x = cos * normal1.x + sin * normal2.x;
            point.y = cos * normal1.y + sin * normal2.y;
            point.z = cos * normal1.z + sin * normal2.z;
            point.normalize();

            vertices.set(vertexIndex, vertex.x + radius * point.x, vertex.y + radius * point.y, vertex.z + radius * point.z);
            normals.set(vertexIndex, extrude.x, extrude.y, extrude.z);
            // Maps the rim onto a circle of radius 0.5 centred at (0.5, 0.5) in texture space.
            uvs.set(vertexIndex, cos * 0.5f + 0.5f, sin * 0.5f + 0.5f);
            vertexIndex++;
        }

        for (int i = 0; i < radialSegments; i++) {
            int centerVIndex = centerVertexIndex + i;
            int centerIIndex = centerIndex + i;

            // The winding is reversed between the two caps so that each one faces along its own
            // extrude direction.
            if (isTop) {
                indices.put(indexOffset + 0, (short) centerVIndex);
                indices.put(indexOffset + 1, (short) (centerIIndex + 1));
                indices.put(indexOffset + 2, (short) centerIIndex);
            } else {
                indices.put(indexOffset + 0, (short) centerVIndex);
                indices.put(indexOffset + 1, (short) centerIIndex);
                indices.put(indexOffset + 2, (short) (centerIIndex + 1));
            }

            indexOffset += 3;
        }
    }
}
