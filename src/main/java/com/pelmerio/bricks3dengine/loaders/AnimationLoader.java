package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.util.SparseArray;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads character animations from a raw JSON resource holding named animation sets (the format is
 * in notes/formats.md). Tracks are bound to bones by name; tracks of bones the skeleton lacks are
 * dropped.
 */
public class AnimationLoader {
    /**
     * Parsed resources by id, since every character reads the same file.
     */
    private static final SparseArray<JSONObject> cache = new SparseArray<>();

    /**
     * New animations of the set name, or an empty array when the resource has no such set.
     *
     * @throws IllegalArgumentException if the resource is not valid animation JSON.
     */
    public static Animation[] load(Context context, int resId, String name, Bone[] bones) {
        JSONObject sets;
        synchronized (cache) {
            sets = cache.get(resId);
            if (sets == null) {
                try {
                    sets = new JSONObject(FileUtils.readString(context, resId));
                } catch (JSONException | NullPointerException e) {
                    throw new IllegalArgumentException("Unreadable animation resource " + resId, e);
                }
                cache.put(resId, sets);
            }
        }
        JSONArray set = sets.optJSONArray(name);
        if (set == null) return new Animation[0];
        Animation[] animations = new Animation[set.length()];
        for (int i = 0; i < animations.length; i++) {
            JSONObject animation = set.optJSONObject(i);
            JSONArray tracks = animation.optJSONArray("tracks");
            ArrayList<AnimationObject> objects = new ArrayList<>();
            for (int t = 0; tracks != null && t < tracks.length(); t++) {
                JSONObject track = tracks.optJSONObject(t);
                int boneIndex = indexOf(bones, track.optString("bone"));
                if (boneIndex < 0) continue;
                JSONArray keys = track.optJSONArray("keyframes");
                AnimationKeyframe[] keyframes = new AnimationKeyframe[keys != null ? keys.length() : 0];
                for (int k = 0; k < keyframes.length; k++) {
                    JSONObject key = keys.optJSONObject(k);
                    keyframes[k] = new AnimationKeyframe((float) key.optDouble("time"),
                            key.has("position") ? new Vector3().fromJSONArray(key.optJSONArray("position")) : null,
                            key.has("quaternion") ? new Quaternion().fromJSONArray(key.optJSONArray("quaternion")) : null,
                            key.has("scale") ? new Vector3().fromJSONArray(key.optJSONArray("scale")) : null);
                }
                objects.add(new AnimationObject(boneIndex, keyframes));
            }
            animations[i] = new Animation(animation.optString("name"), (float) animation.optDouble("duration", 1),
                    objects.toArray(new AnimationObject[0]));
        }
        return animations;
    }

    private static int indexOf(Bone[] bones, String name) {
        for (int i = 0; i < bones.length; i++) {
            if (name.equals(bones[i].getName())) return i;
        }
        return -1;
    }
}
