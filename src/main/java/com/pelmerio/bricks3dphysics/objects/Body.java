package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Layers;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * A rigid body made of shape children. Its mass is spread over the children's bounds; it has no
 * centre-of-mass offset, so forces and anchors are taken about position. Relative points passed
 * to the force and velocity methods are world-oriented offsets from position.
 * <p/>
 * A new body is static; setMass with a positive mass makes it dynamic unless it is kinematic.
 * Dynamic bodies take gravity, forces and contacts; kinematic ones move by their velocities only;
 * static ones never move. Collisions need a shared layer.
 */
public class Body {

    public enum Type {
        DYNAMIC, KINEMATIC, STATIC
    }

    /**
     * What the solver reads and writes during a step: the inverse mass and world inverse inertia
     * (zero for bodies the solver must not move) and the velocity change it has found.
     */
    public static class SolveProperties {
        public float invMass;
        public final float[] invInertiaWorld = new float[9];
        public final Vector3 linearVelocity = new Vector3();
        public final Vector3 angularVelocity = new Vector3();
    }

    private static int nextId = 0;
    private static final RaycastHit<Body> ccdHit = new RaycastHit<>();

    public final int id;
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 linearVelocity = new Vector3();
    public final Vector3 angularVelocity = new Vector3();
    /**
     * World bounds of the children, refreshed by computeAABB.
     */
    public final Box3 aabb = new Box3();
    public final Layers layers = new Layers();
    public final ArrayList<ShapeChild> children = new ArrayList<>();
    public final SolveProperties solveProperties = new SolveProperties();
    /**
     * The world holding the body, or null.
     */
    public World world;
    /**
     * Used for this body's contacts unless the pair or the shape child has one.
     */
    public ContactMaterial contactMaterial;
    /**
     * A body with fixed rotation is never turned by forces or contacts.
     */
    public boolean fixedRotation = false;

    private final Vector3 previousPosition = new Vector3();
    private final Quaternion previousQuaternion = new Quaternion();
    private final Vector3 force = new Vector3();
    private final Vector3 torque = new Vector3();
    private final Vector3 invLocalInertia = new Vector3();
    private final float[] invInertiaWorld = new float[9];
    private final Box3 childBox = new Box3();
    private Type type = Type.STATIC;
    private float mass = 0;
    private float invMass = 0;
    private float linearDamping = 0.01f;
    private float angularDamping = 0.01f;
    private boolean allowSleep = false;
    private boolean sleeping = false;
    private float sleepTime = 0;
    private boolean ccdEnabled = false;
    private boolean aabbNeedsUpdate = true;
    private Object tag;
    private Object3D visualObject;
    private EventListeners.OnUpdateVisualObjectListener onUpdateVisualObjectListener;

    public Body() {
        synchronized (Body.class) {
            id = nextId++;
        }
    }

    public ShapeChild addShape(Shape shape) {
        return addShape(shape, null, null);
    }

    public ShapeChild addShape(Shape shape, Vector3 position) {
        return addShape(shape, position, null);
    }

    /**
     * Adds the shape at the given offset and rotation in the body (null for none) and updates
     * the mass properties.
     */
    public ShapeChild addShape(Shape shape, Vector3 position, Quaternion quaternion) {
        ShapeChild child = new ShapeChild(shape, position, quaternion);
        children.add(child);
        updateMassProperties();
        aabbNeedsUpdate = true;
        return child;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
        if (type == Type.STATIC) {
            linearVelocity.setZero();
            angularVelocity.setZero();
        }
    }

    public float getMass() {
        return mass;
    }

    /**
     * A positive mass makes a static body dynamic and zero makes a dynamic one static; a
     * kinematic body keeps its type.
     */
    public void setMass(float mass) {
        this.mass = mass;
        if (type != Type.KINEMATIC) setType(mass > 0 ? Type.DYNAMIC : Type.STATIC);
        updateMassProperties();
    }

    /**
     * The inverse mass, 0 unless the body is dynamic.
     */
    public float getInvMass() {
        return type == Type.DYNAMIC ? invMass : 0;
    }

    /**
     * Recomputes the inverse mass and inertia from the mass and the children: a single centred
     * child gives its own inertia, anything else the inertia of the box bounding the children.
     * Call it after changing children directly.
     */
    public void updateMassProperties() {
        invMass = mass > 0 ? 1f / mass : 0;
        Vector3 inertia = Vector3Pool.get();
        if (children.size() == 1 && children.get(0).position.isZero()) {
            children.get(0).shape.computeLocalInertia(mass, inertia);
        } else if (!children.isEmpty()) {
            Box3 bounds = new Box3();
            Box3 box = new Box3();
            for (ShapeChild child : children) {
                if (child.shape.type == Shape.PLANE) continue;
                child.shape.computeWorldAABB(child.position, child.quaternion, box);
                bounds.union(box);
            }
            if (!bounds.isEmpty()) {
                Vector3 halfExtents = bounds.getSize(Vector3Pool.get()).multiply(0.5f);
                float x = halfExtents.x * halfExtents.x, y = halfExtents.y * halfExtents.y, z = halfExtents.z * halfExtents.z;
                inertia.set(mass / 3f * (y + z), mass / 3f * (x + z), mass / 3f * (x + y));
                Vector3Pool.free(halfExtents);
            }
        }
        invLocalInertia.set(inertia.x > 0 ? 1f / inertia.x : 0, inertia.y > 0 ? 1f / inertia.y : 0, inertia.z > 0 ? 1f / inertia.z : 0);
        Vector3Pool.free(inertia);
        updateInertiaWorld();
    }

    /**
     * invInertiaWorld = R * diag(invLocalInertia) * R^T for the current rotation; zero with fixed
     * rotation.
     */
    private void updateInertiaWorld() {
        if (fixedRotation) {
            for (int i = 0; i < 9; i++) invInertiaWorld[i] = 0;
            return;
        }
        float x = quaternion.x, y = quaternion.y, z = quaternion.z, w = quaternion.w;
        // Rows of the rotation matrix.
        float r00 = 1 - 2 * (y * y + z * z), r01 = 2 * (x * y - z * w), r02 = 2 * (x * z + y * w);
        float r10 = 2 * (x * y + z * w), r11 = 1 - 2 * (x * x + z * z), r12 = 2 * (y * z - x * w);
        float r20 = 2 * (x * z - y * w), r21 = 2 * (y * z + x * w), r22 = 1 - 2 * (x * x + y * y);
        float ix = invLocalInertia.x, iy = invLocalInertia.y, iz = invLocalInertia.z;
        float[] m = invInertiaWorld;
        // Symmetric, so each off-diagonal element is written twice.
        m[0] = r00 * ix * r00 + r01 * iy * r01 + r02 * iz * r02;
        m[3] = m[1] = r00 * ix * r10 + r01 * iy * r11 + r02 * iz * r12;
        m[6] = m[2] = r00 * ix * r20 + r01 * iy * r21 + r02 * iz * r22;
        m[4] = r10 * ix * r10 + r11 * iy * r11 + r12 * iz * r12;
        m[7] = m[5] = r10 * ix * r20 + r11 * iy * r21 + r12 * iz * r22;
        m[8] = r20 * ix * r20 + r21 * iy * r21 + r22 * iz * r22;
    }

    /**
     * Fills solveProperties for a new step. The solver moves only awake dynamic bodies.
     */
    public void prepareSolve() {
        boolean movable = type == Type.DYNAMIC && !sleeping;
        updateInertiaWorld();
        solveProperties.invMass = movable ? invMass : 0;
        for (int i = 0; i < 9; i++) solveProperties.invInertiaWorld[i] = movable ? invInertiaWorld[i] : 0;
        solveProperties.linearVelocity.setZero();
        solveProperties.angularVelocity.setZero();
    }

    public Vector3 getForce() {
        return force;
    }

    public Vector3 getTorque() {
        return torque;
    }

    public void applyForce(Vector3 force) {
        this.force.add(force);
    }

    /**
     * Applies the force at the given offset from position, which adds a torque.
     */
    public void applyForce(Vector3 force, Vector3 relativePoint) {
        this.force.add(force);
        torque.x += relativePoint.y * force.z - relativePoint.z * force.y;
        torque.y += relativePoint.z * force.x - relativePoint.x * force.z;
        torque.z += relativePoint.x * force.y - relativePoint.y * force.x;
    }

    public void applyForce(float magnitude, Vector3 direction, Vector3 relativePoint) {
        Vector3 force = Vector3Pool.get().copy(direction).multiply(magnitude);
        applyForce(force, relativePoint);
        Vector3Pool.free(force);
    }

    public void applyTorque(Vector3 torque) {
        this.torque.add(torque);
    }

    public void applyTorque(float magnitude, Vector3 axis) {
        torque.multiplyAdd(magnitude, axis);
    }

    /**
     * Changes the velocity of a dynamic body at once and wakes it.
     */
    public void applyImpulse(Vector3 impulse) {
        if (type != Type.DYNAMIC) return;
        linearVelocity.multiplyAdd(invMass, impulse);
        setSleeping(false);
    }

    /**
     * Applies the impulse at the given offset from position, which also changes the spin.
     */
    public void applyImpulse(Vector3 impulse, Vector3 relativePoint) {
        if (type != Type.DYNAMIC) return;
        applyImpulse(impulse);
        Vector3 angular = Vector3Pool.get().crossVectors(relativePoint, impulse);
        updateInertiaWorld();
        Matrix3.integrate(invInertiaWorld, 1, angular, angularVelocity);
        Vector3Pool.free(angular);
    }

    /**
     * target = linearVelocity + angularVelocity × (worldPoint - position).
     */
    public Vector3 getVelocityAtWorldPoint(Vector3 worldPoint, Vector3 target) {
        float rx = worldPoint.x - position.x, ry = worldPoint.y - position.y, rz = worldPoint.z - position.z;
        float wx = angularVelocity.x, wy = angularVelocity.y, wz = angularVelocity.z;
        return target.set(linearVelocity.x + wy * rz - wz * ry, linearVelocity.y + wz * rx - wx * rz,
                linearVelocity.z + wx * ry - wy * rx);
    }

    /**
     * The velocity of the point at the given offset from position, along the normal.
     */
    public float getVelocityAlongNormal(Vector3 relativePoint, Vector3 normal) {
        float wx = angularVelocity.x, wy = angularVelocity.y, wz = angularVelocity.z;
        return (linearVelocity.x + wy * relativePoint.z - wz * relativePoint.y) * normal.x
                + (linearVelocity.y + wz * relativePoint.x - wx * relativePoint.z) * normal.y
                + (linearVelocity.z + wx * relativePoint.y - wy * relativePoint.x) * normal.z;
    }

    /**
     * Called by the world at the start of each step of an awake body. Adds the weight of a
     * dynamic body; subclasses add their own forces here.
     */
    public void onPreStep(float delta, Vector3 gravity) {
        if (type == Type.DYNAMIC) force.multiplyAdd(mass, gravity);
    }

    /**
     * Called by the world after the velocities of a dynamic body are final for the step, with
     * the factors that keep the share of velocity its damping leaves for this step.
     */
    public void onPostStep(float delta, float linearDamping, float angularDamping) {
        linearVelocity.multiply(linearDamping);
        angularVelocity.multiply(angularDamping);
    }

    /**
     * Adds the step's forces to the velocities of an awake dynamic body.
     */
    public void integrateForces(float delta) {
        if (type != Type.DYNAMIC || sleeping) return;
        linearVelocity.multiplyAdd(delta * invMass, force);
        Matrix3.integrate(solveProperties.invInertiaWorld, delta, torque, angularVelocity);
    }

    /**
     * Moves a non-static awake body by its velocities, then clears the forces. With CCD on, a
     * move farther than the body's size stops at the first obstacle on the way.
     */
    public void integratePosition(float delta) {
        previousPosition.copy(position);
        previousQuaternion.copy(quaternion);
        if (type != Type.STATIC && !sleeping) {
            if (fixedRotation) angularVelocity.setZero();
            float travel = linearVelocity.length() * delta;
            float radius = getBoundingRadius();
            if (ccdEnabled && world != null && travel > radius) {
                travel = sweep(travel, radius);
            }
            position.multiplyAdd(travel > 0 ? travel / linearVelocity.length() : 0, linearVelocity);
            float hx = angularVelocity.x * delta * 0.5f, hy = angularVelocity.y * delta * 0.5f, hz = angularVelocity.z * delta * 0.5f;
            float x = quaternion.x, y = quaternion.y, z = quaternion.z, w = quaternion.w;
            quaternion.set(x + hx * w + hy * z - hz * y, y + hy * w + hz * x - hx * z,
                    z + hz * w + hx * y - hy * x, w - hx * x - hy * y - hz * z).normalize();
            aabbNeedsUpdate = true;
        }
        force.setZero();
        torque.setZero();
    }

    /**
     * The distance the body can travel along its velocity before its front reaches an obstacle.
     */
    private float sweep(float travel, float radius) {
        Vector3 end = Vector3Pool.get().copy(linearVelocity).setLength(travel + radius).add(position);
        synchronized (ccdHit) {
            // Layer 27 hides the body from its own ray, as the vehicle wheels do.
            boolean hidden = layers.isEnabled(27);
            layers.set(27);
            world.raycast(position, end, ccdHit);
            if (!hidden) layers.unset(27);
            if (ccdHit.hasHit) travel = Math.max(0, Math.min(travel, ccdHit.distance - radius));
            ccdHit.object = null;
        }
        Vector3Pool.free(end);
        return travel;
    }

    private float getBoundingRadius() {
        float radius = Float.MAX_VALUE;
        for (ShapeChild child : children) radius = Math.min(radius, child.shape.boundingRadius);
        return radius;
    }

    /**
     * Counts the time an allowed dynamic body stays slower than the limit, and puts it to sleep
     * after a second.
     */
    public void updateSleep(float delta, float speedLimit) {
        if (!allowSleep || type != Type.DYNAMIC || sleeping) return;
        float speedSq = linearVelocity.lengthSq() + angularVelocity.lengthSq();
        if (speedSq < speedLimit * speedLimit) {
            sleepTime += delta;
            if (sleepTime >= 1f) setSleeping(true);
        } else {
            sleepTime = 0;
        }
    }

    /**
     * Rebuilds aabb from the children at the current pose.
     */
    public void computeAABB() {
        aabb.makeEmpty();
        Vector3 childPosition = Vector3Pool.get();
        Quaternion childQuaternion = QuaternionPool.get();
        for (ShapeChild child : children) {
            child.shape.computeWorldAABB(child.getWorldPosition(position, quaternion, childPosition),
                    child.getWorldQuaternion(quaternion, childQuaternion), childBox);
            aabb.union(childBox);
        }
        if (children.isEmpty()) aabb.set(position, position);
        Vector3Pool.free(childPosition);
        QuaternionPool.free(childQuaternion);
        aabbNeedsUpdate = false;
    }

    public boolean isAABBNeedsUpdate() {
        return aabbNeedsUpdate;
    }

    /**
     * Asks for aabb to be rebuilt before the next step, after the pose or the children were
     * changed directly.
     */
    public void setAABBNeedsUpdate(boolean aabbNeedsUpdate) {
        this.aabbNeedsUpdate = aabbNeedsUpdate;
    }

    /**
     * Moves the visual object between the last two poses: alpha 0 shows the previous step, 1 the
     * current one. Then calls the update listener.
     */
    public void updateVisualObject(float alpha) {
        if (visualObject != null) {
            visualObject.position.copy(previousPosition).lerp(position, alpha);
            visualObject.quaternion.copy(previousQuaternion).slerp(quaternion, alpha);
        }
        if (onUpdateVisualObjectListener != null) onUpdateVisualObjectListener.onUpdateVisualObject(alpha);
    }

    /**
     * Moves the visual object to the current pose.
     */
    public void updateVisualObject() {
        updateVisualObject(1);
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    /**
     * The body takes the object's position and rotation, then drives it.
     */
    public void setVisualObject(Object3D visualObject) {
        this.visualObject = visualObject;
        if (visualObject != null) {
            position.copy(visualObject.position);
            quaternion.copy(visualObject.quaternion);
            previousPosition.copy(position);
            previousQuaternion.copy(quaternion);
            aabbNeedsUpdate = true;
        }
    }

    public void setOnUpdateVisualObjectListener(EventListeners.OnUpdateVisualObjectListener listener) {
        this.onUpdateVisualObjectListener = listener;
    }

    /**
     * Starts the interpolation of the visual object from the current pose, after the world added
     * the body or the pose was set directly.
     */
    public void resetPreviousPose() {
        previousPosition.copy(position);
        previousQuaternion.copy(quaternion);
    }

    public World getWorld() {
        return world;
    }

    /**
     * Removes the body from its world, if any.
     */
    public void remove() {
        if (world != null) world.removeBody(this);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getLinearDamping() {
        return linearDamping;
    }

    /**
     * Sets the share of linear velocity lost per second, from 0 to 1.
     */
    public void setLinearDamping(float linearDamping) {
        this.linearDamping = linearDamping;
    }

    public float getAngularDamping() {
        return angularDamping;
    }

    /**
     * Sets the share of angular velocity lost per second, from 0 to 1.
     */
    public void setAngularDamping(float angularDamping) {
        this.angularDamping = angularDamping;
    }

    public boolean isAllowSleep() {
        return allowSleep;
    }

    public void setAllowSleep(boolean allowSleep) {
        this.allowSleep = allowSleep;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * A sleeping body is not moved and acts as static in contacts until something wakes it.
     */
    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
        sleepTime = 0;
        if (sleeping) {
            linearVelocity.setZero();
            angularVelocity.setZero();
        }
    }

    public boolean isCCDEnabled() {
        return ccdEnabled;
    }

    /**
     * With continuous collision detection a fast body stops at the first obstacle on its way
     * instead of passing through it between steps.
     */
    public void setCCDEnabled(boolean ccdEnabled) {
        this.ccdEnabled = ccdEnabled;
    }
}
