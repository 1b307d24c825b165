package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the triangle offsets of a geometry (0, 3, 6…): offsets into the index buffer of an
 * indexed geometry, or first-vertex numbers of a non-indexed one.
 */
public class GeometryIterator implements Iterator<Integer> {
    private final int length;
    private int offset;

    public GeometryIterator(Geometry geometry) {
        ElementArrayBuffer indices = geometry.getIndices();
        length = indices != null ? indices.length() : geometry.vertices.count();
    }

    @Override
    public boolean hasNext() {
        return offset + 2 < length;
    }

    @Override
    public Integer next() {
        if (!hasNext()) throw new NoSuchElementException();
        int current = offset;
        offset += 3;
        return current;
    }
}
