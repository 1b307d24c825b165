package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * Uniform grid of bodies given as spheres, centred on the origin. Each entry is listed in every
 * cell its sphere's box covers; positions outside the grid fall in the border cells.
 */
public class GridIndex {
    private final float sizeX, sizeY, sizeZ;
    private final int cellsX, cellsY, cellsZ;
    private final ArrayList<ArrayList<Entry>> cells;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private int queryStamp = 0;

    private static class Entry {
        private final Body body;
        private final Vector3 position = new Vector3();
        private float radius;
        private boolean removed;
        private int stamp;
        private final int[] range = new int[6];

        private Entry(Body body) {
            this.body = body;
        }
    }

    /**
     * @param sizeX  The width covered, along x.
     * @param sizeY  The height covered, along y.
     * @param sizeZ  The depth covered, along z.
     * @param cellsX The number of cells along x.
     * @param cellsY The number of cells along y.
     * @param cellsZ The number of cells along z.
     */
    public GridIndex(float sizeX, float sizeY, float sizeZ, int cellsX, int cellsY, int cellsZ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cellsX = cellsX;
        this.cellsY = cellsY;
        this.cellsZ = cellsZ;
        cells = new ArrayList<>(cellsX * cellsY * cellsZ);
        for (int i = cellsX * cellsY * cellsZ; i > 0; i--) cells.add(null);
    }

    /**
     * Adds a body as a sphere and returns the id that update and remove take.
     */
    public synchronized int add(Vector3 position, float radius, Body body) {
        Entry entry = new Entry(body);
        entries.add(entry);
        place(entry, position, radius);
        return entries.size() - 1;
    }

    public synchronized void update(int id, Vector3 position, float radius) {
        Entry entry = entries.get(id);
        if (entry.removed) return;
        unplace(entry);
        place(entry, position, radius);
    }

    public synchronized void remove(int id) {
        Entry entry = entries.get(id);
        if (entry.removed) return;
        unplace(entry);
        entry.removed = true;
    }

    /**
     * Adds each body whose sphere meets the box, once.
     */
    public synchronized void query(Box3 aabb, ArrayList<Body> output) {
        queryStamp++;
        int x0 = cell(aabb.min.x, sizeX, cellsX), x1 = cell(aabb.max.x, sizeX, cellsX);
        int y0 = cell(aabb.min.y, sizeY, cellsY), y1 = cell(aabb.max.y, sizeY, cellsY);
        int z0 = cell(aabb.min.z, sizeZ, cellsZ), z1 = cell(aabb.max.z, sizeZ, cellsZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    ArrayList<Entry> list = cells.get(index(x, y, z));
                    if (list == null) continue;
                    for (Entry entry : list) {
                        if (entry.stamp == queryStamp) continue;
                        entry.stamp = queryStamp;
                        if (aabb.intersects(entry.position, entry.radius)) output.add(entry.body);
                    }
                }
            }
        }
    }

    private int index(int x, int y, int z) {
        return (z * cellsY + y) * cellsX + x;
    }

    private static int cell(float value, float size, int count) {
        int index = (int) Math.floor((value + size * 0.5f) / size * count);
        return Math.max(0, Math.min(count - 1, index));
    }

    private void place(Entry entry, Vector3 position, float radius) {
        entry.position.copy(position);
        entry.radius = radius;
        int[] r = entry.range;
        r[0] = cell(position.x - radius, sizeX, cellsX);
        r[1] = cell(position.x + radius, sizeX, cellsX);
        r[2] = cell(position.y - radius, sizeY, cellsY);
        r[3] = cell(position.y + radius, sizeY, cellsY);
        r[4] = cell(position.z - radius, sizeZ, cellsZ);
        r[5] = cell(position.z + radius, sizeZ, cellsZ);
        for (int x = r[0]; x <= r[1]; x++) {
            for (int y = r[2]; y <= r[3]; y++) {
                for (int z = r[4]; z <= r[5]; z++) {
                    int i = index(x, y, z);
                    if (cells.get(i) == null) cells.set(i, new ArrayList<>(4));
                    cells.get(i).add(entry);
                }
            }
        }
    }

    private void unplace(Entry entry) {
        int[] r = entry.range;
        for (int x = r[0]; x <= r[1]; x++) {
            for (int y = r[2]; y <= r[3]; y++) {
                for (int z = r[4]; z <= r[5]; z++) {
                    cells.get(index(x, y, z)).remove(entry);
                }
            }
        }
    }
}
