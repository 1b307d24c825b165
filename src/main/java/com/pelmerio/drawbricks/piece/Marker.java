/*
 * Describes a named marker from a model. A marker is either a line segment, when it has exactly
 * six floats, or a set of triangle vertices, and from this shape it derives a center, a direction
 * and a radius. The constructor parses group numbers, a parent index, a name and a tag out of the
 * raw name. compareTo orders markers by their first group when both have groups, and by name
 * otherwise.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

public class Marker implements Comparable<Marker> {
    public final String name;
    public final String tag;
    public final float[] vertices;

    /**
     * Numbers from the bracketed list in the raw name, or null when the name has no brackets.
     */
    public final byte[] groups;
    /**
     * Number from the braces in the raw name, or -1 when there are none.
     */
    public final byte parentIndex;
    private final Line3 line;

    public byte boneIndex = -1;
    public byte shapeIndex = -1;

    public Marker(String name, FloatList vertices) {
        if (name != null) {
            // Example: "Marker2[1,3]{0}-Wheel-Left" gives groups {1,3} and parentIndex 0. Removing
            // the prefix leaves "Wheel-Left", so name is "Wheel" and tag is "Left". Only the first
            // two dash-separated parts are kept.
            groups = name.contains("[") && name.contains("]") ? parseGroups(name) : null;
            parentIndex = name.contains("{") && name.contains("}") ? parseParentIndex(name) : -1;

            name = name.replaceFirst("Marker[0-9]*(\\[[0-9,]+\\])?(\\{[0-9]+\\})?\\-", "");
            if (name.contains("-")) {
                String[] split = name.split("\\-");
                this.name = split[0];
                tag = split[1];
            } else {
                this.name = name;
                tag = "";
            }
        } else {
            this.name = "";
            groups = null;
            parentIndex = -1;
            tag = "";
        }

        // Exactly six floats form a segment, and vertices is then null. Any other count is kept as
        // a raw vertex array, and line is null.
        if (vertices.size() == 6) {
            this.line = new Line3();
            this.line.start.set(vertices.get(0), vertices.get(1), vertices.get(2));
            this.line.end.set(vertices.get(3), vertices.get(4), vertices.get(5));
            this.vertices = null;
        } else {
            this.line = null;
            this.vertices = vertices.toArray();
        }
    }

    public Vector3 getDirection() {
        return getDirection(new Vector3());
    }

    public Vector3 getDirection(Vector3 out) {
        if (line != null) {
            return line.getDirection(out);
        }
        // For a vertex marker, the direction is the normal of the triangle formed by the first
        // three vertices, so at least nine floats are needed.
        Triangle.computeNormal(new Vector3().fromArray(vertices, 0), new Vector3().fromArray(vertices, 3), new Vector3().fromArray(vertices, 6), out);
        return out;
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    public Vector3 getCenter(Vector3 out) {
        if (line != null) {
            return line.getCenter(out);
        }
        // Center and radius come from the axis-aligned bounding box of all vertices, rebuilt on
        // every call.
        return new Box3().setFromArray(vertices).getCenter(out);
    }

    public float getRadius() {
        if (line != null) {
            return line.getRadius();
        }
        return new Box3().setFromArray(vertices).getRadius();
    }

    public float getSize() {
        return getRadius() * 2;
    }

    private static byte[] parseGroups(String name) {
        final String content = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
        String[] splitGroups = content.split(",");
        byte[] groups = new byte[splitGroups.length];
        for (int i = 0; i < groups.length; i++) {
            // Byte.parseByte throws NumberFormatException for an entry that is not a number or
            // lies outside -128..127, such as "[1,200]".
            groups[i] = Byte.parseByte(splitGroups[i]);
        }
        return groups;
    }

    private static byte parseParentIndex(String name) {
        final String content = name.substring(name.indexOf("{") + 1, name.indexOf("}"));
        return Byte.parseByte(content);
    }

    @Override
    public int compareTo(Marker marker) {
        if (groups != null && marker.groups != null) {
            // Only the first group is compared, so {1,5} and {1,2} compare as equal.
            return Byte.compare(groups[0], marker.groups[0]);
        }
        return name.compareTo(marker.name);
    }
}
