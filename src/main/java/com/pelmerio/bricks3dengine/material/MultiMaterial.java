/*
 * Splits one geometry's draw range among several materials. Each Group ties a material to a
 * geometry group index and to a run given by a start and a count. createFromGeometry builds these
 * groups by scanning the geometry's per-entry group indexes for runs. set and get find groups by
 * index. Transparency is read from the group materials rather than from this material's own mode,
 * and setNeedsUpdate is passed on to each group material.
 */
package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;

@SuppressWarnings({"FieldMayBeFinal", "unused"})
public class MultiMaterial extends Material {

    // As createFromGeometry builds them, drawStart and drawCount are the run's first entry and its
    // length in geometry.groups.
    public static class Group {
        public int index;
        public int drawStart;
        public int drawCount;
        public Material material;

        public Group(Material material, int index, int drawStart, int drawCount) {
            this.material = material;
            this.index = index;
            this.drawStart = drawStart;
            this.drawCount = drawCount;
        }
    }

    private final ArrayList<Group> groups;

    public MultiMaterial() {
        this.groups = new ArrayList<>();
    }

    /**
     * Add a new material to a certain group of indexes from the geometry.
     *
     * @param material Material instance.
     * @param index    Index of the geometry groups.
     * @param start    First vertex.
     * @param count    Number of vertices.
     */
    public void add(Material material, int index, int start, int count) {
        groups.add(new Group(material, index, start, count));
    }

    // Replaces the material of every group with this index, since one index can own several runs.
    public void set(int index, Material material) {
        for (Group group : groups) {
            if (group.index == index) {
                group.material = material;
            }
        }
    }

    // Returns the first matching group's material, or null when no group has this index.
    public Material get(int index) {
        for (Group group : groups) {
            if (group.index == index) {
                return group.material;
            }
        }
        return null;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public static MultiMaterial createFromGeometry(Geometry geometry, Material... materials) {
        // A null geometry, or one with no group entries, gives null rather than an empty
        // MultiMaterial.
        if (geometry == null || geometry.groups.isEmpty()) return null;

        MultiMaterial multiMaterial = new MultiMaterial();

        // Because the start value is negative, nothing is flushed before the first run; runs with
        // a negative index are never added.
        int materialIndex = Integer.MIN_VALUE;
        int groupCount = geometry.groups.count();
        int groupStart = 0;
        int count;

        for (int i = 0; i < groupCount; i++) {
            int index = (int) geometry.groups.get(i);
            // Consecutive entries with the same index form one run, and the last run is flushed
            // after the loop.
            if (index != materialIndex) {
                if (materialIndex >= 0) {
                    count = Math.max(0, i - groupStart);
                    // An index past the end of materials falls back to the last material. Entries
                    // [0,0,1,1,1,0] with two materials give groups (0, start 0, count 2), (1, 2,
                    // 3) and (0, 5, 1), using materials[0], materials[1] and materials[0]. An
                    // index of 3 would also use materials[1].
                    multiMaterial.add(materials[Math.min(materialIndex, materials.length - 1)],
                            materialIndex, groupStart, count);
                }
                materialIndex = index;
                groupStart = i;
            }
        }

        if (materialIndex >= 0) {
            multiMaterial.add(materials[Math.min(materialIndex, materials.length - 1)],
                    materialIndex, groupStart, groupCount - groupStart);
        }

        return multiMaterial;
    }

    @Override
    public boolean isTransparent() {
        for (Group group : groups) {
            if (group.material.isTransparent()) return true;
        }
        return false;
    }

    @Override
    public Transparency getTransparency() {
        // Reports Z_ORDER if any group is transparent, even if that group uses WEIGHTED_BLENDED.
        return isTransparent() ? Transparency.Z_ORDER : Transparency.DISABLED;
    }

    @Override
    public void setNeedsUpdate(boolean value) {
        super.setNeedsUpdate(value);
        for (Group group : groups) {
            group.material.setNeedsUpdate(value);
        }
    }
}
