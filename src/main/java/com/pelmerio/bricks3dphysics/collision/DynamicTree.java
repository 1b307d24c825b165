package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Bounding volume hierarchy of moving boxes. Leaves store a box enlarged by the fatten factor, so
 * a body that moves a little keeps its leaf; update() reinserts it only once it leaves the fat
 * box. New leaves go down the branch whose surface grows least.
 */
public class DynamicTree {

    /**
     * Listener of tree queries. Returning false stops the query.
     */
    public interface OnQueryListener {
        boolean onQuery(Node node);
    }

    public static class Node {
        public final Box3 aabb = new Box3();
        public Object userData;
        private Node parent;
        private Node left;
        private Node right;

        public boolean isLeaf() {
            return left == null;
        }
    }

    private Node root;
    private float fattenFactor = 0;
    private final ArrayList<Node> stack = new ArrayList<>();
    private final Box3 tmpBox = new Box3();

    public float getFattenFactor() {
        return fattenFactor;
    }

    /**
     * Sets the margin added on every side of a leaf's box.
     */
    public void setFattenFactor(float fattenFactor) {
        this.fattenFactor = fattenFactor;
    }

    public Node insert(Box3 aabb, Object userData) {
        Node leaf = new Node();
        leaf.userData = userData;
        fatten(aabb, leaf.aabb);
        insertLeaf(leaf);
        return leaf;
    }

    public void remove(Node leaf) {
        removeLeaf(leaf);
        leaf.parent = null;
    }

    /**
     * Moves the leaf to the given box. Returns true if it had to be reinserted.
     */
    public boolean update(Node leaf, Box3 aabb) {
        if (leaf.aabb.contains(aabb)) return false;
        removeLeaf(leaf);
        fatten(aabb, leaf.aabb);
        insertLeaf(leaf);
        return true;
    }

    /**
     * Calls the listener with every leaf whose box meets the given box.
     */
    public void query(Box3 aabb, OnQueryListener listener) {
        if (root == null) return;
        stack.clear();
        stack.add(root);
        while (!stack.isEmpty()) {
            Node node = stack.remove(stack.size() - 1);
            if (!node.aabb.intersects(aabb)) continue;
            if (node.isLeaf()) {
                if (!listener.onQuery(node)) return;
            } else {
                stack.add(node.left);
                stack.add(node.right);
            }
        }
    }

    /**
     * Calls the listener with every leaf whose box the segment from start to end crosses.
     */
    public void raycast(Vector3 start, Vector3 end, OnQueryListener listener) {
        if (root == null) return;
        stack.clear();
        stack.add(root);
        while (!stack.isEmpty()) {
            Node node = stack.remove(stack.size() - 1);
            if (!segmentIntersects(node.aabb, start, end)) continue;
            if (node.isLeaf()) {
                if (!listener.onQuery(node)) return;
            } else {
                stack.add(node.left);
                stack.add(node.right);
            }
        }
    }

    /**
     * Slab test of the segment against the box.
     */
    private static boolean segmentIntersects(Box3 box, Vector3 start, Vector3 end) {
        float tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            float origin = start.getValueAt(i), delta = end.getValueAt(i) - origin;
            float min = box.min.getValueAt(i), max = box.max.getValueAt(i);
            if (Math.abs(delta) < 1e-12f) {
                if (origin < min || origin > max) return false;
            } else {
                float t1 = (min - origin) / delta, t2 = (max - origin) / delta;
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return false;
            }
        }
        return true;
    }

    private void fatten(Box3 aabb, Box3 target) {
        target.min.copy(aabb.min).add(-fattenFactor);
        target.max.copy(aabb.max).add(fattenFactor);
    }

    private static float perimeter(Box3 box) {
        return (box.max.x - box.min.x) + (box.max.y - box.min.y) + (box.max.z - box.min.z);
    }

    private static void union(Box3 a, Box3 b, Box3 target) {
        target.min.set(Math.min(a.min.x, b.min.x), Math.min(a.min.y, b.min.y), Math.min(a.min.z, b.min.z));
        target.max.set(Math.max(a.max.x, b.max.x), Math.max(a.max.y, b.max.y), Math.max(a.max.z, b.max.z));
    }

    private void insertLeaf(Node leaf) {
        if (root == null) {
            root = leaf;
            leaf.parent = null;
            return;
        }
        // Walks down while stopping here is costlier than pushing the leaf into a child.
        Node sibling = root;
        while (!sibling.isLeaf()) {
            union(sibling.aabb, leaf.aabb, tmpBox);
            float combined = perimeter(tmpBox);
            float cost = 2 * combined;
            float inheritance = 2 * (combined - perimeter(sibling.aabb));
            float costLeft = childCost(sibling.left, leaf) + inheritance;
            float costRight = childCost(sibling.right, leaf) + inheritance;
            if (cost < costLeft && cost < costRight) break;
            sibling = costLeft < costRight ? sibling.left : sibling.right;
        }
        Node oldParent = sibling.parent;
        Node parent = new Node();
        parent.parent = oldParent;
        parent.left = sibling;
        parent.right = leaf;
        sibling.parent = parent;
        leaf.parent = parent;
        if (oldParent == null) {
            root = parent;
        } else if (oldParent.left == sibling) {
            oldParent.left = parent;
        } else {
            oldParent.right = parent;
        }
        refit(parent);
    }

    private float childCost(Node child, Node leaf) {
        union(child.aabb, leaf.aabb, tmpBox);
        return child.isLeaf() ? perimeter(tmpBox) : perimeter(tmpBox) - perimeter(child.aabb);
    }

    private void removeLeaf(Node leaf) {
        if (leaf == root) {
            root = null;
            return;
        }
        Node parent = leaf.parent;
        Node grandParent = parent.parent;
        Node sibling = parent.left == leaf ? parent.right : parent.left;
        sibling.parent = grandParent;
        if (grandParent == null) {
            root = sibling;
        } else {
            if (grandParent.left == parent) grandParent.left = sibling;
            else grandParent.right = sibling;
            refit(grandParent);
        }
    }

    private static void refit(Node node) {
        for (; node != null; node = node.parent) {
            union(node.left.aabb, node.right.aabb, node.aabb);
        }
    }
}
