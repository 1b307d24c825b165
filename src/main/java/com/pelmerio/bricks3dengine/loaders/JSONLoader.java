/*
 * Turns the text of an asset or a file into a Geometry: an IndexedGeometry when the JSON has an
 * indices array, otherwise a plain one, filled with its vertex arrays, bones and tag. Both load
 * methods only fetch the text and hand it to parse, which returns null for text that could not be
 * read and for JSON that fails to parse or lacks vertices.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Reads the character model format written by JSONExporter (notes/formats.md): a Geometry with its
 * bones and tag.
 */
public class JSONLoader {

    /**
     * @return The Geometry of an asset file, or null if it cannot be read.
     */
    public static Object load(Context context, String path) {
        return parse(FileUtils.readString(context, path));
    }

    public static Object load(File file) {
        return parse(FileUtils.readString(file));
    }

    /**
     * A null text gives null at once, before any JSON is built.
     */
    private static Geometry parse(String text) {
        if (text == null) return null;
        try {
            JSONObject json = new JSONObject(text);
            Geometry geometry;
            JSONArray indices = json.optJSONArray("indices");
            if (indices != null) {
                short[] values = new short[indices.length()];
                // Each index is cast to short, so values above 32767 wrap to negatives; an index
                // of 40000 becomes -25536.
                for (int i = 0; i < values.length; i++) values[i] = (short) indices.getInt(i);
                geometry = new IndexedGeometry().setIndices(values);
            } else {
                geometry = new Geometry();
            }
            // vertices is the only required key: getJSONArray throws when it is absent, which
            // lands in the catch and yields null; the other arrays are set only when present.
            geometry.setVertices(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("vertices")));
            if (json.has("normals")) geometry.setNormals(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("normals")));
            if (json.has("uvs")) geometry.setUVs(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("uvs")));
            if (json.has("groups")) geometry.setGroups(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("groups")));
            if (json.has("boneIndices")) geometry.setBoneIndices(JSONUtils.jsonArrayToFloatArray(json.getJSONArray("boneIndices")));
            JSONArray bonesJSON = json.optJSONArray("bones");
            if (bonesJSON != null) {
                Bone[] bones = new Bone[bonesJSON.length()];
                for (int i = 0; i < bones.length; i++) {
                    JSONObject boneJSON = bonesJSON.getJSONObject(i);
                    // A bone with no parent key gets parent index -1; its position, quaternion and
                    // scale keep the Bone's own values unless the JSON gives them.
                    Bone bone = new Bone().setParentIndex((short) boneJSON.optInt("parent", -1));
                    bone.setName(boneJSON.optString("name"));
                    if (boneJSON.has("position")) bone.position.fromJSONArray(boneJSON.getJSONArray("position"));
                    if (boneJSON.has("quaternion")) bone.quaternion.fromJSONArray(boneJSON.getJSONArray("quaternion"));
                    if (boneJSON.has("scale")) bone.scale.fromJSONArray(boneJSON.getJSONArray("scale"));
                    bones[i] = bone;
                }
                geometry.setBones(bones);
            }
            // opt gives null when there is no tag key, so the tag is then null.
            geometry.setTag(json.opt("tag"));
            return geometry;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
