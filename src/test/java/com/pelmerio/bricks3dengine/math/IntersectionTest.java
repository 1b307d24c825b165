/*
 * Several methods below write a hit point into a vector the caller passes in and return null for a
 * miss.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Boxes, planes, spheres, rays and triangles.
 */
public class IntersectionTest {

    @Test
    public void boxes() {
        // Corners (1, 2, 3) and (−1, 0, 5) give min (−1, 0, 3) and max (1, 2, 5), so the size is 2
        // in each axis and the centre is (0, 1, 4).
        Box3 box = new Box3().setFromPoints(new Vector3(1, 2, 3), new Vector3(-1, 0, 5));
        assertTrue(box.getSize().isAlmostEquals(new Vector3(2, 2, 2)));
        assertTrue(box.getCenter().isAlmostEquals(new Vector3(0, 1, 4)));
        // The box from (1, 2, 5) to (3, 3, 6) only touches the first box at its corner, and that
        // counts as intersecting. The next box starts at x = 1.1 and misses by 0.1.
        assertTrue(box.intersects(new Box3(1, 2, 5, 3, 3, 6)));
        assertFalse(box.intersects(new Box3(1.1f, 0, 3, 2, 1, 4)));
        // (2, 1, 4) is 1 beyond the face x = 1, so distance 1 reaches the box. (2, 3, 6) is 1 out
        // on each axis, √3 from the nearest corner.
        assertTrue(box.intersects(new Vector3(2, 1, 4), 1));
        assertFalse(box.intersects(new Vector3(2, 3, 6), 1));
        // A quarter turn about Y swaps the x and z extents.
        box.setFromSize(2, 4, 6).transform(new Vector3(0, 0, 10), new Quaternion().setFromAxisAngle(Vector3.up, Mathf.PI2));
        // The 2 × 4 × 6 box now measures 6 × 4 × 2 around (0, 0, 10), so (2.9, 0, 10.9) lies
        // within its half-extents of 3 and 1.
        assertTrue(box.getSize().isAlmostEquals(new Vector3(6, 4, 2), 1e-4f));
        assertTrue(box.contains(new Vector3(2.9f, 0, 10.9f)));
        // A Box3 made with no arguments reports zero size.
        assertTrue(new Box3().getSize().isZero());
    }

    @Test
    public void planes() {
        // The plane through (0, 2, 0) faces +Y, so (7, 5, 1) is 3 above it. flip reverses the
        // normal, and the same point then reads −3.
        Plane plane = new Plane(Vector3.up, new Vector3(0, 2, 0));
        assertEquals(3, plane.distanceToPoint(new Vector3(7, 5, 1)), 1e-6f);
        assertEquals(-3, plane.flip().distanceToPoint(new Vector3(7, 5, 1)), 1e-6f);
        // The normal is +Z turned by the angle about the axis: a vertical plane facing -X.
        Plane turned = new Plane(Vector3.up, -Mathf.PI2, new Vector3(4, 0, 0));
        // (5, 9, 9) is 1 past x = 4 on the +X side, behind a normal facing −X, so the distance is
        // −1.
        assertEquals(-1, turned.distanceToPoint(new Vector3(5, 9, 9)), 1e-5f);
    }

    @Test
    public void rays() {
        Vector3 origin = new Vector3(0, 5, 0), down = new Vector3(0, -2, 0), hit = new Vector3();
        Plane ground = new Plane(Vector3.up, Vector3.zero);
        // Straight down from y = 5 the ray meets the ground at the origin, even though the
        // direction has length 2. Pointing up, it never reaches y = 0 and gives null.
        assertTrue(Ray.intersectPlane(origin, down, ground, hit).isAlmostEquals(Vector3.zero));
        assertNull(Ray.intersectPlane(origin, Vector3.up, ground, hit));

        Box3 box = new Box3(-1, -1, -1, 1, 1, 1);
        // Falling from y = 5 onto the ±1 box, the ray first meets the top face at y = 1. From x =
        // 2 it passes outside the box.
        assertTrue(Ray.intersectBox(origin, down, box, hit).isAlmostEquals(new Vector3(0, 1, 0)));
        assertNull(Ray.intersectBox(new Vector3(2, 5, 0), down, box, hit));

        // Counter-clockwise seen from above, so its front faces up.
        Vector3 a = new Vector3(-1, 0, 1), b = new Vector3(1, 0, 1), c = new Vector3(0, 0, -1);
        // The boolean culls back faces. From below, looking up, the ray meets the triangle's back
        // side, so there is a hit only when culling is off.
        assertTrue(Ray.intersectTriangle(origin, down, a, b, c, true, hit).isAlmostEquals(Vector3.zero));
        Vector3 below = new Vector3(0, -5, 0);
        assertNull(Ray.intersectTriangle(below, Vector3.up, a, b, c, true, hit));
        assertTrue(Ray.intersectTriangle(below, Vector3.up, a, b, c, false, hit) != null);
    }

    @Test
    public void triangles() {
        Triangle flat = new Triangle().set(new Vector3(-1, 0, 1), new Vector3(1, 0, 1), new Vector3(0, 0, -1));
        // (b − a) × (c − a) = (2, 0, 0) × (1, 0, −2) = (0, 4, 0), which normalises to up.
        assertTrue(flat.computeNormal().isAlmostEquals(Vector3.up));
        Triangle crossing = new Triangle().set(new Vector3(0, -1, 0), new Vector3(0, 1, 0), new Vector3(0, 1, 3));
        // crossing runs along x = 0 from y = −1 to 1 and passes through the flat triangle's plane
        // inside it. above starts at y = 0.5 and never reaches y = 0.
        assertTrue(flat.intersects(crossing));
        Triangle above = new Triangle().set(new Vector3(0, 0.5f, 0), new Vector3(0, 1, 0), new Vector3(0, 1, 3));
        assertFalse(flat.intersects(above));

        Vector3 closest = new Vector3(), barycentric = new Vector3();
        Triangle.closestPointToPoint(new Vector3(0, 3, 0), flat.vA, flat.vB, flat.vC, closest, barycentric);
        // A point straight above the interior projects to the origin, and its barycentric weights
        // sum to 1.
        assertTrue(closest.isAlmostEquals(Vector3.zero));
        assertEquals(1, barycentric.x + barycentric.y + barycentric.z, 1e-5f);
        Triangle.closestPointToPoint(new Vector3(5, 0, 5), flat.vA, flat.vB, flat.vC, closest, barycentric);
        // (5, 0, 5) lies beyond the corner (1, 0, 1), so the nearest point is that vertex.
        assertTrue(closest.isAlmostEquals(flat.vB));
        Triangle shared = new Triangle().set(flat.vB, flat.vA, new Vector3(0, 0, 3));
        // shared reuses flat's vB and vA, so they have an edge in common. above shares no vertex
        // with flat.
        assertTrue(flat.isLinkedWith(shared, 1e-4f));
        assertFalse(flat.isLinkedWith(above, 1e-4f));
    }

}
