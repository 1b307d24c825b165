/*
 * Turns a geometry's triangles into polygon lists, then runs union, subtraction and intersection
 * as sequences of Node operations on two fresh BSP trees built from copies of those polygons.
 * clipTo removes from one tree the polygon parts inside the other tree's solid, invert swaps
 * inside and outside, and build adds the survivors of one tree to the other. allPolygons then
 * gathers the result into a new CSG. Polygon.split is the only step that cuts polygons: it
 * classifies vertices against a plane and interpolates every vertex value at the cut. toGeometry
 * turns the result back into triangles.
 */
package com.pelmerio.bricks3dengine.extras.csg;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Boolean operations on closed meshes with binary space partitioning trees: each solid's tree
 * clips away the other's polygons inside (or outside) it. Vertex normals, UVs and groups are
 * carried through the cuts by interpolation. The operands are left unchanged.
 */
public class CSG {
    /**
     * Distance below which a point counts as lying on a plane, in model units.
     */
    private static final double EPSILON = 1e-4;
    /**
     * The codes are bit flags: OR-ing FRONT (1) and BACK (2) over a polygon's vertices gives
     * SPANNING (3), while coplanar vertices add nothing.
     */
    private static final int COPLANAR = 0, FRONT = 1, BACK = 2, SPANNING = 3;

    /**
     * Each vertex is {x, y, z, nx, ny, nz, u, v, group}.
     */
    private final List<Polygon> polygons;
    /**
     * Taken from the source geometry and passed on to results, where they decide whether
     * toGeometry writes UVs and groups.
     */
    private final boolean hasUVs;
    private final boolean hasGroups;

    public CSG(Geometry geometry) {
        polygons = new ArrayList<>();
        hasUVs = !geometry.uvs.isEmpty();
        hasGroups = !geometry.groups.isEmpty();
        boolean hasNormals = !geometry.normals.isEmpty();
        Vector3[] v = {new Vector3(), new Vector3(), new Vector3()};
        Vector3[] n = {new Vector3(), new Vector3(), new Vector3()};
        Vector2[] uv = {new Vector2(), new Vector2(), new Vector2()};
        // When an attribute is missing, its scratch values still fill the vertex slots; the flags
        // later keep them out of toGeometry's output.
        float[] groups = new float[3];

        for (int face : geometry) {
            geometry.getVerticesAt(face, v[0], v[1], v[2]);
            if (hasNormals) geometry.getNormalsAt(face, n[0], n[1], n[2]);
            if (hasUVs) geometry.getUVsAt(face, uv[0], uv[1], uv[2]);
            if (hasGroups) geometry.getGroupsAt(face, groups);
            List<float[]> vertices = new ArrayList<>(3);
            for (int i = 0; i < 3; i++) {
                vertices.add(new float[]{v[i].x, v[i].y, v[i].z, n[i].x, n[i].y, n[i].z, uv[i].x, uv[i].y, groups[i]});
            }
            Polygon polygon = Polygon.create(vertices);
            // Degenerate triangles are dropped here, before they can reach a tree.
            if (polygon == null) continue;
            // Without source normals, every vertex takes the face normal, which gives flat shading
            // in the result.
            if (!hasNormals) {
                for (float[] vertex : vertices) {
                    vertex[3] = (float) polygon.nx;
                    vertex[4] = (float) polygon.ny;
                    vertex[5] = (float) polygon.nz;
                }
            }
            polygons.add(polygon);
        }
    }

    private CSG(List<Polygon> polygons, boolean hasUVs, boolean hasGroups) {
        this.polygons = polygons;
        this.hasUVs = hasUVs;
        this.hasGroups = hasGroups;
    }

    /**
     * Everything inside either solid.
     */
    public CSG union(CSG csg) {
        // a.clipTo(b) and b.clipTo(a) drop each side's parts inside the other. The inverted clip
        // of b then removes b's faces lying on a's surface with the same facing, so shared faces
        // appear once. Finally, build merges b's survivors into a's tree.
        Node a = new Node(copy(polygons)), b = new Node(copy(csg.polygons));
        a.clipTo(b);
        b.clipTo(a);
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        return result(a);
    }

    /**
     * This solid with the other one cut out of it.
     */
    public CSG subtract(CSG csg) {
        Node a = new Node(copy(polygons)), b = new Node(copy(csg.polygons));
        // Subtraction is the complement of the union of A's complement and B: a is inverted before
        // the union steps and again after them.
        a.invert();
        a.clipTo(b);
        b.clipTo(a);
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        a.invert();
        return result(a);
    }

    /**
     * Everything inside both solids.
     */
    public CSG intersect(CSG csg) {
        Node a = new Node(copy(polygons)), b = new Node(copy(csg.polygons));
        // With a inverted, b.clipTo(a) keeps b's parts inside A; with b then inverted, a.clipTo(b)
        // keeps a's parts inside B. The last inversion restores the outward facing of the merged
        // tree.
        a.invert();
        b.clipTo(a);
        b.invert();
        a.clipTo(b);
        b.clipTo(a);
        a.build(b.allPolygons());
        a.invert();
        return result(a);
    }

    /**
     * The result takes this solid's UV and group flags, not the other operand's.
     */
    private CSG result(Node node) {
        return new CSG(node.allPolygons(), hasUVs, hasGroups);
    }

    /**
     * Deep copies are needed because trees flip and split polygons in place; they keep the
     * operands unchanged and reusable.
     */
    private static List<Polygon> copy(List<Polygon> polygons) {
        List<Polygon> result = new ArrayList<>(polygons.size());
        for (Polygon polygon : polygons) result.add(polygon.copy());
        return result;
    }

    /**
     * A non-indexed geometry; every polygon (convex) is split into a fan of triangles. UVs and
     * groups are written when this solid's source geometry had them.
     */
    public Geometry toGeometry() {
        FloatList positions = new FloatList(), normals = new FloatList(), uvs = new FloatList(), groups = new FloatList();
        for (Polygon polygon : polygons) {
            // A polygon of n vertices gives n − 2 triangles: a quad 0,1,2,3 gives (0,1,2) and
            // (0,2,3).
            for (int i = 1; i + 1 < polygon.vertices.size(); i++) {
                for (float[] vertex : new float[][]{polygon.vertices.get(0), polygon.vertices.get(i), polygon.vertices.get(i + 1)}) {
                    positions.add(vertex[0], vertex[1], vertex[2]);
                    normals.add(vertex[3], vertex[4], vertex[5]);
                    uvs.add(vertex[6], vertex[7]);
                    groups.add(vertex[8]);
                }
            }
        }
        // Normals are always written, either from the source normals or from the face normals
        // filled in by the constructor.
        Geometry geometry = new Geometry().setVertices(positions.toArray()).setNormals(normals.toArray());
        if (hasUVs) geometry.setUVs(uvs.toArray());
        if (hasGroups) geometry.setGroups(groups.toArray());
        return geometry;
    }

    /**
     * A convex planar polygon and its plane n·p = w.
     */
    private static final class Polygon {
        final List<float[]> vertices;
        /**
         * Not final, because flip negates them in place.
         */
        double nx, ny, nz, w;

        private Polygon(List<float[]> vertices, double nx, double ny, double nz, double w) {
            this.vertices = vertices;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.w = w;
        }

        /**
         * Null for a degenerate triangle, which has no plane.
         */
        static Polygon create(List<float[]> vertices) {
            float[] a = vertices.get(0), b = vertices.get(1), c = vertices.get(2);
            double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero-area triangle has a near-zero cross product and no direction to normalize.
            if (length < 1e-12) return null;
            nx /= length;
            ny /= length;
            nz /= length;
            // w is the plane offset: the normal's dot product with any vertex of the plane, here
            // the first.
            return new Polygon(vertices, nx, ny, nz, nx * a[0] + ny * a[1] + nz * a[2]);
        }

        Polygon copy() {
            List<float[]> list = new ArrayList<>(vertices.size());
            // Vertex arrays are cloned because flip changes them in place.
            for (float[] vertex : vertices) list.add(vertex.clone());
            return new Polygon(list, nx, ny, nz, w);
        }

        void flip() {
            // Reversing the order turns the winding around together with the negated normal.
            java.util.Collections.reverse(vertices);
            for (float[] vertex : vertices) {
                vertex[3] = -vertex[3];
                vertex[4] = -vertex[4];
                vertex[5] = -vertex[5];
            }
            nx = -nx;
            ny = -ny;
            nz = -nz;
            w = -w;
        }

        /**
         * Sorts polygon into the lists by its side of this polygon's plane, splitting it when it
         * spans the plane; coplanar polygons go to the front or back list by their facing.
         */
        void split(Polygon polygon, List<Polygon> coplanarFront, List<Polygon> coplanarBack, List<Polygon> front, List<Polygon> back) {
            int type = 0;
            int[] types = new int[polygon.vertices.size()];
            for (int i = 0; i < types.length; i++) {
                float[] p = polygon.vertices.get(i);
                // t is the signed distance to this plane; points within EPSILON of it count as
                // lying on it.
                double t = nx * p[0] + ny * p[1] + nz * p[2] - w;
                types[i] = t < -EPSILON ? BACK : t > EPSILON ? FRONT : COPLANAR;
                type |= types[i];
            }
            switch (type) {
                // A coplanar polygon facing the same way as this plane goes to coplanarFront; one
                // facing the opposite way goes to coplanarBack.
                case COPLANAR:
                    (nx * polygon.nx + ny * polygon.ny + nz * polygon.nz > 0 ? coplanarFront : coplanarBack).add(polygon);
                    break;
                case FRONT:
                    front.add(polygon);
                    break;
                case BACK:
                    back.add(polygon);
                    break;
                default:
                    List<float[]> f = new ArrayList<>(), b = new ArrayList<>();
                    for (int i = 0; i < types.length; i++) {
                        int j = (i + 1) % types.length;
                        float[] vi = polygon.vertices.get(i), vj = polygon.vertices.get(j);
                        // A coplanar vertex goes into both pieces; the back copy is cloned so that
                        // no two polygons share an array that flip would negate twice.
                        if (types[i] != BACK) f.add(vi);
                        if (types[i] != FRONT) b.add(types[i] != BACK ? vi.clone() : vi);
                        if ((types[i] | types[j]) == SPANNING) {
                            // t is where the edge crosses the plane: with distances +1 at vi and
                            // −1 at vj it is 0.5, the midpoint. Every vertex value, including
                            // normal, UV and group, is interpolated by t.
                            double t = (w - (nx * vi[0] + ny * vi[1] + nz * vi[2]))
                                    / (nx * (vj[0] - vi[0]) + ny * (vj[1] - vi[1]) + nz * (vj[2] - vi[2]));
                            float[] vertex = new float[vi.length];
                            for (int k = 0; k < vertex.length; k++) vertex[k] = (float) (vi[k] + (vj[k] - vi[k]) * t);
                            f.add(vertex);
                            b.add(vertex.clone());
                        }
                    }
                    // Example: distances +1, −1, +1 give a front quad (v0, cut, cut, v2) and a
                    // back triangle (cut, v1, cut); both pieces keep the source polygon's plane.
                    if (f.size() >= 3) front.add(new Polygon(f, polygon.nx, polygon.ny, polygon.nz, polygon.w));
                    if (b.size() >= 3) back.add(new Polygon(b, polygon.nx, polygon.ny, polygon.nz, polygon.w));
            }
        }
    }

    /**
     * A BSP tree node. The traversals use explicit stacks: a convex solid makes a chain as deep
     * as its polygon count.
     */
    private static final class Node {
        /**
         * plane is null only in a node that has not yet received any polygons.
         */
        Polygon plane;
        Node front, back;
        final List<Polygon> polygons = new ArrayList<>();

        Node(List<Polygon> polygons) {
            build(polygons);
        }

        private Node() {
        }

        /**
         * Lists every node of the subtree with a stack instead of recursion.
         */
        private List<Node> nodes() {
            List<Node> nodes = new ArrayList<>();
            ArrayDeque<Node> stack = new ArrayDeque<>();
            stack.push(this);
            while (!stack.isEmpty()) {
                Node node = stack.pop();
                nodes.add(node);
                if (node.front != null) stack.push(node.front);
                if (node.back != null) stack.push(node.back);
            }
            return nodes;
        }

        /**
         * Turns solid space into empty space and back.
         */
        void invert() {
            // Swapping the children after flipping the plane keeps each subtree on the side that
            // its plane now calls front.
            for (Node node : nodes()) {
                for (Polygon polygon : node.polygons) polygon.flip();
                if (node.plane != null) node.plane.flip();
                Node swap = node.front;
                node.front = node.back;
                node.back = swap;
            }
        }

        /**
         * The parts of the polygons that lie outside the solid of this tree.
         */
        List<Polygon> clipPolygons(List<Polygon> polygons) {
            List<Polygon> result = new ArrayList<>();
            ArrayDeque<Object[]> stack = new ArrayDeque<>();
            stack.push(new Object[]{this, polygons});
            while (!stack.isEmpty()) {
                Object[] item = stack.pop();
                Node node = (Node) item[0];
                @SuppressWarnings("unchecked") List<Polygon> list = (List<Polygon>) item[1];
                if (node.plane == null) {
                    result.addAll(list);
                    continue;
                }
                List<Polygon> front = new ArrayList<>(), back = new ArrayList<>();
                // Coplanar polygons travel with the front or back list according to their facing,
                // which is why each list is passed twice.
                for (Polygon polygon : list) node.plane.split(polygon, front, back, front, back);
                // Polygons in front of a node with no front child lie outside the solid and are
                // kept.
                if (node.front != null) stack.push(new Object[]{node.front, front});
                else result.addAll(front);
                // Polygons behind a leaf are inside the solid and dropped.
                if (node.back != null) stack.push(new Object[]{node.back, back});
            }
            return result;
        }

        /**
         * Removes the parts of this tree's polygons that are inside the other tree's solid.
         */
        void clipTo(Node other) {
            for (Node node : nodes()) {
                // Each node's list is replaced by what survives, and the tree's structure stays
                // unchanged.
                List<Polygon> clipped = other.clipPolygons(node.polygons);
                node.polygons.clear();
                node.polygons.addAll(clipped);
            }
        }

        List<Polygon> allPolygons() {
            List<Polygon> result = new ArrayList<>();
            for (Node node : nodes()) result.addAll(node.polygons);
            return result;
        }

        void build(List<Polygon> polygons) {
            ArrayDeque<Object[]> stack = new ArrayDeque<>();
            stack.push(new Object[]{this, polygons});
            while (!stack.isEmpty()) {
                Object[] item = stack.pop();
                Node node = (Node) item[0];
                @SuppressWarnings("unchecked") List<Polygon> list = (List<Polygon>) item[1];
                // An empty list changes nothing; a tree built from no polygons keeps a null plane,
                // and clipPolygons then passes everything through it.
                if (list.isEmpty()) continue;
                // The splitting plane is a copy of the first polygon, because invert flips the
                // plane and the node's polygons separately, and a shared object would be flipped
                // twice.
                if (node.plane == null) node.plane = list.get(0).copy();
                List<Polygon> front = new ArrayList<>(), back = new ArrayList<>();
                // Both coplanar lists are this node's own list, so polygons on the plane stay here
                // whatever their facing.
                for (Polygon polygon : list) node.plane.split(polygon, node.polygons, node.polygons, front, back);
                // An existing child is reused, so building b's polygons into a extends a's tree
                // without replacing its planes.
                if (!front.isEmpty()) {
                    if (node.front == null) node.front = new Node();
                    stack.push(new Object[]{node.front, front});
                }
                if (!back.isEmpty()) {
                    if (node.back == null) node.back = new Node();
                    stack.push(new Object[]{node.back, back});
                }
            }
        }
    }
}
