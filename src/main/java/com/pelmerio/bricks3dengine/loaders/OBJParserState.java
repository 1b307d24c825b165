package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * What OBJLoader has read so far: the file-wide vertex, normal and UV lists that faces index,
 * the object being filled and the container of the finished ones.
 */
public class OBJParserState {
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    public final Object3D container = new Object3D();
    public RawObject currentObject;

    private final OBJLoader.OnObjectCreationListener listener;
    private float currentGroup;

    public OBJParserState(OBJLoader.OnObjectCreationListener listener) {
        this.listener = listener;
    }

    /**
     * Finishes the current object, unless it is empty, and starts a new one.
     */
    public void startObject(String name, boolean useFaces) {
        if (currentObject != null && !currentObject.isEmpty()) {
            Object3D object = listener.onFinalizeObject(this, currentObject);
            if (object != null) container.addChild(object);
        }
        currentObject = new RawObject(name, useFaces);
        currentGroup = 0;
        listener.onStartObject(this, currentObject);
    }

    /**
     * Faces that follow get the number ending name ("g 3", "g Group12") as their group value;
     * a name without one gives 0.
     */
    public void setCurrentGroup(String name) {
        String digits = name.trim().replaceAll("^.*?([0-9]*)$", "$1");
        currentGroup = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        if (currentObject != null) currentObject.hasGroups = true;
    }

    /**
     * Adds a triangle by its position indices (1-based, or negative from the end).
     */
    public void addFace(String a, String b, String c) {
        addFace(a, b, c, "", "", "", "", "", "");
    }

    /**
     * Adds a triangle by its position, UV and normal indices; empty UV or normal indices mean
     * the face has none.
     */
    public void addFace(String a, String b, String c, String ua, String ub, String uc, String na, String nb, String nc) {
        RawObject object = currentObject;
        addVertex(object.vertices, vertices, a, 3);
        addVertex(object.vertices, vertices, b, 3);
        addVertex(object.vertices, vertices, c, 3);
        if (ua.isEmpty()) {
            object.hasUVs = false;
        }
        addVertex(object.uvs, uvs, ua, 2);
        addVertex(object.uvs, uvs, ub, 2);
        addVertex(object.uvs, uvs, uc, 2);
        if (na.isEmpty()) {
            object.hasNormals = false;
        }
        addVertex(object.normals, normals, na, 3);
        addVertex(object.normals, normals, nb, 3);
        addVertex(object.normals, normals, nc, 3);
        object.groups.add(currentGroup);
        object.groups.add(currentGroup);
        object.groups.add(currentGroup);
    }

    /**
     * Adds a line element: the positions of its two ends.
     */
    public void addLine(String a, String b) {
        addVertex(currentObject.vertices, vertices, a, 3);
        addVertex(currentObject.vertices, vertices, b, 3);
    }

    /**
     * Appends the item at index of source (items of size floats), or zeros for an empty index so
     * that the lists of an object stay aligned.
     */
    private static void addVertex(FloatList target, FloatList source, String index, int size) {
        int offset = -1;
        if (!index.isEmpty()) {
            int i = Integer.parseInt(index.trim());
            offset = (i > 0 ? i - 1 : source.size() / size + i) * size;
        }
        for (int j = 0; j < size; j++) {
            target.add(offset >= 0 ? source.get(offset + j) : 0);
        }
    }
}
