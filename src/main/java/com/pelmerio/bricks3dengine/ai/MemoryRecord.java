package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * What an agent remembers of an entity it sensed: where and when.
 */
public class MemoryRecord {
    public final Vector3 lastSensedPosition = new Vector3();
    private final Object entity;
    private float lastSensedTime = -Float.MAX_VALUE;
    private Object tag;

    public MemoryRecord(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public float getLastSensedTime() {
        return lastSensedTime;
    }

    /**
     * Setting -Float.MAX_VALUE makes the record expire.
     */
    public void setLastSensedTime(float lastSensedTime) {
        this.lastSensedTime = lastSensedTime;
    }

    @SuppressWarnings("unchecked")
    public <T> T getTag() {
        return (T) tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
