/*
 * Convex polyhedron collision shape held as a vertex array plus faces given as index lists. The
 * constructor derives per-face normals, deduplicated edge directions and face axes, an
 * area-weighted center and a bounding radius. The normals must be computed before the unique axes,
 * because the axes are taken from them. A Builder supplies vertices and faces lazily, and the
 * Geometry constructor fills them from a QuickHull convex hull. getSupportPoint, computeWorldAABB
 * and isPointInPolygon answer collision questions, while toGeometry triangulates the faces for
 * display.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.extras.Earcut;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;
import java.util.Collections;

public class PolyhedronShape extends Shape implements ConvexShape {

    /**
     * Area-weighted average of the face triangles' midpoints, which is a surface centroid rather
     * than a volume centroid.
     */
    public final Vector3 localCenter = new Vector3();

    public final Vector3[] vertices;
    /**
     * Each face lists indices into vertices; its first three indices define the face normal.
     */
    public final short[][] faces;
    public final Vector3[] normals;
    /**
     * Normalized edge directions in which parallel and opposite duplicates are merged into one
     * entry.
     */
    public final Vector3[] uniqueEdges;
    /**
     * Null when no two face normals are parallel or opposite, so callers must handle null.
     */
    public final Vector3[] uniqueAxes;

    public PolyhedronShape(Vector3[] vertices, short[][] faces) {
        super(Shape.POLYHEDRON);

        this.vertices = vertices;
        this.faces = faces;
        this.normals = computeNormals();
        this.uniqueEdges = computeUniqueEdges();
        this.uniqueAxes = computeUniqueAxes();

        computeLocalCenter();
        computeBoundingRadius();
    }

    public PolyhedronShape(Geometry geometry) {
        // Asking for the vertices runs build(), which fills both fields from the hull, so the
        // later getFaces call finds faces already set and does not rebuild.
        this(new Builder() {
            @Override
            void build() {
                QuickHull quickHull = new QuickHull().compute(geometry.vertices.array());

                vertices = quickHull.getVertices();
                faces = quickHull.getFaces(false);
            }
        });
    }

    public PolyhedronShape(Builder builder) {
        this(builder.getVertices(), builder.getFaces());
    }

    /**
     * For each edge from face[j] to the next index (wrapping to 0), keeps the normalized direction
     * unless a stored edge matches it or its negation. For example, a cube's 24 face edges reduce
     * to 3 directions.
     */
    private Vector3[] computeUniqueEdges() {
        ArrayList<Vector3> uniqueEdges = new ArrayList<>();
        Vector3 delta = new Vector3();
        Vector3 edgeSum = new Vector3();

        for (short[] face : faces) {
            for (int j = 0; j < face.length; j++) {
                // A fresh vector is allocated for each edge because kept edges are stored in the
                // list by reference.
                Vector3 edge = new Vector3();
                vertices[face[j]].sub(vertices[face[((j + 1) % face.length)]], edge);
                edge.normalize();

                boolean hasEdge = false;
                for (Vector3 uniqueEdge : uniqueEdges) {
                    uniqueEdge.sub(edge, delta);
                    uniqueEdge.add(edge, edgeSum);
                    if (delta.isAlmostZero() || edgeSum.isAlmostZero()) {
                        hasEdge = true;
                        break;
                    }
                }

                if (!hasEdge) {
                    uniqueEdges.add(edge);
                }
            }
        }

        return uniqueEdges.toArray(new Vector3[0]);
    }

    /**
     * Applies the same match-or-negation test to the face normals. A cube's 6 normals give 3 axes,
     * which are returned; a tetrahedron's 4 distinct normals give 4, so the method returns null.
     */
    private Vector3[] computeUniqueAxes() {
        ArrayList<Vector3> uniqueAxes = new ArrayList<>();
        Vector3 delta = new Vector3();
        Vector3 axisSum = new Vector3();

        for (Vector3 normal : normals) {
            boolean hasSemiAxis = false;
            for (Vector3 uniqueAxis : uniqueAxes) {
                uniqueAxis.sub(normal, delta);
                uniqueAxis.add(normal, axisSum);
                if (delta.isAlmostZero() || axisSum.isAlmostZero()) {
                    hasSemiAxis = true;
                    break;
                }
            }

            if (!hasSemiAxis) {
                uniqueAxes.add(normal);
            }
        }

        return !uniqueAxes.isEmpty() && uniqueAxes.size() < normals.length ? uniqueAxes.toArray(new Vector3[0]) : null;
    }

    /**
     * Fan-triangulates each face from its first vertex into triangles (0, j, j+1) for j from 1 to
     * length minus 2, so the modulo never wraps. If the total area is zero, the division leaves
     * non-finite components.
     */
    private void computeLocalCenter() {
        localCenter.setZero();
        float totalArea = 0.0f;

        for (short[] face : faces) {
            int length = face.length;
            Vector3 a = vertices[face[0]];

            for (int j = 1; j <= length - 2; j++) {
                Vector3 b = vertices[face[j]];
                Vector3 c = vertices[face[((j + 1) % length)]];
                float area = Triangle.area(a, b, c);
                localCenter.add(Triangle.midpoint(a, b, c).multiply(area));
                totalArea += area;
            }
        }

        localCenter.divide(totalArea);
    }

    private Vector3[] computeNormals() {
        Vector3[] normals = new Vector3[faces.length];

        for (int i = 0; i < faces.length; i++) {
            // Uses only the face's first three vertices, so the normal's direction follows their
            // winding.
            normals[i] = Triangle.computeNormal(vertices[faces[i][0]], vertices[faces[i][1]], vertices[faces[i][2]]);
        }

        return normals;
    }

    @Override
    public void computeBoundingRadius() {
        // Measures the distance to the farthest vertex from the local origin, not from
        // localCenter.
        float boundingRadiusSquared = 0.0f;

        for (Vector3 vertex : vertices) {
            float lengthSquared = vertex.lengthSq();
            if (lengthSquared > boundingRadiusSquared) {
                boundingRadiusSquared = lengthSquared;
            }
        }

        this.boundingRadius = (float) Math.sqrt(boundingRadiusSquared);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 output) {
        // Approximates the shape by its vertex bounding box; vertices spanning x from -1 to 3 give
        // a half-extent of 2.
        Vector3 halfExtents = new Box3().setFromPoints(vertices).getSize().multiply(0.5f);
        BoxShape.computeLocalInertia(halfExtents, mass, output);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion rotation, Box3 output) {
        // Pooled temporary, released at the end; the bounds start at plus or minus MAX_VALUE, so
        // the first vertex sets all six of them.
        Vector3 v = Vector3Pool.get();
        float aabbXMin, aabbYMin, aabbZMin;
        float aabbXMax, aabbYMax, aabbZMax;
        aabbXMin = aabbYMin = aabbZMin = Float.MAX_VALUE;
        aabbXMax = aabbYMax = aabbZMax = -Float.MAX_VALUE;

        for (Vector3 vertex : vertices) {
            vertex.transform(position, rotation, v);

            if (v.x < aabbXMin) {
                aabbXMin = v.x;
            }
            if (v.x > aabbXMax) {
                aabbXMax = v.x;
            }
            if (v.y < aabbYMin) {
                aabbYMin = v.y;
            }
            if (v.y > aabbYMax) {
                aabbYMax = v.y;
            }
            if (v.z < aabbZMin) {
                aabbZMin = v.z;
            }
            if (v.z > aabbZMax) {
                aabbZMax = v.z;
            }
        }

        output.min.set(aabbXMin, aabbYMin, aabbZMin);
        output.max.set(aabbXMax, aabbYMax, aabbZMax);

        Vector3Pool.free(v);
    }

    @Override
    public Geometry toGeometry() {
        Geometry output = new Geometry();
        ArrayList<Vector3> finalVertices = new ArrayList<>();
        ArrayList<Vector3> finalNormals = new ArrayList<>();
        Quaternion lookQuaternion = new Quaternion();
        Quaternion inverseQuaternion = new Quaternion();
        ArrayList<Vector3> faceVertices = new ArrayList<>();
        Vector3 faceCenter = new Vector3();
        // Center of the box around all the vertices, used as the shared pivot for flattening every
        // face.
        Box3.getCenter(vertices, faceCenter);

        for (int i = 0; i < faces.length; i++) {
            short[] face = faces[i];
            Vector3 normal = normals[i];

            // Triangles are copied as they are, with the face normal on each vertex; faces with
            // fewer than three indices are skipped.
            if (face.length == 3) {
                Collections.addAll(finalVertices, vertices[face[0]], vertices[face[1]], vertices[face[2]]);
                Collections.addAll(finalNormals, normal, normal, normal);
            } else if (face.length > 3) {
                // The conjugate of the look rotation turns each face into a plane facing the look
                // axis, so Earcut can triangulate it.
                inverseQuaternion.copy(lookQuaternion.lookAt(normal)).conjugate();

                faceVertices.clear();

                for (short f : face) {
                    faceVertices.add(vertices[f].clone().sub(faceCenter).applyQuaternion(inverseQuaternion));
                }

                int[][] indices = Earcut.triangulate(faceVertices, null);

                for (int[] index : indices) {
                    for (int value : index) {
                        // Each triangulated point is mapped back with the same pivot and look
                        // rotation that flattened it.
                        finalVertices.add(faceVertices.get(value).clone().transform(faceCenter, lookQuaternion));
                        finalNormals.add(normal);
                    }
                }
            }
        }

        output.vertices.fromList(finalVertices);
        output.normals.fromList(finalNormals);

        return output;
    }

    @Override
    public void getSupportPoint(Vector3 axis, Vector3 result) {
        float max = -Float.MAX_VALUE;

        for (Vector3 vertex : vertices) {
            float value = vertex.dot(axis);

            if (value > max) {
                max = value;
                result.copy(vertex);
            }
        }
    }

    /**
     * Returns true if the point p lies inside the convex polygon defined by the
     * vertices indexed by face when considered to lie in a plane with the given
     * normal. Note: this assumes that the points inside face describe a convex polygon.
     */
    public static boolean isPointInPolygon(Vector3 p, Vector3[] vertices, short[] face, Vector3 normal) {
        for (short j = 0; j < face.length; j++) {
            short edgeVertexAIndex = face[j];
            short edgeVertexBIndex = face[((j + 1) % face.length)];

            Vector3 edgeVertexA = vertices[edgeVertexAIndex];
            Vector3 edgeVertexB = vertices[edgeVertexBIndex];
            // Together x, y and z form dot((B - A) × normal, p - A); a positive value on any edge
            // puts p outside, while zero counts as inside.
            float x = ((edgeVertexB.y - edgeVertexA.y) * normal.z - (edgeVertexB.z - edgeVertexA.z) * normal.y) * (p.x - edgeVertexA.x);
            float y = ((edgeVertexB.z - edgeVertexA.z) * normal.x - (edgeVertexB.x - edgeVertexA.x) * normal.z) * (p.y - edgeVertexA.y);
            float z = ((edgeVertexB.x - edgeVertexA.x) * normal.y - (edgeVertexB.y - edgeVertexA.y) * normal.x) * (p.z - edgeVertexA.z);

            if (x + y + z > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * build() must set both fields; each getter calls build() only while its own field is null.
     */
    public static abstract class Builder {

        protected Vector3[] vertices;
        protected short[][] faces;

        abstract void build();

        public Vector3[] getVertices() {
            if (vertices == null) {
                build();
            }
            return vertices;
        }

        public short[][] getFaces() {
            if (faces == null) {
                build();
            }
            return faces;
        }
    }

}
