package com.pelmerio.bricks3dengine.geometries;

/**
 * Which ends of an extruded or cylindrical geometry are closed.
 */
public enum CapFill {
    NONE, TOP, BOTTOM, BOTH;

    boolean hasTop() {
        return this == TOP || this == BOTH;
    }

    boolean hasBottom() {
        return this == BOTTOM || this == BOTH;
    }
}
