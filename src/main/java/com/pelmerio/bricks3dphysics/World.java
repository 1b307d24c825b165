/*
 * Besides stepping, the world answers ray queries: raycast stores the ray and the caller's hit in
 * fields, and the tree calls onRayQuery for each candidate body, which moves the ray into each
 * shape child's frame and hands it to raycastShape and its sphere, capsule, polyhedron and
 * triangle-mesh helpers. These helpers pass results through shared scratch vectors (localNormal,
 * tmp1 to tmp3), so a raycast must finish before another starts. While internalStep runs, the
 * stepping flag sends every add or remove call into the pending queue, and the queue is emptied
 * once the flag is cleared.
 */
package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Broadphase;
import com.pelmerio.bricks3dphysics.collision.DynamicTree;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.ConcaveShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.solver.PGSSolver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The physics world. step() advances it in fixed steps of 1/60 s, each running the bodies'
 * pre-step, the broadphase, the narrowphase and its begin-contact listeners, the solver with the
 * constraints and contacts, the integration and the post-step listeners. Visual objects are then
 * placed between the last two steps.
 * <p/>
 * Bodies and constraints added or removed while a step runs (from a listener, say) join or leave
 * once it ends, in call order.
 */
public class World {
    /**
     * Checked only by onRayQuery in this class; nothing in the step reads it.
     */
    private static final int LAYER_IGNORE_RAYCAST = 27;

    /**
     * Listeners are stored per interface class; each dispatch checks has() before get(), so an
     * unused kind costs nothing.
     */
    public final EventListeners eventListeners = new EventListeners();
    /**
     * The material of every contact that has no other.
     */
    public final ContactMaterial globalContactMaterial = new ContactMaterial();
    public final Broadphase broadphase = new Broadphase();
    /**
     * The narrowphase is given this world, so it can reach back into it while it detects contacts.
     */
    public final Narrowphase narrowphase = new Narrowphase(this);

    /**
     * Filled anew each step through addAllConstraints, then run as preSolve, solve and postSolve.
     */
    private final PGSSolver solver = new PGSSolver(this);
    /**
     * The order here is the order of every per-body pass in the step and of the visual update.
     */
    private final ArrayList<Body> bodies = new ArrayList<>();
    private final ArrayList<Constraint> constraints = new ArrayList<>();
    /**
     * Rebuilt every step from constraints, keeping only those whose two bodies both belong to this
     * world.
     */
    private final ArrayList<Constraint> activeConstraints = new ArrayList<>();
    /**
     * Keyed by key(idA, idB), so a pair maps to one entry whichever body comes first.
     */
    private final HashMap<Long, ContactMaterial> contactMaterials = new HashMap<>();
    /**
     * Scratch list, cleared and refilled by the broadphase each step, then read by the
     * narrowphase.
     */
    private final ArrayList<Body> pairs = new ArrayList<>();
    /**
     * Deferred add and remove calls, run in insertion order after the step.
     */
    private final ArrayList<Runnable> pending = new ArrayList<>();
    private final Vector3 gravity = new Vector3(0, -9.81f, 0);
    private final float fixedTimeStep = 1f / 60f;
    /**
     * Caps how many fixed steps one call to step may run to catch up.
     */
    private final int maxSubSteps = 5;
    /**
     * Holds the time not yet simulated, carried over between calls to step.
     */
    private float accumulator = 0;
    private float sleepSpeedLimit = 0.1f;
    private boolean stepping = false;

    // State of the running raycast.
    private final Vector3 rayFrom = new Vector3();
    private final Vector3 rayDirection = new Vector3();
    private final Vector3 localFrom = new Vector3();
    private final Vector3 localDirection = new Vector3();
    private final Vector3 localNormal = new Vector3();
    private final Vector3 childPosition = new Vector3();
    private final Quaternion childQuaternion = new Quaternion();
    private final Vector3 tmp1 = new Vector3();
    private final Vector3 tmp2 = new Vector3();
    private final Vector3 tmp3 = new Vector3();
    private final Box3 rayBox = new Box3();
    private final ArrayList<PolyhedronShape> rayTriangles = new ArrayList<>();
    private float rayLength;
    private RaycastHit<Body> rayHit;
    /**
     * Bound once, so a raycast creates no new listener object per call.
     */
    private final DynamicTree.OnQueryListener rayListener = this::onRayQuery;

    public void addBody(Body body) {
        if (stepping) {
            pending.add(() -> addBody(body));
            return;
        }
        // Adding a body twice is a no-op.
        if (body.world == this) return;
        // A body in another world leaves it first, so it is never in two broadphases at once.
        if (body.world != null) body.world.removeBody(body);
        body.world = this;
        bodies.add(body);
        // The box is computed before broadphase.add, so the tree holds the body's current bounds
        // from the start.
        body.computeAABB();
        body.resetPreviousPose();
        broadphase.add(body);
    }

    /**
     * A null body, or one in no world or another, is ignored: the app erases pieces whose body it
     * has already dropped (CharacterControl.exit clears them before PhysicsManager.destroy).
     */
    public void removeBody(Body body) {
        if (body == null) return;
        // A queued removal calls removeBody again later, so the world check below still applies
        // when it runs.
        if (stepping) {
            pending.add(() -> removeBody(body));
            return;
        }
        if (body.world != this) return;
        bodies.remove(body);
        broadphase.remove(body);
        body.world = null;
    }

    public void removeAllBodies() {
        // Iterates over a copy because removeBody shrinks bodies; during a step each call only
        // queues.
        for (Body body : new ArrayList<>(bodies)) removeBody(body);
    }

    /**
     * The live list of bodies.
     */
    public ArrayList<Body> getBodies() {
        return bodies;
    }

    public void addConstraint(Constraint constraint) {
        if (stepping) {
            pending.add(() -> addConstraint(constraint));
            return;
        }
        // Duplicates are ignored; contains is a linear scan over the list.
        if (constraints.contains(constraint)) return;
        constraints.add(constraint);
        constraint.onAddToWorld(this);
    }

    public void removeConstraint(Constraint constraint) {
        if (stepping) {
            pending.add(() -> removeConstraint(constraint));
            return;
        }
        // onRemoveFromWorld runs only if the constraint was actually in the list.
        if (constraints.remove(constraint)) constraint.onRemoveFromWorld(this);
    }

    public void removeAllConstraints() {
        for (Constraint constraint : new ArrayList<>(constraints)) removeConstraint(constraint);
    }

    /**
     * The live list of constraints.
     */
    public ArrayList<Constraint> getConstraints() {
        return constraints;
    }

    /**
     * Uses the material for every contact between the two bodies, whichever is A.
     */
    public void addContactMaterial(Body bodyA, Body bodyB, ContactMaterial contactMaterial) {
        // A later call for the same pair replaces the earlier material.
        contactMaterials.put(key(bodyA.id, bodyB.id), contactMaterial);
    }

    private static long key(int i, int j) {
        // The smaller id goes in the high half: ids 7 and 3 both give (3 << 32) | 7, so the key
        // does not depend on order.
        return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
    }

    /**
     * The material of a contact: the pair's, else a shape child's, else a body's, else the
     * global one.
     */
    public ContactMaterial getContactMaterial(Body bodyA, ShapeChild childA, Body bodyB, ShapeChild childB) {
        // The isEmpty test skips boxing and hashing when no pair materials were ever added.
        ContactMaterial material = contactMaterials.isEmpty() ? null : contactMaterials.get(key(bodyA.id, bodyB.id));
        if (material == null) material = childA.getContactMaterial();
        if (material == null) material = childB.getContactMaterial();
        if (material == null) material = bodyA.contactMaterial;
        if (material == null) material = bodyB.contactMaterial;
        return material != null ? material : globalContactMaterial;
    }

    public void setGravity(float x, float y, float z) {
        gravity.set(x, y, z);
    }

    public Vector3 getGravity() {
        return gravity;
    }

    public float getGravityLength() {
        return gravity.length();
    }

    public float getSleepSpeedLimit() {
        return sleepSpeedLimit;
    }

    /**
     * Bodies that allow sleep fall asleep after a second slower than this.
     */
    public void setSleepSpeedLimit(float sleepSpeedLimit) {
        this.sleepSpeedLimit = sleepSpeedLimit;
    }

    public void addEventListener(EventListeners.OnContactListener listener) {
        eventListeners.add(EventListeners.OnContactListener.class, listener);
    }

    public void addEventListener(EventListeners.OnPostStepListener listener) {
        eventListeners.add(EventListeners.OnPostStepListener.class, listener);
    }

    public void addEventListener(EventListeners.OnUpdateVisualObjectListener listener) {
        eventListeners.add(EventListeners.OnUpdateVisualObjectListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnContactListener listener) {
        eventListeners.remove(EventListeners.OnContactListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnPostStepListener listener) {
        eventListeners.remove(EventListeners.OnPostStepListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnUpdateVisualObjectListener listener) {
        eventListeners.remove(EventListeners.OnUpdateVisualObjectListener.class, listener);
    }

    /**
     * Runs as many fixed steps as the elapsed time holds (at most 5; time beyond that is
     * dropped), then moves the visual objects between the last two steps by the leftover time.
     */
    public void step(float delta) {
        // Example with an empty accumulator: delta 0.04 runs two steps (0.0333 s) and leaves
        // 0.00667 s, so alpha is 0.4.
        accumulator += delta;
        int steps = 0;
        while (accumulator >= fixedTimeStep && steps < maxSubSteps) {
            internalStep(fixedTimeStep);
            accumulator -= fixedTimeStep;
            steps++;
        }
        // Reached only after five steps: with delta 0.2, five steps use 0.0833 s, the remaining
        // 0.1167 s is discarded and alpha becomes 0.
        if (accumulator >= fixedTimeStep) accumulator = 0;
        float alpha = accumulator / fixedTimeStep;
        // Every body is updated here, static ones included.
        for (int i = 0; i < bodies.size(); i++) {
            bodies.get(i).updateVisualObject(alpha);
        }
        if (eventListeners.has(EventListeners.OnUpdateVisualObjectListener.class)) {
            ArrayList<EventListeners.OnUpdateVisualObjectListener> list = eventListeners.get(EventListeners.OnUpdateVisualObjectListener.class);
            // Listeners run newest first.
            for (int i = list.size() - 1; i >= 0; i--) list.get(i).onUpdateVisualObject(alpha);
        }
    }

    private void internalStep(float dt) {
        // Set before any body or listener code runs, so add and remove calls made from pre-step,
        // contact or post-step code are all queued.
        stepping = true;
        narrowphase.beginStep();
        for (int i = 0; i < bodies.size(); i++) {
            Body body = bodies.get(i);
            // Static and sleeping bodies get no pre-step, so gravity is handed only to bodies that
            // can move.
            if (body.getType() != Body.Type.STATIC && !body.isSleeping()) body.onPreStep(dt, gravity);
        }
        for (int i = 0; i < bodies.size(); i++) {
            Body body = bodies.get(i);
            // Moving bodies are refreshed every step, as the app may also place them directly.
            if (body.getType() != Body.Type.STATIC || body.isAABBNeedsUpdate()) {
                body.computeAABB();
                broadphase.update(body);
            }
        }
        pairs.clear();
        broadphase.collectPairs(bodies, pairs);
        // Contacts are found from the broadphase pairs alone; bodies the broadphase does not pair
        // never touch.
        narrowphase.detect(pairs);
        if (eventListeners.has(EventListeners.OnContactListener.class)) {
            // Begin-contact listeners run before the solver, while the contacts are still
            // unresolved.
            narrowphase.dispatchBeginContacts(eventListeners.get(EventListeners.OnContactListener.class));
        }

        // Every body is prepared for solving before any constraint is handed to the solver.
        for (int i = 0; i < bodies.size(); i++) bodies.get(i).prepareSolve();
        activeConstraints.clear();
        for (Constraint constraint : constraints) {
            // A constraint acts only while both its bodies are in this world.
            if (constraint.bodyA.world == this && constraint.bodyB.world == this) activeConstraints.add(constraint);
        }
        // Joints are added before contacts, which fixes their order in the solver's list.
        solver.addAllConstraints(activeConstraints);
        solver.addAllConstraints(narrowphase.getContactConstraints());
        solver.preSolve(dt);
        solver.solve();
        solver.postSolve();

        for (int i = 0; i < bodies.size(); i++) {
            Body body = bodies.get(i);
            // Only awake dynamic bodies take forces and damping.
            if (body.getType() == Body.Type.DYNAMIC && !body.isSleeping()) {
                body.integrateForces(dt);
                // Damping becomes a per-step factor (1 - d)^dt: d = 0.1 at dt = 1/60 gives about
                // 0.99824, and d of 1 or more gives 0, which stops the motion.
                body.onPostStep(dt, (float) Math.pow(Math.max(0, 1 - body.getLinearDamping()), dt),
                        (float) Math.pow(Math.max(0, 1 - body.getAngularDamping()), dt));
            }
            // Position integration and the sleep update run for every body, whatever its type or
            // sleep state.
            body.integratePosition(dt);
            body.updateSleep(dt, sleepSpeedLimit);
        }

        if (eventListeners.has(EventListeners.OnPostStepListener.class)) {
            ArrayList<EventListeners.OnPostStepListener> list = eventListeners.get(EventListeners.OnPostStepListener.class);
            // Newest first, as for the visual listeners; the index test skips slots past the end
            // if the list has shrunk during the loop.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (i < list.size()) list.get(i).onPostStep(dt);
            }
        }
        // Cleared before the queue runs, so the queued calls act at once instead of queueing
        // themselves again.
        stepping = false;
        while (!pending.isEmpty()) pending.remove(0).run();
    }

    /**
     * Finds the body nearest to from along the segment to "to" and writes it to hit; hasHit is
     * false if none. Bodies on layer 27 are skipped, and shapes are hit only from outside (a
     * single triangle from both sides).
     */
    public synchronized void raycast(Vector3 from, Vector3 to, RaycastHit<Body> hit) {
        // Reset first, so an early return still leaves hasHit false.
        hit.reset();
        rayDirection.subVectors(to, from);
        rayLength = rayDirection.length();
        // A zero-length ray has no direction and hits nothing; this also keeps the division below
        // away from zero.
        if (rayLength <= 0) return;
        // With a unit direction, each t below is a distance in world units along the ray.
        rayDirection.divide(rayLength);
        rayFrom.copy(from);
        // Kept only for the query, so onRayQuery can reach it; cleared afterwards.
        rayHit = hit;
        // onRayQuery always returns true to the tree.
        broadphase.tree.raycast(from, to, rayListener);
        rayHit = null;
    }

    private boolean onRayQuery(DynamicTree.Node node) {
        Body body = (Body) node.userData;
        if (body.layers.isEnabled(LAYER_IGNORE_RAYCAST)) return true;
        for (int i = 0; i < body.children.size(); i++) {
            ShapeChild child = body.children.get(i);
            child.getWorldPosition(body.position, body.quaternion, childPosition);
            child.getWorldQuaternion(body.quaternion, childQuaternion);
            // Rotating the ray into the child's frame keeps its length, so t found in local space
            // is also the world distance.
            Transform.worldPointToLocal(childPosition, childQuaternion, rayFrom, localFrom);
            Transform.worldDirectionToLocal(childQuaternion, rayDirection, localDirection);
            // Capping by the best hit so far means a later shape or body replaces the hit only if
            // it is strictly nearer.
            float t = raycastShape(child.shape, Math.min(rayLength, rayHit.distance));
            if (t < 0) continue;
            rayHit.hasHit = true;
            rayHit.object = body;
            rayHit.objectIndex = i;
            rayHit.distance = t;
            // The hit point comes from the world origin and direction, not the local ones.
            rayHit.point.copy(rayFrom).multiplyAdd(t, rayDirection);
            // The normal is found in the child's frame and rotated back to world space.
            rayHit.normal.copy(localNormal).applyQuaternion(childQuaternion);
        }
        return true;
    }

    /**
     * The distance to the shape along the local ray, up to maxDistance, or -1. Writes the local
     * normal at the hit.
     */
    private float raycastShape(Shape shape, float maxDistance) {
        if (shape instanceof SphereShape) {
            // The sphere is centred at the child's local origin.
            return raySphere(Vector3.zero, ((SphereShape) shape).radius, maxDistance, localNormal);
        } else if (shape.type == Shape.PLANE) {
            // Only from the front of the plane, whose normal is local +z.
            if (localDirection.z >= 0 || localFrom.z < 0) return -1;
            // Example: localFrom.z = 2 and localDirection.z = -0.5 give t = 4, where the ray meets
            // z = 0.
            float t = -localFrom.z / localDirection.z;
            localNormal.set(0, 0, 1);
            return t <= maxDistance ? t : -1;
        } else if (shape instanceof CapsuleShape) {
            return rayCapsule((CapsuleShape) shape, maxDistance);
        } else if (shape instanceof PolyhedronShape) {
            return rayPolyhedron((PolyhedronShape) shape, maxDistance);
        } else if (shape instanceof ConcaveShape) {
            // Only triangles near the box around the segment, out to maxDistance, are queried.
            tmp1.copy(localFrom).multiplyAdd(maxDistance, localDirection);
            rayBox.makeEmpty();
            rayBox.expand(localFrom);
            rayBox.expand(tmp1);
            rayTriangles.clear();
            ((ConcaveShape) shape).query(rayBox, rayTriangles);
            float best = -1;
            for (PolyhedronShape triangle : rayTriangles) {
                // Each triangle is tested only against the nearest hit so far, so best can only
                // shrink.
                float t = rayPolyhedron(triangle, best >= 0 ? best : maxDistance);
                if (t >= 0) {
                    best = t;
                    // tmp3 keeps the normal of the nearest triangle; it is copied back to
                    // localNormal after the loop.
                    tmp3.copy(localNormal);
                }
            }
            // Cleared again so the list holds no triangles between queries.
            rayTriangles.clear();
            if (best >= 0) localNormal.copy(tmp3);
            return best;
        }
        return -1;
    }

    /**
     * Front faces of a closed polyhedron; either side of a single face.
     */
    private float rayPolyhedron(PolyhedronShape polyhedron, float maxDistance) {
        float best = -1;
        // A single face, such as a mesh triangle, is tested from both sides.
        boolean single = polyhedron.faces.length == 1;
        for (int i = 0; i < polyhedron.faces.length; i++) {
            Vector3 normal = polyhedron.normals[i];
            float denominator = normal.dot(localDirection);
            // Zero means the ray runs parallel to the face; a positive value means it meets the
            // face from behind.
            if (denominator == 0 || (!single && denominator > 0)) continue;
            // Ray-plane distance: t = (v0 - from) · n / (direction · n), with v0 the face's first
            // vertex.
            float t = tmp1.subVectors(polyhedron.vertices[polyhedron.faces[i][0]], localFrom).dot(normal) / denominator;
            if (t < 0 || t > maxDistance || (best >= 0 && t >= best)) continue;
            tmp2.copy(localFrom).multiplyAdd(t, localDirection);
            if (PolyhedronShape.isPointInPolygon(tmp2, polyhedron.vertices, polyhedron.faces[i], normal)) {
                best = t;
                // When a single face is hit from behind, its normal is flipped so that it faces
                // the ray.
                if (denominator < 0) localNormal.copy(normal);
                else normal.negate(localNormal);
            }
        }
        return best;
    }

    private float raySphere(Vector3 center, float radius, float maxDistance, Vector3 normal) {
        Vector3 offset = tmp1.subVectors(localFrom, center);
        float b = offset.dot(localDirection);
        float c = offset.lengthSq() - radius * radius;
        // The direction is unit length, so the quadratic reduces to t = -b ± sqrt(b² - c).
        float discriminant = b * b - c;
        // A ray starting inside does not hit.
        if (c < 0 || discriminant < 0) return -1;
        // Example: from (0,0,5), direction (0,0,-1), radius 1 gives b = -5, c = 24 and t = 5 - 1 =
        // 4, with normal (0,0,1).
        float t = -b - (float) Math.sqrt(discriminant);
        if (t < 0 || t > maxDistance) return -1;
        // Dividing by the radius makes the normal unit length without a square root.
        normal.copy(offset).multiplyAdd(t, localDirection).divide(radius);
        return t;
    }

    private float rayCapsule(CapsuleShape capsule, float maxDistance) {
        Vector3 capA = capsule.getCapPoint2(new Vector3());
        Vector3 capB = capsule.getCapPoint1(new Vector3());
        float radius = capsule.radius;
        // Each cap is tested as a full sphere; the nearer hit wins, and the second test is capped
        // by the first.
        float best = raySphere(capA, radius, maxDistance, localNormal);
        float t = raySphere(capB, radius, best >= 0 ? best : maxDistance, tmp3);
        if (t >= 0) {
            best = t;
            localNormal.copy(tmp3);
        }
        // The side: points at distance radius from the segment between the cap centres.
        Vector3 axis = tmp2.subVectors(capB, capA);
        Vector3 offset = tmp1.subVectors(localFrom, capA);
        float axisSq = axis.lengthSq(), axisDir = axis.dot(localDirection), axisOffset = axis.dot(offset);
        // This is the quadratic for an infinite cylinder around the axis, with every term scaled
        // by axisSq so that the axis need not be normalised.
        float k2 = axisSq - axisDir * axisDir;
        float k1 = axisSq * offset.dot(localDirection) - axisOffset * axisDir;
        float k0 = axisSq * offset.lengthSq() - axisOffset * axisOffset - radius * radius * axisSq;
        float h = k1 * k1 - k2 * k0;
        // A k2 near zero means the ray runs parallel to the axis; the side is then skipped and
        // only the caps can be hit.
        if (k2 > 1e-12f && h >= 0) {
            t = (-k1 - (float) Math.sqrt(h)) / k2;
            // y is the hit's projection onto the axis times axisSq, so 0 < y < axisSq keeps the
            // hit between the two cap centres.
            float y = axisOffset + t * axisDir;
            if (t >= 0 && t <= (best >= 0 ? best : maxDistance) && y > 0 && y < axisSq) {
                best = t;
                // The normal is the hit point minus its closest point on the axis, divided by the
                // radius.
                localNormal.copy(offset).multiplyAdd(t, localDirection).multiplyAdd(-y / axisSq, axis).divide(radius);
            }
        }
        return best;
    }
}
