/*
 * Turns a geometry or an object tree into a JSONObject and writes its text to a file through
 * FileUtils.writeString. A JSONException is printed and reported as false. Geometry output has
 * vertices, and has normals, uvs, groups, bone indices, indices, bones and a tag only when they
 * are present. Object output nests recursively: each object carries its name, transform, optional
 * geometry and material, and its children.
 */
package com.pelmerio.bricks3dengine.exporters;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Writes geometries (the character model format that JSONLoader reads) and scenes as JSON. The
 * formats are in notes/formats.md.
 */
public class JSONExporter {

    /**
     * @return false if the file could not be written.
     */
    public static boolean export(Geometry geometry, File file) {
        try {
            // The whole document is built in memory first, so a JSONException is thrown before
            // writeString runs and the file is not written.
            return FileUtils.writeString(file, toJSONObject(geometry).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes object and its descendants with their local transforms, geometries and materials.
     *
     * @return false if the file could not be written.
     */
    public static boolean export(Object3D object, File file) {
        try {
            return FileUtils.writeString(file, toJSONObject(object).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each float buffer is written as one flat array of its stored floats, not grouped per vertex;
     * empty buffers are left out entirely.
     */
    static JSONObject toJSONObject(Geometry geometry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vertices", toJSONArray(geometry.vertices));
        if (!geometry.normals.isEmpty()) json.put("normals", toJSONArray(geometry.normals));
        if (!geometry.uvs.isEmpty()) json.put("uvs", toJSONArray(geometry.uvs));
        if (!geometry.groups.isEmpty()) json.put("groups", toJSONArray(geometry.groups));
        if (!geometry.boneIndices.isEmpty()) json.put("boneIndices", toJSONArray(geometry.boneIndices));
        ElementArrayBuffer indices = geometry.getIndices();
        // Without an index buffer the indices key is omitted rather than written empty.
        if (indices != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < indices.length(); i++) array.put(indices.get(i));
            json.put("indices", array);
        }
        Bone[] bones = geometry.getBones();
        if (bones != null) {
            JSONArray array = new JSONArray();
            for (Bone bone : bones) {
                // Each bone stores its parent as an index from getParentIndex instead of a nested
                // object, so the bones array stays flat and in the geometry's order.
                array.put(new JSONObject().put("name", bone.getName()).put("parent", bone.getParentIndex())
                        .put("position", bone.position.toJSONArray())
                        .put("quaternion", bone.quaternion.toJSONArray())
                        .put("scale", bone.scale.toJSONArray()));
            }
            json.put("bones", array);
        }
        // The tag is a JSONArray of colors or a base64 texture; both are written as they are.
        if (geometry.getTag() instanceof JSONArray || geometry.getTag() instanceof String) {
            json.put("tag", geometry.getTag());
        }
        return json;
    }

    /**
     * Recurses through getChildren, so the JSON nests as deeply as the object tree does.
     */
    private static JSONObject toJSONObject(Object3D object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", object.getName());
        json.put("position", object.position.toJSONArray());
        json.put("quaternion", object.quaternion.toJSONArray());
        json.put("scale", object.scale.toJSONArray());
        if (object.getGeometry() != null) json.put("geometry", toJSONObject(object.getGeometry()));
        Material material = object.getMaterial();
        if (material != null) {
            JSONObject materialJSON = new JSONObject();
            materialJSON.put("name", material.getName());
            materialJSON.put("color", "#" + ColorUtils.toHexString(material.getColor()));
            if (material.getColors() != null) materialJSON.put("colors", new JSONArray(material.getColors()));
            // When OBJExporter finds a texture image, it is embedded as a base64 PNG so the file
            // needs no separate image; PNG ignores the quality of 100.
            Bitmap image = OBJExporter.getTextureImage(material);
            if (image != null) materialJSON.put("texture", ImageUtils.base64Encode(image, Bitmap.CompressFormat.PNG, 100));
            json.put("material", materialJSON);
        }
        JSONArray children = new JSONArray();
        for (Object3D child : object.getChildren()) {
            children.put(toJSONObject(child));
        }
        // Objects without children get no children key, so readers must treat a missing key as
        // none.
        if (children.length() > 0) json.put("children", children);
        return json;
    }

    private static JSONArray toJSONArray(FloatArrayBuffer buffer) throws JSONException {
        JSONArray array = new JSONArray();
        float[] values = buffer.array();
        // Bounded by length() rather than the length of the returned array, so only the buffer's
        // stored floats are written.
        for (int i = 0, length = buffer.length(); i < length; i++) array.put(values[i]);
        return array;
    }
}
