package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Quaternion;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An AI entity with a pose, named tags for its owner's state, and the object (a physics body) it
 * stands for. Tags may be read and written from several threads.
 */
public class Agent {
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    private final Object syncObject;
    private final ConcurrentHashMap<String, Object> tags = new ConcurrentHashMap<>();

    public Agent(Object syncObject) {
        this.syncObject = syncObject;
    }

    @SuppressWarnings("unchecked")
    public <T> T getSyncObject() {
        return (T) syncObject;
    }

    /**
     * The tag with the key, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTag(String key) {
        return (T) tags.get(key);
    }

    /**
     * The tag with the key, or defaultValue when it is not set.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTag(String key, T defaultValue) {
        Object value = tags.get(key);
        return value != null ? (T) value : defaultValue;
    }

    /**
     * A null value removes the tag.
     */
    public void setTag(String key, Object value) {
        if (value == null) tags.remove(key);
        else tags.put(key, value);
    }

    /**
     * The facing direction, the local +Z axis.
     */
    public Vector3 getDirection(Vector3 target) {
        return target.set(0, 0, 1).applyQuaternion(quaternion);
    }
}
