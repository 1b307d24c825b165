package com.pelmerio.bricks3dengine.objects;

/**
 * Bit mask of the 32 layers an object (or physics body) belongs to. A camera draws an object only
 * when their masks share a layer; every mask starts on layer 0. The tree marks objects that
 * raycasts must skip with layer 27 and objects an outline pass draws with layer 30.
 */
public class Layers {
    private int mask = 1;

    public void set(int layer) {
        mask |= 1 << layer;
    }

    public void unset(int layer) {
        mask &= ~(1 << layer);
    }

    /**
     * Leaves no layer set and returns the mask it had, for setBits to restore.
     */
    public int clear() {
        int previous = mask;
        mask = 0;
        return previous;
    }

    public int getBits() {
        return mask;
    }

    public void setBits(int mask) {
        this.mask = mask;
    }

    public boolean isEnabled(int layer) {
        return (mask & (1 << layer)) != 0;
    }

    public boolean test(Layers layers) {
        return (mask & layers.mask) != 0;
    }
}
