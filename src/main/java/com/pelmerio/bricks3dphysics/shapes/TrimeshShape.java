/*
 * Concave collision shape built from a flat xyz float array, read either through an index array or
 * as consecutive triangles. Each triangle becomes a single-face PolyhedronShape that is kept in a
 * list and inserted into an Octree under its bounding box. Queries go straight to the octree. The
 * world box and the inertia both use the octree's root box.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Octree;

import java.util.ArrayList;

public class TrimeshShape extends Shape implements ConcaveShape {

    /**
     * The one face {0, 1, 2} shared by every triangle here and in HeightfieldShape.
     */
    protected final static short[][] faces = new short[][] {
            {0, 1, 2}
    };

    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();

    private final Octree tree;

    public TrimeshShape(float[] vertices, short[] indices) {
        super(Shape.TRIMESH);

        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();

        tree = new Octree();
        // The root box covers all vertex coordinates and is set before any triangle is inserted.
        tree.aabb.setFromArray(vertices);

        if (indices != null) {
            for (int i = 0; i < indices.length; i += 3) {
                // Each index is a vertex number, so index 5 reads floats 15 to 17.
                a.fromArray(vertices, indices[i + 0] * 3);
                b.fromArray(vertices, indices[i + 1] * 3);
                c.fromArray(vertices, indices[i + 2] * 3);

                // Clones are needed because a, b and c are reused for every triangle.
                addTriangle(a.clone(), b.clone(), c.clone());
            }
        } else {
            // Without indices, every 9 floats form one triangle.
            for (int i = 0; i < vertices.length; i += 9) {
                a.fromArray(vertices, i + 0);
                b.fromArray(vertices, i + 3);
                c.fromArray(vertices, i + 6);

                addTriangle(a.clone(), b.clone(), c.clone());
            }
        }

        // Pruned once, after every triangle has been inserted.
        tree.removeEmptyChildren();

        computeBoundingRadius();
    }

    public TrimeshShape(Geometry geometry) {
        // A non-indexed geometry passes null indices and takes the flat path.
        this(geometry.vertices.array(), geometry instanceof IndexedGeometry ? ((IndexedGeometry) geometry).indices.array() : null);
    }

    public TrimeshShape(float[] vertices) {
        this(vertices, null);
    }

    private void addTriangle(Vector3 a, Vector3 b, Vector3 c) {
        PolyhedronShape triangle = new PolyhedronShape(new Vector3[] {a, b, c}, faces);
        tree.insert(new Box3().setFromPoints(a, b, c), triangle);
        triangles.add(triangle);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<PolyhedronShape> getTriangles() {
        return triangles;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion rotation, Box3 output) {
        output.copy(tree.aabb).transform(position, rotation);
    }

    @Override
    public void computeBoundingRadius() {
        // Measures the distance to the farthest vertex from the local origin.
        float boundingRadiusSquared = 0.0f;

        for (PolyhedronShape triangle : triangles) {
            for (Vector3 vertex : triangle.vertices) {
                float lengthSquared = vertex.lengthSq();
                if (lengthSquared > boundingRadiusSquared) {
                    boundingRadiusSquared = lengthSquared;
                }
            }
        }

        this.boundingRadius = (float) Math.sqrt(boundingRadiusSquared);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 output) {
        // Half the root box size is used as the half-extents of a box approximation.
        BoxShape.computeLocalInertia(tree.aabb.getSize().multiply(0.5f), mass, output);
    }

    @Override
    public Geometry toGeometry() {
        Geometry output = new Geometry();
        // Preallocates 9 floats per triangle in a flat, unindexed layout that the loop fills in
        // place.
        output.vertices.put(new float[triangles.size() * 3 * 3]);

        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();

        for (int i = 0, j = 0; i < triangles.size(); i++, j += 9) {
            PolyhedronShape triangle = triangles.get(i);

            a.copy(triangle.vertices[0]).toArray(output.vertices.array(), j + 0);
            b.copy(triangle.vertices[1]).toArray(output.vertices.array(), j + 3);
            c.copy(triangle.vertices[2]).toArray(output.vertices.array(), j + 6);
        }

        // Flagged after the backing array was written to directly.
        output.vertices.setNeedsUpdate(true);
        output.computeVertexNormals();

        return output;
    }

    public Octree getTree() {
        return tree;
    }

    @Override
    public void query(Vector3 position, float radius, ArrayList<PolyhedronShape> output) {
        tree.query(position, radius, output);
    }

    @Override
    public void query(Box3 aabb, ArrayList<PolyhedronShape> output) {
        tree.query(aabb, output);
    }
}
