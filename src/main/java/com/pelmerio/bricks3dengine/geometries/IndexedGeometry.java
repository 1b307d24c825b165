/*
 * Adds an index buffer to Geometry so that triangles can share vertices. Each face is three
 * consecutive entries of indices, addressed by the offset of its first entry, and the per-triangle
 * getters look up attributes through those entries. getLinkedFaces groups faces into clusters of
 * linked, similarly oriented faces, and mergeVertices rebuilds every buffer so that vertices are
 * shared only inside a cluster. removeDoubles instead merges all vertices with equal position
 * hashes and drops triangles that collapse. copy, merge, flipArrayBuffers and onDestroy handle the
 * index buffer and then defer to Geometry.
 */
package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

public class IndexedGeometry extends Geometry {
    /**
     * Vertex numbers are stored as shorts, three per triangle, and draw hands them to GL as
     * unsigned shorts.
     */
    public final ElementArrayBuffer indices = new ElementArrayBuffer();

    public Geometry setIndices(short... indices) {
        this.indices.put(indices);
        this.indices.setNeedsUpdate(true);
        return this;
    }

    @Override
    public void getVerticesAt(int triangleIndex, Vector3 va, Vector3 vb, Vector3 vc) {
        va.fromArray(vertices.array(), indices.get(triangleIndex + 0) * 3);
        vb.fromArray(vertices.array(), indices.get(triangleIndex + 1) * 3);
        vc.fromArray(vertices.array(), indices.get(triangleIndex + 2) * 3);
    }

    @Override
    public void getNormalsAt(int triangleIndex, Vector3 na, Vector3 nb, Vector3 nc) {
        na.fromArray(normals.array(), indices.get(triangleIndex + 0) * 3);
        nb.fromArray(normals.array(), indices.get(triangleIndex + 1) * 3);
        nc.fromArray(normals.array(), indices.get(triangleIndex + 2) * 3);
    }

    @Override
    public void getUVsAt(int triangleIndex, Vector2 uvA, Vector2 uvB, Vector2 uvC) {
        uvA.fromArray(uvs.array(), indices.get(triangleIndex) * 2);
        uvB.fromArray(uvs.array(), indices.get(triangleIndex + 1) * 2);
        uvC.fromArray(uvs.array(), indices.get(triangleIndex + 2) * 2);
    }

    @Override
    public void getGroupsAt(int triangleIndex, float[] groups) {
        groups[0] = this.groups.get(indices.get(triangleIndex + 0));
        groups[1] = this.groups.get(indices.get(triangleIndex + 1));
        groups[2] = this.groups.get(indices.get(triangleIndex + 2));
    }

    @Override
    public void getBoneIndicesAt(int triangleIndex, float[] boneIndices) {
        // With item size 1 each corner has one bone index and three values are written; otherwise
        // each corner has two interleaved values, so the array needs room for six.
        if (this.boneIndices.getItemSize() == 1) {
            boneIndices[0] = this.boneIndices.get(indices.get(triangleIndex + 0));
            boneIndices[1] = this.boneIndices.get(indices.get(triangleIndex + 1));
            boneIndices[2] = this.boneIndices.get(indices.get(triangleIndex + 2));
        } else {
            boneIndices[0] = this.boneIndices.get(indices.get(triangleIndex + 0) * 2 + 0);
            boneIndices[1] = this.boneIndices.get(indices.get(triangleIndex + 0) * 2 + 1);
            boneIndices[2] = this.boneIndices.get(indices.get(triangleIndex + 1) * 2 + 0);
            boneIndices[3] = this.boneIndices.get(indices.get(triangleIndex + 1) * 2 + 1);
            boneIndices[4] = this.boneIndices.get(indices.get(triangleIndex + 2) * 2 + 0);
            boneIndices[5] = this.boneIndices.get(indices.get(triangleIndex + 2) * 2 + 1);
        }
    }

    @Override
    public Geometry computeVertexNormals() {
        // Starts from zero vectors so that each vertex accumulates only the face normals added
        // below.
        normals.put(new float[vertices.length()]);

        Vector3 vA = new Vector3();
        Vector3 vB = new Vector3();
        Vector3 vC = new Vector3();

        Vector3 normal = new Vector3();

        for (int index = 0; index < indices.length(); index += 3) {
            short ixA = indices.get(index + 0);
            short ixB = indices.get(index + 1);
            short ixC = indices.get(index + 2);

            getVerticesAt(index, vA, vB, vC);

            Triangle.computeNormal(vA, vB, vC, normal, false);

            // Each triangle adds its normal to its three corners, so a vertex shared by several
            // faces ends up with their sum.
            normals.set(ixA, normal.x + normals.getX(ixA), normal.y + normals.getY(ixA), normal.z + normals.getZ(ixA));
            normals.set(ixB, normal.x + normals.getX(ixB), normal.y + normals.getY(ixB), normal.z + normals.getZ(ixB));
            normals.set(ixC, normal.x + normals.getX(ixC), normal.y + normals.getY(ixC), normal.z + normals.getZ(ixC));
        }

        // Normalising the sums gives each shared vertex the combined direction of its faces.
        for (int index = 0; index < normals.count(); index++) {
            normal.fromArrayBuffer(normals, index).normalize();
            normals.set(index, normal.x, normal.y, normal.z);
        }

        normals.setNeedsUpdate(true);

        return this;
    }

    public ArrayList<IntList> getLinkedFaces(float tolerance, Plane[] planes) {
        Triangle triA = new Triangle();
        Triangle triB = new Triangle();

        // Tolerance is in degrees and is compared as a cosine: with 60, faces join only when the
        // dot product of their normals exceeds 0.5.
        float thresholdAngle = (float) Math.cos(Mathf.toRadians(tolerance));
        Stack<Integer> stack = new Stack<>();
        // Sized to the index count because faces are identified by the offset of their first
        // index.
        boolean[] visited = new boolean[indices.length()];
        ArrayList<IntList> clusters = new ArrayList<>();

        for (int faceIndex : this) {
            if (visited[faceIndex]) continue;

            IntList cluster = new IntList();
            visited[faceIndex] = true;
            cluster.add(faceIndex);
            stack.add(faceIndex);

            // Depth-first flood fill. Each face popped from the stack is compared with every
            // unvisited face, so a cluster grows through chains of neighbours, and the work grows
            // with the square of the face count.
            while (!stack.isEmpty()) {
                faceIndex = stack.pop();

                getVerticesAt(faceIndex, triA.vA, triA.vB, triA.vC);

                Vector3 normal = triA.computeNormal();

                for (int otherFaceIndex : this) {
                    if (visited[otherFaceIndex]) continue;

                    getVerticesAt(otherFaceIndex, triB.vA, triB.vB, triB.vC);

                    // Only faces that triA.isLinkedWith accepts at tolerance 0.0001 can join.
                    if (!triA.isLinkedWith(triB, 0.0001f)) continue;

                    if (planes != null) {
                        Vector3 mA = triA.midpoint();
                        Vector3 mB = triB.midpoint();

                        boolean intersects = false;

                        // If the two face midpoints lie on different sides of any plane, the faces
                        // are kept apart, so the planes act as cut lines even across a smooth
                        // surface.
                        for (Plane plane : planes) {
                            if (Mathf.sign(plane.distanceToPoint(mA)) != Mathf.sign(plane.distanceToPoint(mB))) {
                                intersects = true;
                                break;
                            }
                        }

                        if (intersects) continue;
                    }

                    if (normal.dot(triB.computeNormal()) > thresholdAngle) {
                        // Marking the face visited as soon as it joins stops it from being pushed
                        // twice or claimed by a later cluster.
                        visited[otherFaceIndex] = true;
                        cluster.add(otherFaceIndex);
                        stack.add(otherFaceIndex);
                    }
                }
            }

            // A face with no qualifying neighbour still forms a cluster of one.
            clusters.add(cluster);
        }

        return clusters;
    }

    public Geometry mergeVertices(float tolerance) {
        return mergeVertices(tolerance, null);
    }

    public Geometry mergeVertices(float tolerance, Plane[] planes) {
        // These local lists shadow the fields of the same name, so the original buffers are
        // reached through this until the setters at the end replace them.
        ArrayAssoc<Short> indexMap = new ArrayAssoc<>();
        FloatList positions = new FloatList();
        FloatList uvs = !this.uvs.isEmpty() ? new FloatList() : null;
        FloatList groups = !this.groups.isEmpty() ? new FloatList() : null;
        FloatList boneIndices = !this.boneIndices.isEmpty() ? new FloatList() : null;

        ShortList indices = new ShortList();

        Triangle tri = new Triangle();

        // Expects tri to hold the face's corners already. For each corner it reuses the vertex
        // with the same position hash in the current cluster, or appends a new vertex that copies
        // that corner's attributes.
        Callback<Integer> callback = faceIndex -> {
            for (int i = 0; i < 3; i++) {
                Vector3 vertex = tri.get(i);
                String hash = vertex.hashValue();

                if (!indexMap.containsKey(hash)) {
                    int vertexIndex = positions.size() / 3;
                    indices.add((short) vertexIndex);

                    // Records the vertex number just added, so later corners with this hash point
                    // to the same vertex.
                    indexMap.put(hash, indices.get(indices.size() - 1));

                    positions.add(vertex.x, vertex.y, vertex.z);

                    short ixVertex = this.indices.get(faceIndex + i);

                    if (uvs != null) uvs.add(this.uvs.getX(ixVertex), this.uvs.getY(ixVertex));
                    if (groups != null) groups.add(this.groups.get(ixVertex));

                    if (boneIndices != null) {
                        if (this.boneIndices.getItemSize() == 1) {
                            boneIndices.add(this.boneIndices.getX(ixVertex));
                        } else {
                            boneIndices.add(this.boneIndices.getX(ixVertex), this.boneIndices.getY(ixVertex));
                        }
                    }
                } else {
                    indices.add(indexMap.get(hash));
                }
            }

            return true;
        };

        ArrayList<IntList> linkedFaces = getLinkedFaces(tolerance, planes);

        for (IntList faceIndices : linkedFaces) {
            // The map is cleared for each cluster, so equal positions are shared only within a
            // cluster. At a seam each side keeps its own vertex, and the normals rebuilt below
            // therefore differ across the edge.
            indexMap.clear();
            for (int i = 0; i < faceIndices.size(); i++) {
                // tri must be filled before the callback reads it.
                getVerticesAt(faceIndices.get(i), tri.vA, tri.vB, tri.vC);
                callback.call(faceIndices.get(i));
            }
        }

        // The output lists faces cluster by cluster, so face order can differ from the input.
        setVertices(positions.toArray());
        if (uvs != null) setUVs(uvs.toArray());
        if (groups != null) setGroups(groups.toArray());
        if (boneIndices != null) setBoneIndices(boneIndices.toArray());
        setIndices(indices.toArray());

        // Normals are rebuilt rather than carried over, because a merged vertex stands for several
        // old ones.
        computeVertexNormals();

        return this;
    }

    public Geometry removeDoubles() {
        // mapA maps a position hash to the first old vertex that has it; mapB maps every old
        // vertex index to its new index.
        ArrayAssoc<Integer> mapA = new ArrayAssoc<>();
        FloatList vertices = new FloatList();
        FloatList normals = !this.normals.isEmpty() ? new FloatList() : null;
        FloatList uvs = !this.uvs.isEmpty() ? new FloatList() : null;
        FloatList groups = !this.groups.isEmpty() ? new FloatList() : null;
        FloatList boneIndices = !this.boneIndices.isEmpty() ? new FloatList() : null;

        SparseIntArray mapB = new SparseIntArray();

        Vector3 vector3 = new Vector3();

        for (int index = 0, count = 0, nc = this.vertices.count(); index < nc; index++) {
            vector3.fromArrayBuffer(this.vertices, index);

            String hash = vector3.hashValue();

            if (!mapA.containsKey(hash)) {
                vertices.add(vector3.x, vector3.y, vector3.z);
                if (normals != null) {
                    normals.add(this.normals.getX(index), this.normals.getY(index), this.normals.getZ(index));
                }
                if (uvs != null) {
                    uvs.add(this.uvs.getX(index), this.uvs.getY(index));
                }
                if (groups != null) groups.add(this.groups.get(index));
                if (boneIndices != null) {
                    if (this.boneIndices.getItemSize() == 1) {
                        boneIndices.add(this.boneIndices.getX(index));
                    } else {
                        boneIndices.add(this.boneIndices.getX(index), this.boneIndices.getY(index));
                    }
                }

                mapA.put(hash, index);
                mapB.put(index, count++);
            } else {
                // A duplicate takes the new index of the first vertex with the same hash, and its
                // own normals, UVs and other attributes are dropped.
                mapB.put(index, mapB.get(mapA.get(hash)));
            }
        }

        IntList list = new IntList();

        for (int index = 0, i, k; index < indices.length(); index += 3) {
            // Rewrites the index buffer in place with the new vertex numbers.
            indices.put(index + 0, (short) mapB.get(indices.get(index + 0)));
            indices.put(index + 1, (short) mapB.get(indices.get(index + 1)));
            indices.put(index + 2, (short) mapB.get(indices.get(index + 2)));

            // A triangle with two equal corners is degenerate and gets removed
            for (k = 0; k < 3; k++) {
                // k and (k + 1) % 3 cover the pairs 0-1, 1-2 and 2-0.
                i = (k + 1) % 3;
                if (indices.get(index + k) == indices.get(index + i)) {
                    list.add(index);
                    break;
                }
            }
        }

        // Offsets were recorded before any removal, and each removal moves later faces back by 3.
        // Faces recorded at 6 and 12 are therefore removed at 6 and then at 9.
        for (int index = 0, rm = 0; index < list.size(); index++, rm += 3) {
            indices.remove(list.get(index) - rm, 3);
        }

        setVertices(vertices.toArray());
        if (normals != null) setNormals(normals.toArray());
        if (uvs != null) setUVs(uvs.toArray());
        if (groups != null) setGroups(groups.toArray());
        if (boneIndices != null) setBoneIndices(boneIndices.toArray());

        // Normals are not recomputed; a merged vertex keeps the normal of the first vertex with
        // its hash.
        indices.setNeedsUpdate(true);

        return this;
    }

    @Override
    public Geometry copy(Geometry geometry) {
        // A non-indexed source is copied by the base class only, and this geometry's indices are
        // left untouched.
        if (!(geometry instanceof IndexedGeometry)) {
            return super.copy(geometry);
        }

        IndexedGeometry object = (IndexedGeometry) geometry;

        if (!object.indices.isEmpty()) {
            // The source array is cloned so the two geometries do not share index storage; an
            // empty source leaves the current indices in place.
            indices.put(object.indices.array().clone());
        }

        indices.setNeedsUpdate(true);

        super.copy(geometry);

        return this;
    }

    @Override
    public Geometry clone() {
        // The result is a plain IndexedGeometry even when called on a subclass.
        return new IndexedGeometry().copy(this);
    }

    @Override
    public Geometry merge(Geometry geometry) {
        if (!(geometry instanceof IndexedGeometry)) {
            geometry = geometry.toIndexed();
        }

        short[] positionB = ((IndexedGeometry) geometry).indices.array();
        short[] positionA = indices.array();

        // With no indices of its own, this geometry starts from an empty array so the other's
        // indices can still be appended.
        if (positionB != null && positionA == null) positionA = new short[0];

        short[] merged = null;

        if (positionB != null) {
            // The appended indices are shifted by this geometry's vertex count taken before
            // super.merge runs: with 4 vertices here, the other's 0, 1, 2 become 4, 5, 6.
            int offset = vertices.count();
            merged = Arrays.copyOf(positionA, positionA.length + positionB.length);

            for (int i = 0; i < positionB.length; i++) {
                merged[positionA.length + i] = (short) (positionB[i] + offset);
            }
        }

        setIndices(merged);

        return super.merge(geometry);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new GeometryIterator(this);
    }

    @Override
    public ElementArrayBuffer getIndices() {
        return indices;
    }

    @Override
    public void draw(GLRenderer renderer, int drawMode, int start, int count) {
        // start is passed as the byte offset into the bound element buffer, so skipping n indices
        // means start = 2n; count is capped at the number of stored indices.
        GLES20.glDrawElements(drawMode, Math.min(count, indices.length()), GLES20.GL_UNSIGNED_SHORT, start);
    }

    @Override
    public Geometry flipArrayBuffers() {
        super.flipArrayBuffers();
        // The base buffers are flipped first, then the index buffer.
        indices.flip();
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The index buffer is cleared after the base class's own cleanup.
        indices.clear();
    }
}
