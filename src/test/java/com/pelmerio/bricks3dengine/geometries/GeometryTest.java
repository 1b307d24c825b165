/*
 * Checks Geometry's built-in primitives, merging and reindexing, and heightfield editing.
 * signedVolume sums the tetrahedra from the origin to each face, assertBounds expects a box
 * centred on the origin, and assertNormalsOutward compares each vertex normal with its face's
 * winding. Iterating a geometry yields face indices, which getVerticesAt and getNormalsAt read
 * back into caller vectors.
 */
package com.pelmerio.bricks3dengine.geometries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class GeometryTest {

    /**
     * Volume of the triangles taken with their sign: positive only when every face looks outwards.
     */
    private static double signedVolume(Geometry geometry) {
        // Scratch vectors reused for every face.
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        double volume = 0;
        for (int face : geometry) {
            geometry.getVerticesAt(face, a, b, c);
            // a · (b × c) / 6 is the signed volume of the tetrahedron from the origin to the face.
            // Over a closed mesh these terms add up to the enclosed volume wherever the origin
            // lies.
            volume += a.dot(new Vector3().crossVectors(b, c)) / 6;
        }
        return volume;
    }

    /**
     * x, y and z are half-extents, so the box must run from (−x, −y, −z) to (x, y, z).
     */
    private static void assertBounds(Geometry geometry, float x, float y, float z) {
        Box3 box = geometry.computeBoundingBox();
        assertTrue(box.min + " " + box.max, box.min.isAlmostEquals(new Vector3(-x, -y, -z), 1e-4f)
                && box.max.isAlmostEquals(new Vector3(x, y, z), 1e-4f));
    }

    /**
     * Every vertex normal is a unit vector on the outer side of its own face.
     */
    private static void assertNormalsOutward(Geometry geometry) {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        Vector3[] n = {new Vector3(), new Vector3(), new Vector3()};
        for (int face : geometry) {
            geometry.getVerticesAt(face, a, b, c);
            geometry.getNormalsAt(face, n[0], n[1], n[2]);
            // By the right-hand rule this normal follows the winding a → b → c.
            Vector3 faceNormal = new Vector3().crossVectors(b.clone().sub(a), c.clone().sub(a));
            // Zero-area faces have no direction to compare against, so they are skipped.
            if (faceNormal.isAlmostZero()) continue;
            for (Vector3 normal : n) {
                assertEquals(1, normal.length(), 1e-4f);
                // A positive dot product only needs the normal to be on the face's outer side, so
                // smoothed normals pass as well as flat ones.
                assertTrue(normal + " against " + faceNormal, normal.dot(faceNormal) > 0);
            }
        }
    }

    @Test
    public void primitivesHaveTheirVertexCountsBoundsAndOutwardNormals() {
        Geometry box = new BoxGeometry(2, 4, 6);
        // 6 faces with 4 corners each, so faces do not share corners.
        assertEquals(24, box.vertices.count());
        assertBounds(box, 1, 2, 3);
        assertNormalsOutward(box);
        // 2 × 4 × 6 = 48, and a positive result means the faces wind outward overall.
        assertEquals(48, signedVolume(box), 1e-3);

        // The 12 vertices fill a (2 + 1) × (3 + 1) grid, which lies in z = 0 with half-extents 2
        // and 1.
        Geometry plane = new PlaneGeometry(4, 2, 2, 3);
        assertEquals(12, plane.vertices.count());
        assertBounds(plane, 2, 1, 0);
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        plane.getVerticesAt(0, a, b, c);
        // The first triangle winds toward +Z (Vector3.forward).
        assertTrue(new Vector3().crossVectors(b.sub(a), c.sub(a)).normalize().isAlmostEquals(Vector3.forward, 1e-4f));
        // Reads one stored normal from the buffer at index 5, which must also point to +Z.
        assertTrue(new Vector3().fromArrayBuffer(plane.normals, 5).isAlmostEquals(Vector3.forward, 1e-4f));

        // Side rings of 9, then per cap a centre and a rim of 9.
        Geometry cylinder = new CylinderGeometry(1, 2, 4, 8);
        assertEquals(18 + 2 * 10, cylinder.vertices.count());
        assertBounds(cylinder, 2, 2, 2);
        assertNormalsOutward(cylinder);
        // Only the top cap is filled, so the 18 side vertices gain a single cap of 10.
        Geometry cup = new CylinderGeometry(1, 2, 8, CapFill.TOP);
        assertEquals(18 + 10, cup.vertices.count());
        // A positive signed volume shows that the side and cap faces wind outward overall.
        assertTrue(signedVolume(cylinder) > 0);

        // A unit square profile turned into an octagonal prism with closed ends.
        ArrayList<Vector2> profile = new ArrayList<>(Arrays.asList(
                new Vector2(0, -1), new Vector2(1, -1), new Vector2(1, 1), new Vector2(0, 1)));
        // Each of the 4 profile points appears at 9 angles, giving 9 × 4 = 36 vertices.
        Geometry lathe = new LatheGeometry(profile, 8);
        assertEquals(9 * 4, lathe.vertices.count());
        // The profile's largest x, 1, becomes the radius of the turn, so the turned shape reaches
        // z = 1.
        assertEquals(1, lathe.computeBoundingBox().max.z, 1e-4f);
        assertEquals(-1, lathe.getBoundingBox().min.y, 1e-4f);
        assertNormalsOutward(lathe);
        // Octagon of circumradius 1: area 2√2, height 2.
        assertEquals(4 * Math.sqrt(2), signedVolume(lathe), 1e-3);
    }

    @Test
    public void mergeAndToIndexedKeepTheTriangles() {
        // left is an indexed unit box with no groups. right is a unit box moved 3 along x,
        // expanded into a plain triangle list and given the group value 2.
        Geometry left = new BoxGeometry(1, 1, 1);
        Geometry right = new BoxGeometry(1, 1, 1).translateX(3).toNonIndexed();
        right.setGroups(2);

        // An indexed geometry takes the other's triangles through offset indices.
        Geometry indexed = new BoxGeometry(1, 1, 1).merge(right);
        // 12 triangles × 3 indices for each box gives 72, and two unit boxes give a volume of 2.
        assertEquals(72, indexed.getIndices().length());
        assertEquals(2, signedVolume(indexed), 1e-4);
        // Together the boxes span x from −0.5 to 3.5, which becomes ±2 after center.
        assertBounds(indexed.center(), 2, 0.5f, 0.5f);

        // A plain geometry expands indexed input; groups missing on one side are padded.
        Geometry plain = new Geometry().merge(left).merge(right);
        // Both boxes are expanded to 36 vertices each. left had no groups, so its 36 entries are
        // padded with 0, and right's 36 entries carry 2.
        assertEquals(72, plain.vertices.count());
        assertEquals(72, plain.groups.count());
        assertEquals(0, plain.groups.get(0), 0);
        assertEquals(2, plain.groups.get(71), 0);

        // The loop below reads every face from both geometries and requires exactly the same
        // positions, with tolerance 0.
        Geometry toIndexed = plain.toIndexed();
        assertEquals(72, toIndexed.getIndices().length());
        Vector3[] expected = {new Vector3(), new Vector3(), new Vector3()};
        Vector3[] actual = {new Vector3(), new Vector3(), new Vector3()};
        for (int face : plain) {
            plain.getVerticesAt(face, expected[0], expected[1], expected[2]);
            toIndexed.getVerticesAt(face, actual[0], actual[1], actual[2]);
            for (int i = 0; i < 3; i++) assertTrue(actual[i].isAlmostEquals(expected[i], 0));
        }
        // After merging vertices, the two closed boxes must still enclose a volume of 2.
        assertEquals(2, signedVolume(toIndexed.mergeVertices(35)), 1e-4);

        // Removing doubles keeps one group per remaining vertex: 8 corners per box.
        Geometry compact = plain.removeDoubles();
        assertEquals(16, compact.groups.count());
        // The last remaining vertex comes from the right box, whose group is 2.
        assertEquals(2, compact.groups.get(15), 0);
    }

    @Test
    public void heightfieldEditMatchesABuiltGridAndItsNeighbourNormals() {
        // Three rows along Z, four columns along X; points are addressed as (row, column).
        float[][] data = new float[3][4];
        // One heightfield is built flat and then edited at row 1, column 2. The other is built
        // from data already holding that height. Their vertices must match exactly and their
        // normals within 1e-6, so the edit must also update the neighbouring normals.
        HeightfieldGeometry edited = new HeightfieldGeometry(data, 1);
        edited.setHeightAt(1, 2, 1);
        // The same point is raised in the array before built is made from it.
        data[1][2] = 1;
        HeightfieldGeometry built = new HeightfieldGeometry(data, 1);
        assertArrayEquals(built.vertices.array(), edited.vertices.array(), 0);
        // The interpolated height at the edited point must then be the 1 set there. This fits
        // columns at x = −1.5, −0.5, 0.5, 1.5 and rows at z = −1, 0, 1 with spacing 1.
        assertArrayEquals(built.normals.array(), edited.normals.array(), 1e-6f);
        // Row 1, column 2 lies at x = 0.5, z = 0.
        assertEquals(1, edited.helper.getInterpolatedHeightAt(0.5f, 0), 1e-6f);
    }
}
