package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * One pending instance of an InstancedMesh, added in bulk by InstancedMesh.addSubMeshes, which
 * sets its id. The transform is copied, so the caller may reuse its vectors.
 */
public class SubMesh {
    public int id = -1;
    public int color;
    public Vector2 tileOffset;
    public final Vector3 position;
    public final Quaternion orientation;
    public final Vector3 scale;
    private Object tag;

    public SubMesh(int color, Vector3 position, Quaternion orientation, Vector3 scale) {
        this.color = color;
        this.position = position.clone();
        this.orientation = orientation.clone();
        this.scale = scale.clone();
    }

    /**
     * For textured instanced meshes, where the tile offset takes the place of the color.
     */
    public SubMesh(Vector2 tileOffset, Vector3 position, Quaternion orientation, Vector3 scale) {
        this(0, position, orientation, scale);
        this.tileOffset = tileOffset != null ? tileOffset.clone() : null;
    }

    public int getId() {
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
