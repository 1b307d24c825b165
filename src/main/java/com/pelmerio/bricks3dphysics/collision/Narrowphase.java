package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.ConcaveShape;
import com.pelmerio.bricks3dphysics.shapes.ConvexShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Turns the broadphase pairs into contact constraints, shape child by shape child. Spheres,
 * capsules and planes are handled directly, sphere against polyhedron by
 * SpherePolyhedronCollisionDetector, other convex pairs by GJK/EPA plus the corners of one
 * polyhedron sunk in the other, and concave shapes triangle by triangle.
 * <p/>
 * A contact's normal points from body A to body B, its depth is negative when the shapes overlap
 * and its anchors are world-oriented offsets from the body positions. The constraints of a step
 * stay readable until the next detection, and constraints added between steps (vehicle wheels)
 * join the next one. The touching pairs of a step are kept by shape child ids.
 */
public class Narrowphase {
    private final World world;
    private final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();
    private final ArrayList<ContactConstraint> constraintPool = new ArrayList<>();
    private final ArrayList<ContactDetails> detailsPool = new ArrayList<>();
    private TupleDictionary<ContactDetails> newContacts = new TupleDictionary<>();
    private TupleDictionary<ContactDetails> oldContacts = new TupleDictionary<>();
    private HashSet<Long> newBodyPairs = new HashSet<>();
    private HashSet<Long> oldBodyPairs = new HashSet<>();

    private final GjkEpa gjkEpa = new GjkEpa(true);
    private final GjkEpa.Result result = new GjkEpa.Result();
    private final SpherePolyhedronCollisionDetector spherePolyhedronDetector = new SpherePolyhedronCollisionDetector(this);
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final IdentityHashMap<CapsuleShape, SphereShape> capSpheres = new IdentityHashMap<>();

    private int previousCount = 0;
    private boolean detecting = false;

    // The pair being tested: child A belongs to body A.
    private Body bodyA;
    private Body bodyB;
    private ShapeChild childA;
    private ShapeChild childB;
    private ContactMaterial material;

    public Narrowphase(World world) {
        this.world = world;
    }

    /**
     * The contact constraints of the last step, followed by any added since.
     */
    public ArrayList<ContactConstraint> getContactConstraints() {
        return contactConstraints;
    }

    /**
     * The touching shape child pairs of the last step.
     */
    public TupleDictionary<ContactDetails> getNewContacts() {
        return newContacts;
    }

    /**
     * Whether the two bodies touched in the last step.
     */
    public boolean hasNewContact(Body bodyA, Body bodyB) {
        return newBodyPairs.contains(key(bodyA.id, bodyB.id));
    }

    /**
     * Whether the two bodies touched in the step before the last.
     */
    public boolean hasOldContact(Body bodyA, Body bodyB) {
        return oldBodyPairs.contains(key(bodyA.id, bodyB.id));
    }

    private static long key(int i, int j) {
        return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
    }

    /**
     * A cleared constraint for the current pair: its bodies, restitution and friction are set;
     * the caller fills the normal, depth and anchors, then passes it to addContactConstraint.
     */
    public ContactConstraint createContactConstraint() {
        ContactConstraint constraint = constraintPool.isEmpty() ? new ContactConstraint() : constraintPool.remove(constraintPool.size() - 1);
        ContactMaterial contactMaterial = material != null ? material : world.globalContactMaterial;
        constraint.bodyA = bodyA;
        constraint.bodyB = bodyB;
        constraint.setRestitution(contactMaterial.getRestitution());
        constraint.setFriction(contactMaterial.getFriction());
        return constraint;
    }

    /**
     * Adds the constraint to this step. During detection it is also listed in the pair's
     * ContactDetails, and a sleeping body is woken when the other one moves.
     */
    public void addContactConstraint(ContactConstraint constraint) {
        constraint.computeContactPoint();
        contactConstraints.add(constraint);
        if (!detecting) return;
        if (bodyA.isSleeping() && isMoving(bodyB)) bodyA.setSleeping(false);
        if (bodyB.isSleeping() && isMoving(bodyA)) bodyB.setSleeping(false);
        int i = Math.min(childA.id, childB.id), j = Math.max(childA.id, childB.id);
        ContactDetails details = newContacts.get(i, j);
        if (details == null) {
            details = detailsPool.isEmpty() ? new ContactDetails() : detailsPool.remove(detailsPool.size() - 1);
            details.bodyA = bodyA;
            details.bodyB = bodyB;
            details.shapeA = childA;
            details.shapeB = childB;
            newContacts.set(i, j, details);
            newBodyPairs.add(key(bodyA.id, bodyB.id));
        }
        details.contactConstraints.add(constraint);
    }

    private boolean isMoving(Body body) {
        if (body.getType() == Body.Type.KINEMATIC) return true;
        float limit = world.getSleepSpeedLimit();
        return body.getType() == Body.Type.DYNAMIC && !body.isSleeping()
                && body.linearVelocity.lengthSq() + body.angularVelocity.lengthSq() > limit * limit;
    }

    /**
     * Marks the constraints of the last step, which detect() recycles. Called before the bodies'
     * pre-step, so constraints added during it belong to the new step.
     */
    public void beginStep() {
        previousCount = contactConstraints.size();
    }

    /**
     * Replaces the contacts of the last step with those of the given pairs (bodies two by two).
     */
    public void detect(ArrayList<Body> pairs) {
        for (int i = 0; i < previousCount; i++) {
            constraintPool.add(contactConstraints.get(i).destroy());
        }
        contactConstraints.subList(0, previousCount).clear();
        previousCount = 0;

        TupleDictionary<ContactDetails> contacts = oldContacts;
        oldContacts = newContacts;
        newContacts = contacts;
        for (int i = 0; i < newContacts.size(); i++) {
            ContactDetails details = newContacts.valueAt(i);
            details.contactConstraints.clear();
            details.bodyA = details.bodyB = null;
            details.shapeA = details.shapeB = null;
            detailsPool.add(details);
        }
        newContacts.reset();
        HashSet<Long> bodyPairs = oldBodyPairs;
        oldBodyPairs = newBodyPairs;
        newBodyPairs = bodyPairs;
        newBodyPairs.clear();

        detecting = true;
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            collide(pairs.get(i), pairs.get(i + 1));
        }
        detecting = false;
    }

    /**
     * Calls the listeners, last added first, for each pair that touches now and did not in the
     * step before.
     */
    public void dispatchBeginContacts(ArrayList<EventListeners.OnContactListener> listeners) {
        for (int i = 0; i < newContacts.size(); i++) {
            ContactDetails details = newContacts.valueAt(i);
            int a = Math.min(details.shapeA.id, details.shapeB.id), b = Math.max(details.shapeA.id, details.shapeB.id);
            if (oldContacts.has(a, b)) continue;
            for (int j = listeners.size() - 1; j >= 0; j--) {
                if (j < listeners.size()) listeners.get(j).onBeginContact(details);
            }
        }
    }

    private void collide(Body a, Body b) {
        Vector3 positionA = Vector3Pool.get();
        Vector3 positionB = Vector3Pool.get();
        Quaternion quaternionA = QuaternionPool.get();
        Quaternion quaternionB = QuaternionPool.get();
        for (int i = 0; i < a.children.size(); i++) {
            ShapeChild ca = a.children.get(i);
            ca.getWorldPosition(a.position, a.quaternion, positionA);
            ca.getWorldQuaternion(a.quaternion, quaternionA);
            for (int j = 0; j < b.children.size(); j++) {
                ShapeChild cb = b.children.get(j);
                cb.getWorldPosition(b.position, b.quaternion, positionB);
                Shape sa = ca.shape, sb = cb.shape;
                // Bounding spheres reject far pairs; planes and concave shapes bound themselves.
                if (sa.type != Shape.PLANE && sb.type != Shape.PLANE && !(sa instanceof ConcaveShape) && !(sb instanceof ConcaveShape)) {
                    float reach = sa.boundingRadius + sb.boundingRadius;
                    if (positionA.distanceToSq(positionB) > reach * reach) continue;
                }
                cb.getWorldQuaternion(b.quaternion, quaternionB);
                // The simpler shape goes first, and a plane always last.
                if (sa.type == Shape.PLANE || (sb.type != Shape.PLANE && sa.type > sb.type)) {
                    collide(b, cb, positionB, quaternionB, a, ca, positionA, quaternionA);
                } else {
                    collide(a, ca, positionA, quaternionA, b, cb, positionB, quaternionB);
                }
            }
        }
        Vector3Pool.free(positionA).free(positionB);
        QuaternionPool.free(quaternionA).free(quaternionB);
    }

    private void collide(Body a, ShapeChild ca, Vector3 pa, Quaternion qa, Body b, ShapeChild cb, Vector3 pb, Quaternion qb) {
        bodyA = a;
        bodyB = b;
        childA = ca;
        childB = cb;
        material = world.getContactMaterial(a, ca, b, cb);
        Shape sa = ca.shape, sb = cb.shape;
        if (sb.type == Shape.PLANE) {
            // Shapes whose bounding sphere is wholly in front of the plane cannot touch it.
            Vector3 normal = PlaneShape.getNormal(qb, Vector3Pool.get());
            float distance = (pa.x - pb.x) * normal.x + (pa.y - pb.y) * normal.y + (pa.z - pb.z) * normal.z;
            Vector3Pool.free(normal);
            if (distance > sa.boundingRadius) return;
            if (sa.type == Shape.SPHERE) {
                sphereVsPlane(pa, ((SphereShape) sa).radius, pb, qb);
            } else if (sa.type == Shape.CAPSULE) {
                CapsuleShape capsule = (CapsuleShape) sa;
                Vector3 cap = Vector3Pool.get();
                sphereVsPlane(capsule.getCapPoint1(cap).transform(pa, qa), capsule.radius, pb, qb);
                sphereVsPlane(capsule.getCapPoint2(cap).transform(pa, qa), capsule.radius, pb, qb);
                Vector3Pool.free(cap);
            } else if (sa instanceof PolyhedronShape) {
                polyhedronVsPlane((PolyhedronShape) sa, pa, qa, pb, qb);
            }
        } else if (sb instanceof ConcaveShape) {
            if (sa instanceof ConvexShape) convexVsConcave(sa, pa, qa, (ConcaveShape) sb, pb, qb);
        } else if (sa.type == Shape.SPHERE) {
            if (sb.type == Shape.SPHERE) {
                sphereVsSphere(pa, ((SphereShape) sa).radius, pb, ((SphereShape) sb).radius);
            } else if (sb.type == Shape.CAPSULE) {
                sphereVsCapsule(pa, ((SphereShape) sa).radius, (CapsuleShape) sb, pb, qb);
            } else {
                spherePolyhedronDetector.detectCollision(sa, sb, pa, pb, qa, qb);
            }
        } else if (sa instanceof ConvexShape && sb instanceof ConvexShape) {
            convexVsConvex(sa, sb, pa, pb, qa, qb);
        }
    }

    private void addContact(Vector3 pointA, Vector3 pointB, Vector3 normal, float depth) {
        ContactConstraint constraint = createContactConstraint();
        constraint.normal.copy(normal);
        constraint.setPenetrationDepth(depth);
        pointA.sub(bodyA.position, constraint.localPointA);
        pointB.sub(bodyB.position, constraint.localPointB);
        addContactConstraint(constraint);
    }

    private void sphereVsSphere(Vector3 pa, float ra, Vector3 pb, float rb) {
        Vector3 normal = Vector3Pool.get().subVectors(pb, pa);
        float distance = normal.length();
        float depth = distance - ra - rb;
        if (depth <= 0) {
            // Coincident centres have no direction; push along y.
            if (distance > 0) normal.divide(distance);
            else normal.set(0, 1, 0);
            Vector3 pointA = Vector3Pool.get().copy(pa).multiplyAdd(ra, normal);
            Vector3 pointB = Vector3Pool.get().copy(pb).multiplyAdd(-rb, normal);
            addContact(pointA, pointB, normal, depth);
            Vector3Pool.free(pointA).free(pointB);
        }
        Vector3Pool.free(normal);
    }

    private void sphereVsCapsule(Vector3 pa, float ra, CapsuleShape capsule, Vector3 pb, Quaternion qb) {
        Vector3 cap1 = capsule.getCapPoint1(Vector3Pool.get()).transform(pb, qb);
        Vector3 cap2 = capsule.getCapPoint2(Vector3Pool.get()).transform(pb, qb);
        Vector3 closest = Vector3Pool.get();
        Line3.closestPointToPoint(pa, cap1, cap2, closest);
        sphereVsSphere(pa, ra, closest, capsule.radius);
        Vector3Pool.free(cap1).free(cap2).free(closest);
    }

    /**
     * Sphere A against plane B, whose solid side is behind its normal.
     */
    private void sphereVsPlane(Vector3 center, float radius, Vector3 pb, Quaternion qb) {
        Vector3 planeNormal = PlaneShape.getNormal(qb, Vector3Pool.get());
        Vector3 point = Vector3Pool.get().subVectors(center, pb);
        float depth = point.dot(planeNormal) - radius;
        if (depth <= 0) {
            addPlaneContact(point.copy(center).multiplyAdd(-radius, planeNormal), planeNormal, depth);
        }
        Vector3Pool.free(planeNormal).free(point);
    }

    private void polyhedronVsPlane(PolyhedronShape polyhedron, Vector3 pa, Quaternion qa, Vector3 pb, Quaternion qb) {
        Vector3 planeNormal = PlaneShape.getNormal(qb, Vector3Pool.get());
        Vector3 point = Vector3Pool.get();
        Vector3 offset = Vector3Pool.get();
        for (Vector3 vertex : polyhedron.vertices) {
            vertex.transform(pa, qa, point);
            float depth = offset.subVectors(point, pb).dot(planeNormal);
            if (depth <= 0) addPlaneContact(point, planeNormal, depth);
        }
        Vector3Pool.free(planeNormal).free(point).free(offset);
    }

    /**
     * A contact from a point of A below plane B to its projection on the plane.
     */
    private void addPlaneContact(Vector3 pointA, Vector3 planeNormal, float depth) {
        Vector3 pointB = Vector3Pool.get().copy(pointA).multiplyAdd(-depth, planeNormal);
        Vector3 normal = planeNormal.negate(Vector3Pool.get());
        addContact(pointA, pointB, normal, depth);
        Vector3Pool.free(pointB).free(normal);
    }

    private void convexVsConcave(Shape convex, Vector3 pa, Quaternion qa, ConcaveShape concave, Vector3 pb, Quaternion qb) {
        Vector3 localPosition = Vector3Pool.get();
        Transform.worldPointToLocal(pb, qb, pa, localPosition);
        triangles.clear();
        concave.query(localPosition, convex.boundingRadius, triangles);
        Vector3Pool.free(localPosition);
        for (int i = 0; i < triangles.size(); i++) {
            PolyhedronShape triangle = triangles.get(i);
            if (convex.type == Shape.SPHERE) {
                spherePolyhedronDetector.detectCollision(convex, triangle, pa, pb, qa, qb);
            } else {
                convexVsConvex(convex, triangle, pa, pb, qa, qb);
            }
        }
        triangles.clear();
    }

    private void convexVsConvex(Shape sa, Shape sb, Vector3 pa, Vector3 pb, Quaternion qa, Quaternion qb) {
        // A capsule is a swept sphere: its two end spheres give a lying capsule both of its
        // contacts, where GJK/EPA would give one.
        if (sa.type == Shape.CAPSULE && sb instanceof PolyhedronShape) {
            CapsuleShape capsule = (CapsuleShape) sa;
            SphereShape sphere = capSpheres.get(capsule);
            if (sphere == null) capSpheres.put(capsule, sphere = new SphereShape(capsule.radius));
            Vector3 cap = Vector3Pool.get();
            boolean touched = spherePolyhedronDetector.detectCollision(sphere, sb, capsule.getCapPoint1(cap).transform(pa, qa), pb, qa, qb);
            touched |= spherePolyhedronDetector.detectCollision(sphere, sb, capsule.getCapPoint2(cap).transform(pa, qa), pb, qa, qb);
            Vector3Pool.free(cap);
            if (touched) return;
        }
        result.reset();
        if (!gjkEpa.testCollision((ConvexShape) sa, (ConvexShape) sb, pa, pb, qa, qb, result) || !result.hasHit) {
            return;
        }
        // EPA's normal shows the way A must move to leave B; contacts point from A to B.
        Vector3 normal = result.normal.negate(Vector3Pool.get());
        float depth = result.distance;
        int count = 0;
        if (sa instanceof PolyhedronShape && sb instanceof PolyhedronShape) {
            // A single EPA point lets a resting box rock; the sunk corners give the whole face.
            float maxDepth = -2f * depth + 0.01f * Math.min(sa.boundingRadius, sb.boundingRadius);
            count = sunkVertices((PolyhedronShape) sa, pa, qa, (PolyhedronShape) sb, pb, qb, normal, maxDepth, true)
                    + sunkVertices((PolyhedronShape) sb, pb, qb, (PolyhedronShape) sa, pa, qa, normal, maxDepth, false);
        }
        if (count == 0) addContact(result.closestPointA, result.closestPointB, normal, depth);
        Vector3Pool.free(normal);
    }

    /**
     * Adds a contact for each vertex of one polyhedron inside the other (for a one-face
     * polyhedron: behind the face and within it), as deep as the distance to leave it along the
     * contact normal. Returns the number added.
     */
    private int sunkVertices(PolyhedronShape source, Vector3 sourcePosition, Quaternion sourceQuaternion,
                             PolyhedronShape target, Vector3 targetPosition, Quaternion targetQuaternion,
                             Vector3 normal, float maxDepth, boolean sourceIsA) {
        // Only closed solids and single faces have an inside.
        if (target.faces.length < 4 && target.faces.length != 1) return 0;
        int count = 0;
        // Corners just short of touching count too, so a resting face keeps all its corners from
        // step to step.
        float slop = 0.005f * Math.min(source.boundingRadius, target.boundingRadius);
        Vector3 point = Vector3Pool.get();
        Vector3 local = Vector3Pool.get();
        Vector3 direction = Vector3Pool.get();
        Vector3 exit = Vector3Pool.get();
        // A's points leave B against the normal, B's leave A along it.
        Transform.worldDirectionToLocal(targetQuaternion, sourceIsA ? normal.negate(direction) : direction.copy(normal), direction);
        for (Vector3 vertex : source.vertices) {
            vertex.transform(sourcePosition, sourceQuaternion, point);
            Transform.worldPointToLocal(targetPosition, targetQuaternion, point, local);
            float distance = exitDistance(local, direction, target, maxDepth, slop);
            if (Float.isNaN(distance)) continue;
            exit.copy(point).multiplyAdd(sourceIsA ? -distance : distance, normal);
            if (sourceIsA) addContact(point, exit, normal, -distance);
            else addContact(exit, point, normal, -distance);
            count++;
        }
        Vector3Pool.free(point).free(local).free(direction).free(exit);
        return count;
    }

    /**
     * How far the local point must go along the local direction to leave the polyhedron, negative
     * if it lies outside by less than slop, or NaN if it is farther out or deeper than maxDepth.
     */
    private static float exitDistance(Vector3 point, Vector3 direction, PolyhedronShape polyhedron, float maxDepth, float slop) {
        float exit = Float.MAX_VALUE;
        Vector3 offset = Vector3Pool.get();
        for (int i = 0; i < polyhedron.faces.length; i++) {
            Vector3 normal = polyhedron.normals[i];
            float distance = offset.subVectors(point, polyhedron.vertices[polyhedron.faces[i][0]]).dot(normal);
            float along = normal.dot(direction);
            if (distance >= slop || (distance >= 0 && along <= 0.5f)) {
                // Out in front of a face, other than the one it is leaving through.
                exit = Float.NaN;
                break;
            }
            if (along > 1e-6f) exit = Math.min(exit, -distance / along);
        }
        Vector3Pool.free(offset);
        // Also rejects points with no face ahead, whose exit stayed at the maximum.
        if (!(exit <= maxDepth)) return Float.NaN;
        if (polyhedron.faces.length == 1 && !PolyhedronShape.isPointInPolygon(point, polyhedron.vertices, polyhedron.faces[0], polyhedron.normals[0])) {
            return Float.NaN;
        }
        return exit;
    }
}
