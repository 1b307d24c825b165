package com.pelmerio.bricks3dengine.ai;

import java.util.ArrayList;

/**
 * An agent's short-term memory: a record per sensed entity, valid for a memory span of five seconds
 * after it was last sensed.
 */
public class MemorySystem {
    private final Agent owner;
    private final ArrayList<MemoryRecord> records = new ArrayList<>();
    // Long enough to outlast a detour whose path turns the agent away from what it chases, e.g.
    // round the end of a low wall.
    private final float memorySpan = 5;

    public MemorySystem(Agent owner) {
        this.owner = owner;
    }

    /**
     * A new record for the entity; the caller fills in what was sensed.
     */
    public synchronized MemoryRecord addRecord(Object entity) {
        MemoryRecord record = new MemoryRecord(entity);
        records.add(record);
        return record;
    }

    public synchronized boolean hasRecord(Object entity) {
        return findRecord(entity) != null;
    }

    public synchronized void removeRecord(Object entity) {
        records.remove(findRecord(entity));
    }

    /**
     * Drops the records not sensed within the memory span before time.
     */
    public synchronized void removeInvalidRecords(float time) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (!isValid(records.get(i), time)) records.remove(i);
        }
    }

    /**
     * The valid record sensed nearest to the owner, or null.
     */
    public synchronized MemoryRecord getCurrentValidRecord(float time) {
        MemoryRecord current = null;
        float nearest = Float.POSITIVE_INFINITY;
        for (MemoryRecord record : records) {
            float distance = record.lastSensedPosition.distanceToSq(owner.position);
            if (isValid(record, time) && distance < nearest) {
                current = record;
                nearest = distance;
            }
        }
        return current;
    }

    private boolean isValid(MemoryRecord record, float time) {
        return time - record.getLastSensedTime() <= memorySpan;
    }

    private MemoryRecord findRecord(Object entity) {
        for (MemoryRecord record : records) {
            if (record.getEntity() == entity) return record;
        }
        return null;
    }
}
