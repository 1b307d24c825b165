/*
 * Tests whether two posed shapes overlap by running GJK on their Minkowski difference, where each
 * support point is an extreme world point of A minus an extreme world point of B taken in the
 * opposite direction. The generic testCollision puts the pair in a fixed order, asks concave and
 * heightfield shapes for nearby convex pieces, and runs the convex test on each pair until one
 * overlaps. The convex test calls init, which stores the shapes and poses for getSupportPoint and
 * seeds the search direction. It then alternates getSupportPoint with updateDirection, which
 * shrinks the shared simplex toward the origin and reports containment once four points enclose
 * it. With a Result, a separated pair gets a distance and closest points, and an overlapping pair
 * goes to the nested EPA for depth; since one instance holds one simplex, calls on it must not
 * overlap.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ConcaveShape;
import com.pelmerio.bricks3dphysics.shapes.ConvexShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class GjkEpa {
    private ConvexShape shapeA;
    private ConvexShape shapeB;
    private Vector3 posA;
    private Vector3 posB;
    private Quaternion quatA;
    private Quaternion quatB;

    /**
     * Caps both the GJK loop and the EPA expansion loop.
     */
    private byte maxIterations = 20;
    /**
     * Number of live entries at the front of simplex; updateDirection may shrink it, and it is
     * still 4 when containment was reported.
     */
    private byte simplexDim = 0;
    /**
     * EPA stops once a new support point lies less than this far beyond the closest face along
     * that face's normal.
     */
    private float epaTolerance = 0.001f;

    /**
     * Working simplex on the Minkowski difference; in the segment and triangle cases the newest
     * point sits at the highest index.
     */
    public final SupportPoint[] simplex = new SupportPoint[4];

    /**
     * Scratch lists that query calls fill with nearby convex pieces; each branch clears them
     * before returning, so the next test starts empty.
     */
    private final ArrayList<PolyhedronShape> trianglesA = new ArrayList<>();
    private final ArrayList<PolyhedronShape> trianglesB = new ArrayList<>();

    /**
     * Current search direction in world space, written by updateDirection and read by the GJK
     * loop; it is not normalized.
     */
    public final Vector3 direction = new Vector3();
    /**
     * Extra thickness added to each shape along the search direction in getSupportPoint; zero
     * skips that step.
     */
    private float margins = 0;

    protected final Pool<SupportPoint> supportPointPool = new Pool<>(SupportPoint.class);
    /**
     * Null unless the instance was built for penetration depth, in which case overlapping pairs
     * with a Result run EPA.
     */
    private final EPA epa;

    public GjkEpa(boolean usePenetrationDepth) {
        this.epa = usePenetrationDepth ? new EPA() : null;
    }

    public GjkEpa() {
        this(false);
    }

    public void init(ConvexShape shapeA, ConvexShape shapeB,
                     Vector3 posA, Vector3 posB,
                     Quaternion quatA, Quaternion quatB) {
        this.shapeA = shapeA;
        this.shapeB = shapeB;
        this.posA = posA;
        this.posB = posB;
        this.quatA = quatA;
        this.quatB = quatB;

        simplexDim = 0;

        updateDirection();
    }

    /**
     * Returns true on the first overlapping pair of convex pieces; pair kinds that match no branch
     * below return false.
     */
    public boolean testCollision(Shape shapeA, Shape shapeB,
                                 Vector3 posA, Vector3 posB,
                                 Quaternion quatA, Quaternion quatB) {
        boolean collided = false;

        // Swapping puts the convex shape before a concave one and the concave shape before a
        // heightfield, so the branches below only need those orders; each pose is swapped along
        // with its shape.
        if (shapeA instanceof ConcaveShape && shapeB instanceof ConvexShape ||
                shapeA instanceof HeightfieldShape && shapeB instanceof ConcaveShape) {
            // swap shapeA & shapeB
            Shape temp = shapeA;
            shapeA = shapeB;
            shapeB = temp;
            // swap posA & posB
            Vector3 tempPos = posA;
            posA = posB;
            posB = tempPos;
            // swap quatA & quatB
            Quaternion tempQuat = quatA;
            quatA = quatB;
            quatB = tempQuat;
        }

        if (shapeA instanceof ConvexShape && shapeB instanceof ConvexShape) {
            collided = testCollision((ConvexShape) shapeA, (ConvexShape) shapeB, posA, posB, quatA, quatB);
        } else if (shapeA instanceof ConvexShape && shapeB instanceof ConcaveShape) {
            // A's position is expressed in B's local frame, where the query collects B's pieces
            // within A's bounding radius; each piece is then tested with B's pose, since it lies
            // in B's frame.
            Vector3 localPoint = Vector3Pool.get();
            Transform.worldPointToLocal(posB, quatB, posA, localPoint);
            ((ConcaveShape) shapeB).query(localPoint, shapeA.boundingRadius, trianglesA);
            Vector3Pool.free(localPoint);

            for (PolyhedronShape triangle : trianglesA) {
                if (testCollision((ConvexShape) shapeA, triangle, posA, posB, quatA, quatB)) {
                    collided = true;
                    break;
                }
            }

            // Cleared after the loop, including after an early break, so the shared list is empty
            // for the next call.
            trianglesA.clear();
        } else if (shapeA instanceof ConcaveShape && shapeB instanceof HeightfieldShape) {
            Vector3 localPoint = Vector3Pool.get();
            Transform.worldPointToLocal(posB, quatB, posA, localPoint);
            ((HeightfieldShape) shapeB).query(localPoint, shapeA.boundingRadius, trianglesB);

            mainLoop:
            for (PolyhedronShape triangle : trianglesB) {
                // Each heightfield triangle carries a Box3 tag; its center, given in B's frame, is
                // moved to world space with B's pose and then into A's frame to find A's pieces
                // near that triangle.
                Box3 tag = (Box3) triangle.getTag();
                tag.getCenter(localPoint);

                Transform.worldPointToLocal(posA, quatA, localPoint.transform(posB, quatB));
                ((ConcaveShape) shapeA).query(localPoint, triangle.boundingRadius, trianglesA);

                // Each piece of A is tested with A's pose against the triangle with B's pose.
                for (PolyhedronShape sub : trianglesA) {
                    if (testCollision((ConvexShape) sub, (ConvexShape) triangle, posA, posB, quatA, quatB)) {
                        collided = true;
                        break mainLoop;
                    }
                }

                // Per-triangle clear; the labelled break skips it, which is why the list is
                // cleared again after the loop.
                trianglesA.clear();
            }

            Vector3Pool.free(localPoint);
            trianglesA.clear();
            trianglesB.clear();
        } else if (shapeA instanceof ConcaveShape && shapeB instanceof ConcaveShape) {
            // Each shape is queried around the other's position using the other's bounding radius,
            // then every pair of pieces is tested until one overlaps.
            Vector3 localPoint = Vector3Pool.get();

            Transform.worldPointToLocal(posB, quatB, posA, localPoint);
            ((ConcaveShape) shapeB).query(localPoint, shapeA.boundingRadius, trianglesB);

            Transform.worldPointToLocal(posA, quatA, posB, localPoint);
            ((ConcaveShape) shapeA).query(localPoint, shapeB.boundingRadius, trianglesA);

            Vector3Pool.free(localPoint);

            mainLoop:
            for (PolyhedronShape subA : trianglesA) {
                for (Shape subB : trianglesB) {
                    if (testCollision((ConvexShape) subA, (ConvexShape) subB, posA, posB, quatA, quatB)) {
                        collided = true;
                        break mainLoop;
                    }
                }
            }

            trianglesA.clear();
            trianglesB.clear();
        }

        return collided;
    }

    public boolean testCollision(ConvexShape shapeA, ConvexShape shapeB,
                                 Vector3 posA, Vector3 posB,
                                 Quaternion quatA, Quaternion quatB) {
        return testCollision(shapeA, shapeB, posA, posB, quatA, quatB, null);
    }

    /**
     * Runs at most maxIterations GJK steps; result may be null, and when given it is written only
     * if the new distance beats the distance it already holds, so callers reset it first.
     */
    public boolean testCollision(ConvexShape shapeA, ConvexShape shapeB,
                                 Vector3 posA, Vector3 posB,
                                 Quaternion quatA, Quaternion quatB, Result result) {
        this.init(shapeA, shapeB, posA, posB, quatA, quatB);

        boolean collided = false;

        int i = 0;

        for (; i < maxIterations; i++) {
            SupportPoint supportPoint = getSupportPoint(direction);
            simplex[simplexDim++] = supportPoint;

            // If the new point does not get past the origin along the direction, the difference
            // cannot contain the origin, so the shapes are separated.
            boolean noIntersection = supportPoint.point.dot(direction) < 0;

            // With a result, a separating first point does not stop the loop, so at least two
            // points are gathered; updateDirection returning true means the tetrahedron enclosed
            // the origin.
            if (!noIntersection || (result != null && simplexDim <= 1)) {
                if (updateDirection()) {
                    collided = true;
                    break;
                }
                continue;
            }

            // Only the first three simplex points are used; when the loop stops with two points,
            // nothing is recorded.
            if (result != null && simplexDim >= 3) {
                Vector3 closestPoint = Vector3Pool.get();
                Vector3 barycentric = Vector3Pool.get();

                // closestPoint is taken from triangle 0,1,2 relative to the origin; its length
                // becomes the gap, and its barycentric weights carry it back onto each shape.
                Triangle.closestPointToPoint(Vector3.zero,
                        simplex[0].point,
                        simplex[1].point,
                        simplex[2].point,
                        closestPoint, barycentric);

                float distance = closestPoint.length();

                // A NaN weight marks an unusable triangle; a distance no smaller than the stored
                // one leaves result unchanged.
                if (!Float.isNaN(barycentric.x) && distance < result.distance) {
                    result.hasHit = true;

                    // The normal points from the difference point back toward the origin; if that
                    // comes out zero, the direction from B's position to A's is used.
                    result.normal.copy(closestPoint).normalize().negate();
                    if (result.normal.isZero()) {
                        result.normal.subVectors(posB, posA).normalize().negate();
                    }
                    result.distance = distance;

                    // Each shape's closest point is the same weighted sum of that shape's furthest
                    // points, e.g. weights 0.5, 0.5, 0 give the midpoint of the first two.
                    result.closestPointA.setZero();
                    result.closestPointA.multiplyAdd(barycentric.x, simplex[0].furthestPointA);
                    result.closestPointA.multiplyAdd(barycentric.y, simplex[1].furthestPointA);
                    result.closestPointA.multiplyAdd(barycentric.z, simplex[2].furthestPointA);

                    result.closestPointB.setZero();
                    result.closestPointB.multiplyAdd(barycentric.x, simplex[0].furthestPointB);
                    result.closestPointB.multiplyAdd(barycentric.y, simplex[1].furthestPointB);
                    result.closestPointB.multiplyAdd(barycentric.z, simplex[2].furthestPointB);
                }

                Vector3Pool.free(closestPoint).free(barycentric);
            }

            // Reached only on separation, so the loop ends once any result is recorded.
            break;
        }

        // EPA

        if (collided && epa != null && result != null) {
            // collided is only set when updateDirection returns from its four-point case before
            // shrinking, so the simplex still holds the four points that EPA starts from.
            epa.run(result);
        }

        // Free simplex objects

        for (int j = 0; j < simplexDim; j++) {
            // Simplex points are freed only here, after EPA has read them; EPA frees its own extra
            // points.
            supportPointPool.free(simplex[j]);
            simplex[j] = null;
        }

        return collided;
    }

    /**
     * Pairs A's extreme point along dir with B's extreme point along -dir, each found in the
     * shape's local frame and then moved to world space.
     */
    public SupportPoint getSupportPoint(Vector3 dir) {
        SupportPoint supportPoint = supportPointPool.get();

        Vector3 localDir = Vector3Pool.get();

        Transform.worldDirectionToLocal(quatA, dir, localDir);
        shapeA.getSupportPoint(localDir, supportPoint.furthestPointA);

        // B's extreme point is sought along -dir, which is written into localDir and then turned
        // into B's frame.
        Transform.worldDirectionToLocal(quatB, dir.negate(localDir), localDir);
        shapeB.getSupportPoint(localDir, supportPoint.furthestPointB);

        Vector3Pool.free(localDir);

        supportPoint.furthestPointA.transform(posA, quatA);
        supportPoint.furthestPointB.transform(posB, quatB);

        // Margins widen the difference by twice the margin along dir: with margins 0.05 and dir
        // (0,0,2), A moves by (0,0,0.05), B by the opposite, and point gains 0.1 in z.
        if (margins != 0) {
            Vector3 margin = Vector3Pool.get().set(1, 1, 1);

            // only normalize directions that are not close to zero
            if (dir.lengthSq() >= 9.9999994e-11f) {
                margin.copy(dir).normalize();
            }

            // For a near-zero dir the margin stays along (1,1,1), so every coordinate of A and B
            // shifts by the full margin.
            margin.multiply(margins);
            supportPoint.furthestPointA.add(margin);
            supportPoint.furthestPointB.sub(margin);

            Vector3Pool.free(margin);
        }

        // The difference point A minus B that both GJK and EPA work with.
        supportPoint.point.subVectors(supportPoint.furthestPointA, supportPoint.furthestPointB);

        return supportPoint;
    }

    public byte getMaxIterations() {
        return maxIterations;
    }

    /**
     * Narrowed to byte, so values above 127 wrap, e.g. 200 becomes -56, and both loops then run
     * zero times.
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = (byte) maxIterations;
    }

    public float getEpaTolerance() {
        return epaTolerance;
    }

    public void setEpaTolerance(float epaTolerance) {
        this.epaTolerance = epaTolerance;
    }

    /**
     * Picks the next search direction from the simplex and drops points that cannot lie on the
     * feature nearest the origin; returns true only in the four-point case, when no face has the
     * origin more than 1e-5 in front of it.
     */
    public boolean updateDirection() {
        switch (simplexDim) {
            case 0:
                // The first direction points from A's position to B's.
                direction.subVectors(posB, posA);
                break;

            case 1:
                // With one point, the previous direction is reversed.
                direction.negate();
                break;

            case 2:
                Vector3 AO = simplex[1].point.negate(Vector3Pool.get()); // -A = 0 - A
                Vector3 AB = Vector3Pool.get().subVectors(simplex[0].point, simplex[1].point); // B - A

                // simplex[1] is the newest point A and simplex[0] the older point B; if the origin
                // lies behind A as seen from B, only A is kept and the search turns toward the
                // origin.
                if (AB.dot(AO) < 0) {
                    direction.copy(AO);

                    supportPointPool.free(simplex[0]);
                    simplex[0] = simplex[1];
                    simplex[1] = null;

                    simplexDim = 1;
                } else {
                    // The triple product (AB x AO) x AB is perpendicular to AB and leans toward
                    // the origin.
                    direction.crossVectors(AB, AO).cross(AB);

                    // This is zero when the origin lies on line AB, and then any direction off
                    // that line will do, e.g. AB (2,0,0) normalizes to (1,0,0) and gives (0,1,1).
                    if (direction.isZero()) {
                        direction.x = 1 - Math.abs(AB.normalize().x);
                        direction.y = 1 - Math.abs(AB.y);
                        direction.z = 1 - Math.abs(AB.z);
                    }
                }

                Vector3Pool.free(AO).free(AB);
                break;

            case 3:
                // The newest point is at index 2, so A is the latest support point and B and C are
                // the older two.
                SupportPoint pointA = simplex[2];
                SupportPoint pointB = simplex[1];
                SupportPoint pointC = simplex[0];

                AO = pointA.point.negate(Vector3Pool.get()); // -A = 0 - A
                AB = Vector3Pool.get().subVectors(pointB.point, pointA.point); // B - A
                Vector3 AC = Vector3Pool.get().subVectors(pointC.point, pointA.point); // C - A

                Vector3 ABC = Vector3Pool.get().crossVectors(AB, AC); // ABC = AB x AC
                Vector3 temp = Vector3Pool.get();

                // Origin outside edge AC: keep AC if the origin lies ahead of A along it,
                // otherwise AB if ahead along that, otherwise only A.
                if (temp.crossVectors(ABC, AC).dot(AO) > 0) {

                    if (AC.dot(AO) > 0) {
                        simplex[0] = pointC;
                        simplex[1] = pointA;
                        simplex[2] = null;

                        simplexDim = 2;
                        direction.crossVectors(AC, AO).cross(AC);
                        supportPointPool.free(pointB);
                    } else if (AB.dot(AO) > 0) {
                        simplex[0] = pointB;
                        simplex[1] = pointA;
                        simplex[2] = null;

                        simplexDim = 2;
                        direction.crossVectors(AB, AO).cross(AB);
                        supportPointPool.free(pointC);
                    } else {
                        simplex[0] = pointA;
                        simplex[1] = null;
                        simplex[2] = null;

                        simplexDim = 1;
                        supportPointPool.free(pointB).free(pointC);
                    }
                } else if (temp.crossVectors(AB, ABC).dot(AO) > 0) {

                    // Origin outside edge AB: keep AB, or fall back to A alone.
                    if (AB.dot(AO) > 0) {
                        simplex[0] = pointB;
                        simplex[1] = pointA;
                        simplex[2] = null;

                        simplexDim = 2;
                        direction.crossVectors(AB, AO).cross(AB);
                        supportPointPool.free(pointC);
                    } else {
                        simplex[0] = pointA;
                        simplex[1] = null;
                        simplex[2] = null;

                        simplexDim = 1;
                        supportPointPool.free(pointB).free(pointC);
                    }
                } else if (ABC.dot(AO) > 0) {
                    // Invert point order.
                    simplex[0] = pointA;
                    simplex[1] = pointB;
                    simplex[2] = pointC;
                    simplexDim = 3;

                    // Origin on the ABC side of the triangle, so the points are stored in reverse
                    // and ABC is searched; on the other side the order is kept and -ABC is
                    // searched, so each winding stays paired with its direction.
                    direction.copy(ABC);
                } else {
                    ABC.negate(direction);
                }

                Vector3Pool.free(AO).free(AB).free(AC).free(ABC).free(temp);
                break;

            default:
                // sA at index 3 is the newest point; the face B C D lies opposite A, and the faces
                // A C B, C A D and D A B each lie opposite one older point.
                SupportPoint sA = simplex[3];
                SupportPoint sB = simplex[2];
                SupportPoint sC = simplex[1];
                SupportPoint sD = simplex[0];

                // index stays -1 unless some face has the origin more than 1e-5 in front of it.
                int index = -1;
                float maxDotProduct = 1e-5f;

                Vector3 face = Vector3Pool.get();

                // With face normal n through sB, -n·sB is the origin's signed offset in front of
                // that face; the largest positive offset picks the face to keep.
                float distance = -Triangle.computeNormal(sB.point, sC.point, sD.point, face).dot(sB.point);
                if (distance > maxDotProduct) {
                    direction.copy(face);
                    index = 0;
                    maxDotProduct = distance;
                }

                distance = -Triangle.computeNormal(sA.point, sC.point, sB.point, face).dot(sA.point);
                if (distance > maxDotProduct) {
                    direction.copy(face);
                    index = 1;
                    maxDotProduct = distance;
                }

                distance = -Triangle.computeNormal(sC.point, sA.point, sD.point, face).dot(sC.point);
                if (distance > maxDotProduct) {
                    direction.copy(face);
                    index = 2;
                    maxDotProduct = distance;
                }

                distance = -Triangle.computeNormal(sD.point, sA.point, sB.point, face).dot(sD.point);
                if (distance > maxDotProduct) {
                    direction.copy(face);
                    index = 3;
                }

                Vector3Pool.free(face);

                // No face has the origin in front, so the tetrahedron encloses it; simplexDim is
                // left at 4 for EPA.
                if (index == -1) {
                    return true;
                }

                // Keep the chosen face and drop the remaining vertex.

                simplexDim = 3;

                // The kept face is stored in the winding its normal was computed from, and the
                // opposite vertex goes back to the pool.
                switch (index) {
                    case 0:
                        simplex[0] = sB;
                        simplex[1] = sC;
                        simplex[2] = sD;

                        supportPointPool.free(sA);
                        break;

                    case 1:
                        simplex[0] = sA;
                        simplex[1] = sC;
                        simplex[2] = sB;

                        supportPointPool.free(sD);
                        break;

                    case 2:
                        simplex[0] = sC;
                        simplex[1] = sA;
                        simplex[2] = sD;

                        supportPointPool.free(sB);
                        break;

                    case 3:
                        simplex[0] = sD;
                        simplex[1] = sA;
                        simplex[2] = sB;

                        supportPointPool.free(sC);
                        break;
                }

                simplex[3] = null;
        }

        return false;
    }

    public byte getSimplexDim() {
        return simplexDim;
    }

    /**
     * Overwrites the count directly; simplex entries beyond it are not cleared or freed.
     */
    public void setSimplexDim(byte simplexDim) {
        this.simplexDim = simplexDim;
    }

    public float getMargins() {
        return margins;
    }

    public void setMargins(float margins) {
        this.margins = margins;
    }

    /**
     * Output of the convex test: a positive gap and closest points when separated, or from EPA a
     * negative distance whose size is the overlap depth.
     */
    public static class Result {
        public final Vector3 closestPointA = new Vector3();
        public final Vector3 closestPointB = new Vector3();
        public final Vector3 normal = new Vector3();
        public boolean hasHit = false;
        /**
         * Starts at the largest float, so the first distance GJK finds is always accepted.
         */
        public float distance = Float.MAX_VALUE;

        public void reset() {
            closestPointA.setZero();
            closestPointB.setZero();
            normal.setZero();

            hasHit = false;
            distance = Float.MAX_VALUE;
        }
    }

    /**
     * Grows the enclosing tetrahedron toward the surface of the difference until the face nearest
     * the origin stops moving, then reads the depth and contact points from that face.
     */
    private class EPA {
        /**
         * Fixed room for 64 faces and 32 boundary edges; faces beyond the first four are created
         * on demand, and edges or faces past capacity are dropped.
         */
        private final Face[] faces = new Face[64];
        private final SupportPoint[][] looseEdges = new SupportPoint[32][2];
        /**
         * Support points fetched during one run, freed together at its end.
         */
        private final ArrayList<SupportPoint> usedSupportPoints = new ArrayList<>();

        private EPA() {
            for (byte i = 0; i < 4; i++) {
                faces[i] = new Face();
            }
        }

        private void run(Result result) {
            // Cleared first, so anything GJK wrote is replaced.
            result.reset();

            byte iteration = 0;
            byte numFaces = 0;

            Vector3 edge1 = Vector3Pool.get();

            SupportPoint supportPoint;
            boolean duplicate;

            // d is simplex[3]
            // c is simplex[2]
            // b is simplex[1]
            // a is simplex[0]

            SupportPoint d = simplex[3];
            SupportPoint c = simplex[2];
            SupportPoint b = simplex[1];
            SupportPoint a = simplex[0];

            // The four tetrahedron faces are wound from the simplex slots; a is slot 0 and d is
            // slot 3, the point added last.
            faces[0].a = c;
            faces[0].b = b;
            faces[0].c = a;
            faces[0].computeNormal();
            faces[1].a = d;
            faces[1].b = b;
            faces[1].c = c;
            faces[1].computeNormal();
            faces[2].a = b;
            faces[2].b = d;
            faces[2].c = a;
            faces[2].computeNormal();
            faces[3].a = a;
            faces[3].b = d;
            faces[3].c = c;
            faces[3].computeNormal();

            numFaces = 4;

            for (iteration = 0; iteration < maxIterations; iteration++) {
                // find face that's closest to origin
                float minDistance = faces[0].a.point.dot(faces[0].normal);
                Face closestFace = faces[0];

                // a·n is each face plane's distance from the origin along its normal; the smallest
                // picks the face to push out next.
                for (byte i = 1; i < numFaces; i++) {
                    float dist = faces[i].a.point.dot(faces[i].normal);

                    if (dist < minDistance) {
                        minDistance = dist;
                        closestFace = faces[i];
                    }
                }

                // search normal to face that's closest to origin
                supportPoint = getSupportPoint(closestFace.normal);

                // Keep point to free later
                usedSupportPoints.add(supportPoint);

                float supportDistance = supportPoint.point.dot(closestFace.normal);

                // Converged when the new point lies within epaTolerance beyond that face, or on
                // the last allowed iteration.
                if (supportDistance - minDistance < epaTolerance || iteration == maxIterations - 1) {
                    // Iteration ended, run barycentric coordinates.

                    Vector3 barycentric = Vector3Pool.get();

                    // edge1 becomes the face normal scaled by the support distance, the point
                    // whose barycentric weights on the face are taken.
                    closestFace.normal.multiply(supportDistance, edge1);

                    Triangle.barycentricCoordinates(edge1,
                            closestFace.a.point, closestFace.b.point, closestFace.c.point,
                            barycentric);

                    if (!Float.isNaN(barycentric.x)) {
                        result.hasHit = true;
                        result.normal.copy(edge1).normalize().negate();
                        if (result.normal.isZero()) {
                            result.normal.subVectors(posB, posA).normalize().negate();
                        }
                        // Stored negative, e.g. a support distance of 0.2 gives -0.2, marking an
                        // overlap 0.2 deep.
                        result.distance = -supportDistance;

                        result.closestPointA.setZero();
                        result.closestPointA.multiplyAdd(barycentric.x, closestFace.a.furthestPointA);
                        result.closestPointA.multiplyAdd(barycentric.y, closestFace.b.furthestPointA);
                        result.closestPointA.multiplyAdd(barycentric.z, closestFace.c.furthestPointA);

                        result.closestPointB.setZero();
                        result.closestPointB.multiplyAdd(barycentric.x, closestFace.a.furthestPointB);
                        result.closestPointB.multiplyAdd(barycentric.y, closestFace.b.furthestPointB);
                        result.closestPointB.multiplyAdd(barycentric.z, closestFace.c.furthestPointB);
                    }

                    Vector3Pool.free(barycentric);
                    break;
                }

                byte numLooseEdges = 0;

                // remove faces that see the support point, collecting their boundary edges
                for (byte i = 0; i < numFaces; i++) {
                    // A face sees the support point when that point lies in front of its plane;
                    // such faces are removed.
                    Vector3 workNormal = edge1.subVectors(supportPoint.point, faces[i].a.point);

                    if (faces[i].normal.dot(workNormal) > 0) {
                        // Triangle i faces the support point, remove it

                        for (byte edgeIndex = 0; edgeIndex < 3; edgeIndex++) {
                            // Check if current edge is already listed

                            SupportPoint currentEdgeA = faces[i].get(edgeIndex);
                            SupportPoint currentEdgeB = faces[i].get((edgeIndex + 1) % 3);

                            duplicate = false;

                            // An edge met in reverse was already added by a neighbouring removed
                            // face, so it is interior and both copies go: the last edge fills its
                            // slot, and j is set so the loop ends.
                            for (byte j = 0; j < numLooseEdges; j++) {
                                if (looseEdges[j][1] == currentEdgeA && looseEdges[j][0] == currentEdgeB) {
                                    duplicate = true;
                                    looseEdges[j][0] = looseEdges[numLooseEdges - 1][0];
                                    looseEdges[j][1] = looseEdges[numLooseEdges - 1][1];

                                    --numLooseEdges;
                                    j = (byte) (numLooseEdges - 1);
                                }
                            }

                            if (!duplicate) {
                                // Add current edge to the loose edges list
                                if (numLooseEdges >= looseEdges.length) {
                                    // A full edge list drops this edge.
                                    break;
                                }

                                looseEdges[numLooseEdges][0] = currentEdgeA;
                                looseEdges[numLooseEdges][1] = currentEdgeB;
                                numLooseEdges++;
                            }
                        }

                        // Remove the triangle by moving the last triangle to the i position.

                        faces[i].a = faces[numFaces - 1].a;
                        faces[i].b = faces[numFaces - 1].b;
                        faces[i].c = faces[numFaces - 1].c;
                        faces[i].normal.copy(faces[numFaces - 1].normal);

                        --numFaces;
                        // i steps back so the face moved into slot i is checked as well.
                        i--;
                    }
                }

                // Add new triangles

                for (int i = 0; i < numLooseEdges; i++) {
                    // Each boundary edge is joined to the support point as a new face, stopping
                    // once the array is full.
                    if (numFaces >= faces.length) {
                        break;
                    }

                    if (faces[numFaces] == null) {
                        faces[numFaces] = new Face();
                    }

                    faces[numFaces].a = looseEdges[i][0];
                    faces[numFaces].b = looseEdges[i][1];
                    faces[numFaces].c = supportPoint;
                    faces[numFaces].computeNormal();

                    // A new normal pointing toward the origin by more than 1e-5 is flipped, with a
                    // and b swapped to match, so every face normal points away from the origin.
                    if (faces[numFaces].a.point.dot(faces[numFaces].normal) + 1e-5f < 0) {
                        SupportPoint temp = faces[numFaces].a;
                        faces[numFaces].a = faces[numFaces].b;
                        faces[numFaces].b = temp;
                        faces[numFaces].normal.negate();
                    }

                    numFaces++;
                }
            }

            // Frees the extra support points; the four simplex points are freed by the caller.
            supportPointPool.free(usedSupportPoints);

            for (byte i = 0; i < numFaces; i++) {
                // Clearing face references keeps pooled points from being held between runs.
                faces[i].a = faces[i].b = faces[i].c = null;
            }

            Vector3Pool.free(edge1);
        }

        private class Face {
            private SupportPoint a, b, c;
            private final Vector3 normal = new Vector3();

            /**
             * Maps 0, 1 and 2 to a, b and c; paired with (k + 1) % 3 it walks the edges a-b, b-c
             * and c-a.
             */
            private SupportPoint get(int index) {
                if (index == 0) {
                    return a;
                } else if (index == 1) {
                    return b;
                } else if (index == 2) {
                    return c;
                }

                return null;
            }

            private void computeNormal() {
                Triangle.computeNormal(a.point, b.point, c.point, normal);
            }
        }
    }

    /**
     * point is furthestPointA minus furthestPointB, all in world space once getSupportPoint has
     * filled them.
     */
    public static class SupportPoint {
        public final Vector3 point = new Vector3();
        public final Vector3 furthestPointA = new Vector3();
        public final Vector3 furthestPointB = new Vector3();
    }
}
