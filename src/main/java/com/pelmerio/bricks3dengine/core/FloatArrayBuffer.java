package com.pelmerio.bricks3dengine.core;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Arrays;
import java.util.List;

/**
 * A vertex attribute: a float array read as items of itemSize floats (3 for positions, 2 for
 * UVs…), with the flags the renderer reads when uploading it. put(float[]) adopts the array
 * without copying, and array() is always exactly length() floats long.
 */
public class FloatArrayBuffer {

    private int itemSize;
    private float[] array = new float[0];
    private boolean needsUpdate;
    private boolean dynamic;
    private int divisor;
    /**
     * The GL buffer object the renderer uploads these values to; 0 until it creates one.
     */
    public int bufferId;

    public FloatArrayBuffer(int itemSize) {
        this.itemSize = itemSize;
    }

    public int getItemSize() {
        return itemSize;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public float[] array() {
        return array;
    }

    /**
     * @return The number of floats.
     */
    public int length() {
        return array.length;
    }

    /**
     * @return The number of items.
     */
    public int count() {
        return array.length / itemSize;
    }

    public boolean isEmpty() {
        return array.length == 0;
    }

    public void put(float[] values) {
        array = values != null ? values : new float[0];
    }

    public void put(int index, float value) {
        array[index] = value;
    }

    /**
     * Writes values from the start of item index on.
     */
    public void put(int item, float... values) {
        System.arraycopy(values, 0, array, item * itemSize, values.length);
    }

    /**
     * Appends values at the end.
     */
    public void addAll(float... values) {
        float[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        array = result;
    }

    /**
     * @return A copy of the floats of items start (inclusive) to end (exclusive).
     */
    public float[] array(int start, int end) {
        return Arrays.copyOfRange(array, start * itemSize, end * itemSize);
    }

    public float get(int index) {
        return array[index];
    }

    public float getX(int item) {
        return array[item * itemSize];
    }

    public float getY(int item) {
        return array[item * itemSize + 1];
    }

    public float getZ(int item) {
        return array[item * itemSize + 2];
    }

    public float getW(int item) {
        return array[item * itemSize + 3];
    }

    public void setX(int item, float value) {
        array[item * itemSize] = value;
    }

    public void setY(int item, float value) {
        array[item * itemSize + 1] = value;
    }

    public void setZ(int item, float value) {
        array[item * itemSize + 2] = value;
    }

    public void setW(int item, float value) {
        array[item * itemSize + 3] = value;
    }

    public void set(int item, float x, float y) {
        setX(item, x);
        setY(item, y);
    }

    public void set(int item, float x, float y, float z) {
        set(item, x, y);
        setZ(item, z);
    }

    /**
     * Removes item index; later items move down.
     */
    public void remove(int item) {
        float[] result = Arrays.copyOf(array, array.length - itemSize);
        System.arraycopy(array, (item + 1) * itemSize, result, item * itemSize, array.length - (item + 1) * itemSize);
        array = result;
    }

    public void clear() {
        clear(true);
    }

    /**
     * Empties the values; with deleteBuffer, the GL buffer object goes too, as when the owner is
     * destroyed, rather than being kept for the next upload.
     */
    public void clear(boolean deleteBuffer) {
        array = new float[0];
        if (deleteBuffer && bufferId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
            bufferId = 0;
        }
    }

    /**
     * From a list of vectors, each written as its 2 or 3 components.
     */
    public void fromList(List<? extends Vector<?>> list) {
        FloatList values = new FloatList();
        for (Vector<?> vector : list) {
            if (vector instanceof Vector3) {
                Vector3 v = (Vector3) vector;
                values.add(v.x, v.y, v.z);
            } else {
                Vector2 v = (Vector2) vector;
                values.add(v.x, v.y);
            }
        }
        array = values.toArray();
    }

    /**
     * Reads comma-separated floats, as written by toString.
     */
    public void fromString(String text) {
        String[] parts = text.trim().isEmpty() ? new String[0] : text.split(",");
        array = new float[parts.length];
        for (int i = 0; i < parts.length; i++) array[i] = Float.parseFloat(parts[i].trim());
    }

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
     * Copies the values and the flags of source.
     */
    public FloatArrayBuffer copy(FloatArrayBuffer source) {
        array = source.array.clone();
        dynamic = source.dynamic;
        divisor = source.divisor;
        needsUpdate = true;
        return this;
    }

    @Override
    public FloatArrayBuffer clone() {
        return new FloatArrayBuffer(itemSize).copy(this);
    }

    /**
     * Marks the values as changed, so the renderer uploads them again.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * A hint that the values change often (GL_DYNAMIC_DRAW rather than GL_STATIC_DRAW).
     */
    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * For instanced drawing: 0 advances per vertex, n once every n instances.
     */
    public void setDivisor(int divisor) {
        this.divisor = divisor;
    }

    public int getDivisor() {
        return divisor;
    }

}
