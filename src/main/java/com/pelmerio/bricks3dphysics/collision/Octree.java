package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Static octree of boxed items. Set aabb to bounds that contain every item before inserting. An
 * item goes to the deepest octant that holds its box whole, so items crossing a split stay
 * higher up.
 */
public class Octree<T> {
    private static final int MAX_DEPTH = 6;

    public final Box3 aabb = new Box3();

    private final int depth;
    private final ArrayList<Box3> boxes = new ArrayList<>();
    private final ArrayList<T> items = new ArrayList<>();
    private ArrayList<Octree<T>> children;

    public Octree() {
        this(0);
    }

    private Octree(int depth) {
        this.depth = depth;
    }

    public void insert(Box3 box, T item) {
        if (depth < MAX_DEPTH) {
            if (children == null) subdivide();
            for (Octree<T> child : children) {
                if (child.aabb.contains(box)) {
                    child.insert(box, item);
                    return;
                }
            }
        }
        boxes.add(box);
        items.add(item);
    }

    private void subdivide() {
        children = new ArrayList<>(8);
        Vector3 center = aabb.getCenter(new Vector3());
        for (int i = 0; i < 8; i++) {
            Octree<T> child = new Octree<>(depth + 1);
            // Bit 0 picks the upper half in x, bit 1 in y, bit 2 in z.
            child.aabb.min.set((i & 1) == 0 ? aabb.min.x : center.x, (i & 2) == 0 ? aabb.min.y : center.y, (i & 4) == 0 ? aabb.min.z : center.z);
            child.aabb.max.set((i & 1) == 0 ? center.x : aabb.max.x, (i & 2) == 0 ? center.y : aabb.max.y, (i & 4) == 0 ? center.z : aabb.max.z);
            children.add(child);
        }
    }

    /**
     * Drops octants that hold nothing, at any depth. Returns nothing to keep; call it once after
     * the inserts.
     */
    public void removeEmptyChildren() {
        if (children == null) return;
        for (int i = children.size() - 1; i >= 0; i--) {
            Octree<T> child = children.get(i);
            child.removeEmptyChildren();
            if (child.items.isEmpty() && child.children == null) children.remove(i);
        }
        if (children.isEmpty()) children = null;
    }

    /**
     * Adds the items whose boxes meet the sphere.
     */
    public void query(Vector3 position, float radius, ArrayList<T> output) {
        if (!aabb.intersects(position, radius)) return;
        for (int i = 0; i < items.size(); i++) {
            if (boxes.get(i).intersects(position, radius)) output.add(items.get(i));
        }
        if (children != null) {
            for (Octree<T> child : children) child.query(position, radius, output);
        }
    }

    /**
     * Adds the items whose boxes meet the box.
     */
    public void query(Box3 box, ArrayList<T> output) {
        if (!aabb.intersects(box)) return;
        for (int i = 0; i < items.size(); i++) {
            if (boxes.get(i).intersects(box)) output.add(items.get(i));
        }
        if (children != null) {
            for (Octree<T> child : children) child.query(box, output);
        }
    }
}
