package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * One object of an OBJ file as parsed: unindexed triangles, three vertices per face (two per
 * line element), with their normals, UVs and group values.
 */
public class RawObject {
    public final String name;
    /**
     * Whether "f" lines are read for this object; the loader skips them otherwise.
     */
    public final boolean useFaces;
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    public final FloatList groups = new FloatList();
    /**
     * Normals and UVs are kept only when every face gave them.
     */
    boolean hasNormals = true;
    boolean hasUVs = true;
    boolean hasGroups = false;
    private Material material;

    public RawObject(String name, boolean useFaces) {
        this.name = name;
        this.useFaces = useFaces;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public boolean isEmpty() {
        return vertices.isEmpty();
    }

    /**
     * Appends this object's triangles to geometry (merged after what it holds). Normals are
     * computed when the file gave none.
     */
    public void createGeometry(Geometry geometry) {
        Geometry part = new Geometry();
        part.setVertices(vertices.toArray());
        if (hasUVs && !uvs.isEmpty()) part.setUVs(uvs.toArray());
        if (hasGroups) part.setGroups(groups.toArray());
        if (hasNormals && !normals.isEmpty()) {
            part.setNormals(normals.toArray());
        } else {
            part.computeVertexNormals();
        }
        geometry.merge(part);
    }

    /**
     * A mesh named after the object, with its material or a white Lambert one.
     */
    public Object3D toObject3D() {
        Geometry geometry = new Geometry();
        createGeometry(geometry);
        Mesh mesh = new Mesh(geometry, material != null ? material : new MeshLambertMaterial());
        mesh.setName(name);
        return mesh;
    }
}
