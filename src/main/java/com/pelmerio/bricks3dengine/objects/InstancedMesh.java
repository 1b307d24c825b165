/*
 * Draws many copies of one geometry as instances, each with its own transform and either a color
 * or a texture tile offset, depending on whether the material has a texture. Per-instance data
 * sits in parallel arrays indexed by slot: geometry.transforms at 11 floats per slot,
 * material.tileOffsets at 2 or material.colors at 3, and subMeshIndices mapping each slot to an
 * id. Ids come from a counter that only clear resets, and callers use the ids returned by
 * addSubMesh to update, read or remove instances. indexOfSubMeshId binary-searches these ids, so
 * they must stay ascending. Each change marks the affected buffer as needing an update, and the
 * mesh is visible only while it holds instances.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;

public class InstancedMesh extends Mesh {
    /**
     * Maps each slot to its id and is kept in ascending order for binary search.
     */
    private int[] subMeshIndices;
    private int subMeshCount;
    /**
     * The next id to hand out. Removal does not lower it, so ids are not reused until clear.
     */
    private int currentSubMeshId;
    private final InstancedGeometry geometry;

    public InstancedMesh(InstancedGeometry geometry, InstancedMeshMaterial material) {
        super(geometry, material);
        subMeshCount = 0;
        currentSubMeshId = 0;
        this.geometry = geometry;
        // Starts hidden because there are no instances yet.
        setVisible(false);
        setFrustumCulling(FrustumCulling.DISABLED);
    }

    // Each transform takes 11 floats: position (x, y, z), visibility flag, quaternion (x, y, z, w), scale (x, y, z)
    private void allocateArrayBuffers() {
        // Resizes the buffers to exactly subMeshCount slots, so it must run after subMeshCount is
        // raised. For example, 3 instances plus 2 added through addSubMeshes gives a transforms
        // length of 55. Only the color buffer or the tile buffer is sized, depending on whether
        // the material has a texture.
        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        final boolean textured = material.getTexture() != null;

        // A missing or empty index array (as after clear) gets fresh zeroed arrays. Otherwise
        // copyOf keeps the existing slots and zero-fills the new ones.
        if (subMeshIndices == null || subMeshIndices.length == 0) {
            subMeshIndices = new int[subMeshCount];
            geometry.transforms.put(new float[subMeshCount * 11]);
            if (textured) {
                material.tileOffsets.put(new float[subMeshCount * 2]);
            } else {
                material.colors.put(new float[subMeshCount * 3]);
            }
        } else {
            subMeshIndices = Arrays.copyOf(subMeshIndices, subMeshCount);
            geometry.transforms.put(Arrays.copyOf(geometry.transforms.array(), subMeshCount * 11));
            if (textured) {
                material.tileOffsets.put(Arrays.copyOf(material.tileOffsets.array(), subMeshCount * 2));
            } else {
                material.colors.put(Arrays.copyOf(material.colors.array(), subMeshCount * 3));
            }
        }
    }

    /**
     * The new instance takes the slot equal to the old count and receives the next id. For
     * example, with ids [0,1,2] after removing 1 the array is [0,2], and the next add puts id 3 in
     * slot 2, giving [0,2,3].
     */
    public int addSubMesh(int color, Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        int index = subMeshCount;
        boolean textured = material.getTexture() != null;
        subMeshCount++;
        allocateArrayBuffers();

        // The fourth float is the visibility flag, set to 1 here. updateSubMesh(id, boolean) and
        // updateSubMeshes later change it through setW.
        geometry.transforms.put(index, position.x, position.y, position.z, 1.0f, quaternion.x, quaternion.y, quaternion.z, quaternion.w, scale.x, scale.y, scale.z);
        if (textured) {
            material.tileOffsets.set(index, tileOffset.x, tileOffset.y);
            material.tileOffsets.setNeedsUpdate(true);
        } else {
            // The packed color is unpacked into three floats at this slot. tileOffset is ignored
            // on this branch, and color is ignored when the material is textured.
            ColorUtils.toFloatArray(color, material.colors, index);
            material.colors.setNeedsUpdate(true);
        }

        geometry.setInstancedCount(subMeshCount);
        geometry.transforms.setNeedsUpdate(true);
        setVisible(true);

        subMeshIndices[index] = currentSubMeshId++;
        return subMeshIndices[index];
    }

    /**
     * These overloads pass a null tile offset or a color of 0, which the branch chosen in
     * addSubMesh ignores. The shorter forms use Vector3.one as the scale.
     */
    public int addSubMesh(int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return addSubMesh(color, null, position, quaternion, scale);
    }

    public int addSubMesh(int color, Vector3 position, Quaternion quaternion) {
        return addSubMesh(color, null, position, quaternion, Vector3.one);
    }

    public int addSubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return addSubMesh(0, tileOffset, position, quaternion, scale);
    }

    public int addSubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion) {
        return addSubMesh(0, tileOffset, position, quaternion, Vector3.one);
    }

    /**
     * Grows the buffers once for the whole batch and writes each generated id back into
     * subMesh.id. A null tileOffset leaves that slot's zero-filled offset. The mesh is hidden
     * while the data is written.
     */
    public void addSubMeshes(ArrayList<SubMesh> subMeshes) {
        setVisible(false);
        int index = subMeshCount;
        subMeshCount += subMeshes.size();
        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        final boolean textured = material.getTexture() != null;
        allocateArrayBuffers();

        int i = 0;
        for (; index < subMeshCount; index++, i++) {
            SubMesh subMesh = subMeshes.get(i);

            geometry.transforms.put(index, subMesh.position.x, subMesh.position.y, subMesh.position.z, 1.0f, subMesh.orientation.x, subMesh.orientation.y, subMesh.orientation.z, subMesh.orientation.w, subMesh.scale.x, subMesh.scale.y, subMesh.scale.z);
            if (textured) {
                if (subMesh.tileOffset != null) {
                    material.tileOffsets.set(index, subMesh.tileOffset.x, subMesh.tileOffset.y);
                }
            } else {
                ColorUtils.toFloatArray(subMesh.color, material.colors, index);
            }

            subMesh.id = currentSubMeshId++;
            subMeshIndices[index] = subMesh.id;
        }

        geometry.setInstancedCount(subMeshCount);
        geometry.transforms.setNeedsUpdate(true);
        if (textured) material.tileOffsets.setNeedsUpdate(true);
        else material.colors.setNeedsUpdate(true);
        setVisible(subMeshCount > 0);
    }

    /**
     * An unknown id makes binarySearch return a negative value, and then nothing is removed.
     * Otherwise the slot is dropped from each buffer and from subMeshIndices, which keeps the
     * remaining ids in ascending order.
     */
    public void removeSubMesh(int subMeshId) {
        if (subMeshCount == 0) return;

        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        final boolean textured = material.getTexture() != null;
        int index = indexOfSubMeshId(subMeshId);

        if (index >= 0) {
            geometry.transforms.remove(index);
            geometry.transforms.setNeedsUpdate(true);

            if (textured) {
                material.tileOffsets.remove(index);
                material.tileOffsets.setNeedsUpdate(true);
            } else {
                material.colors.remove(index);
                material.colors.setNeedsUpdate(true);
            }

            subMeshCount--;
            subMeshIndices = ArrayUtils.remove(subMeshIndices, index, 1);
        }

        // After a removal the array length equals subMeshCount.
        geometry.setInstancedCount(subMeshIndices.length);
        setVisible(subMeshCount > 0);
    }

    public void clear() {
        subMeshCount = 0;
        // Ids restart at 0, so an id kept from before clear can match a new instance.
        currentSubMeshId = 0;
        setVisible(false);

        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        final boolean textured = material.getTexture() != null;
        subMeshIndices = new int[0];

        geometry.transforms.clear(false);
        geometry.transforms.setNeedsUpdate(true);

        if (textured) {
            material.tileOffsets.clear(false);
            material.tileOffsets.setNeedsUpdate(true);
        } else {
            material.colors.clear(false);
            material.colors.setNeedsUpdate(true);
        }

        geometry.setInstancedCount(0);
        removeAllChildren();
    }

    /**
     * Applies only when the id exists and the colors buffer holds data, which is not the case on a
     * textured mesh.
     */
    public void updateSubMesh(int subMeshId, int color) {
        int index = indexOfSubMeshId(subMeshId);
        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        if (index >= 0 && !material.colors.isEmpty()) {
            ColorUtils.toFloatArray(color, material.colors, index);
            material.colors.setNeedsUpdate(true);
        }
    }

    public void updateSubMesh(int subMeshId, boolean visible) {
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            // isSubMeshVisible compares this flag exactly with 1f.
            geometry.transforms.setW(index, visible ? 1 : 0);
            geometry.transforms.setNeedsUpdate(true);
        }
    }

    /**
     * Null arguments leave their part unchanged. Position, quaternion and scale start at offsets
     * 0, 4 and 8 within the slot's 11 floats, so slot 2's quaternion starts at float 26.
     */
    public void updateSubMesh(int subMeshId, Vector3 position, Quaternion quaternion, Vector3 scale) {
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            if (position != null) {
                position.toArray(geometry.transforms.array(), index * 11 + 0);
                geometry.transforms.setNeedsUpdate(true);
            }
            if (quaternion != null) {
                quaternion.toArray(geometry.transforms.array(), index * 11 + 4);
                geometry.transforms.setNeedsUpdate(true);
            }
            if (scale != null) {
                scale.toArray(geometry.transforms.array(), index * 11 + 8);
                geometry.transforms.setNeedsUpdate(true);
            }
        }
    }

    public void updateSubMeshes(boolean visible) {
        for (int i = 0; i < subMeshCount; i++) geometry.transforms.setW(i, visible ? 1 : 0);
        geometry.transforms.setNeedsUpdate(true);
    }

    /**
     * If the id is unknown, the output vectors are left unchanged.
     */
    public void getSubMeshTransform(int subMeshId, Vector3 position, Quaternion quaternion, Vector3 scale) {
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            if (position != null) position.fromArrayBuffer(geometry.transforms, index, 0);
            if (quaternion != null) quaternion.fromArrayBuffer(geometry.transforms, index, 4);
            if (scale != null) scale.fromArrayBuffer(geometry.transforms, index, 8);
        }
    }

    /**
     * Returns opaque black when the id is unknown or there is no color data.
     */
    public int getSubMeshColor(int subMeshId) {
        int index = indexOfSubMeshId(subMeshId);
        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        if (index >= 0 && !material.colors.isEmpty()) {
            return material.getColorAt(index);
        }
        return 0xFF000000;
    }

    /**
     * Returns false and leaves output unchanged when the id is unknown or there are no tile
     * offsets.
     */
    public boolean getSubMeshTileOffset(int subMeshId, Vector2 output) {
        int index = indexOfSubMeshId(subMeshId);
        final InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        if (index >= 0 && !material.tileOffsets.isEmpty()) {
            output.fromArrayBuffer(material.tileOffsets, index);
            return true;
        }
        return false;
    }

    public int getSubMeshCount() {
        return subMeshCount;
    }

    /**
     * Changes only the count and does not resize the buffers; the next add resizes them from this
     * value.
     */
    public void setSubMeshCount(int subMeshCount) {
        this.subMeshCount = subMeshCount;
    }

    public int[] getSubMeshIndices() {
        return subMeshIndices;
    }

    /**
     * Returns the slot, or a negative value when the id is absent. This is valid only while
     * subMeshIndices is ascending.
     */
    public int indexOfSubMeshId(int id) {
        return Arrays.binarySearch(subMeshIndices, id);
    }

    /**
     * The array must be ascending and line up with the buffer slots for lookups to work.
     */
    public void setSubMeshIndices(int[] subMeshIndices) {
        this.subMeshIndices = subMeshIndices;
    }

    public boolean isSubMeshVisible(int subMeshId) {
        int index = indexOfSubMeshId(subMeshId);
        return index >= 0 && geometry.transforms.getW(index) == 1f;
    }
}
