package com.pelmerio.bricks3dengine.core;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 * Triangle indices for glDrawElements: a short array, three per triangle. put(short[]) adopts
 * the array without copying, and array() is always exactly length() shorts long.
 */
public class ElementArrayBuffer {

    private short[] array = new short[0];
    private boolean needsUpdate;
    /**
     * The GL buffer object the renderer uploads these indices to; 0 until it creates one.
     */
    public int bufferId;

    public short[] array() {
        return array;
    }

    public int length() {
        return array.length;
    }

    public boolean isEmpty() {
        return array.length == 0;
    }

    public void put(short[] values) {
        array = values != null ? values : new short[0];
    }

    public void put(int index, short value) {
        array[index] = value;
    }

    public short get(int index) {
        return array[index];
    }

    /**
     * Removes count indices starting at index.
     */
    public void remove(int index, int count) {
        short[] result = Arrays.copyOf(array, array.length - count);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        array = result;
    }

    /**
     * Reverses the winding of every triangle, turning its front face to the other side.
     */
    public void flip() {
        for (int i = 0; i + 2 < array.length; i += 3) {
            short tmp = array[i + 1];
            array[i + 1] = array[i + 2];
            array[i + 2] = tmp;
        }
    }

    /**
     * Empties the indices and deletes the GL buffer object, as when the owner is destroyed.
     */
    public void clear() {
        array = new short[0];
        if (bufferId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
            bufferId = 0;
        }
    }

    /**
     * Comma-separated indices, as fromString reads them; empty when there are none.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) builder.append(',');
            builder.append(array[i]);
        }
        return builder.toString();
    }

    /**
     * Reads comma-separated indices.
     */
    public void fromString(String text) {
        String[] parts = text.trim().isEmpty() ? new String[0] : text.split(",");
        array = new short[parts.length];
        for (int i = 0; i < parts.length; i++) array[i] = (short) Integer.parseInt(parts[i].trim());
    }

    /**
     * Marks the indices as changed, so the renderer uploads them again.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

}
