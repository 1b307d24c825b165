package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Keeps every body of a world in a DynamicTree by its AABB and finds the body pairs whose boxes
 * meet. Leaves carry their body as userData.
 */
public class Broadphase {
    public final DynamicTree tree = new DynamicTree();

    private final IdentityHashMap<Body, DynamicTree.Node> nodes = new IdentityHashMap<>();
    private final Box3 box = new Box3();

    // State of the pair search, read by pairListener.
    private Body current;
    private ArrayList<Body> pairs;
    private final DynamicTree.OnQueryListener pairListener = this::onPairQuery;

    public void add(Body body) {
        if (!nodes.containsKey(body)) nodes.put(body, tree.insert(body.aabb, body));
    }

    public void remove(Body body) {
        DynamicTree.Node node = nodes.remove(body);
        if (node != null) tree.remove(node);
    }

    /**
     * Moves the body's leaf to its current AABB.
     */
    public void update(Body body) {
        DynamicTree.Node node = nodes.get(body);
        if (node != null) tree.update(node, body.aabb);
    }

    /**
     * Appends to pairs, two by two, the bodies whose boxes meet and which may collide: at least
     * one is dynamic, and at least one is awake dynamic or kinematic. Each pair appears once.
     */
    public void collectPairs(ArrayList<Body> bodies, ArrayList<Body> pairs) {
        this.pairs = pairs;
        for (Body body : bodies) {
            if (!isActive(body)) continue;
            current = body;
            tree.query(body.aabb, pairListener);
        }
        current = null;
        this.pairs = null;
    }

    private static boolean isActive(Body body) {
        return body.getType() == Body.Type.KINEMATIC || (body.getType() == Body.Type.DYNAMIC && !body.isSleeping());
    }

    private boolean onPairQuery(DynamicTree.Node node) {
        Body other = (Body) node.userData;
        // An active pair is met from both sides; only the side with the lower id keeps it.
        if (other == current || (isActive(other) && other.id < current.id)) return true;
        if (current.getType() != Body.Type.DYNAMIC && other.getType() != Body.Type.DYNAMIC) return true;
        if (!current.aabb.intersects(other.aabb) || !current.layers.test(other.layers)) return true;
        pairs.add(current);
        pairs.add(other);
        return true;
    }

    /**
     * Adds the bodies whose leaves meet the box.
     */
    public void query(Box3 aabb, ArrayList<Body> result) {
        tree.query(aabb, node -> {
            if (((Body) node.userData).aabb.intersects(aabb)) result.add((Body) node.userData);
            return true;
        });
    }

    /**
     * Calls the listener with each leaf that meets the box, until it returns false.
     */
    public void query(Box3 aabb, DynamicTree.OnQueryListener listener) {
        tree.query(aabb, listener);
    }

    /**
     * Adds the bodies whose boxes meet the box around the sphere.
     */
    public void query(Vector3 position, float radius, ArrayList<Body> result) {
        box.min.copy(position).add(-radius);
        box.max.copy(position).add(radius);
        query(box, result);
    }
}
