/*
 * Builds a tilted pinball playfield from the shapes in an SVG file and merges it into the piece's
 * model geometry. Each shape's name, with numeric suffixes stripped, selects how the shape is
 * extruded and which vertex groups it gets. Each group index lines up with the entry at the same
 * position in the colors array, after two fixed entries for groups 0 and 1. Shapes that bring a
 * color also become Elements, which findElement searches by name prefix once getGeometry has built
 * the playfield.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.loaders.SVGShapeLoader;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PinballMachinePiece extends ModelPiece {

    /**
     * Tilt of the playfield, 6.5 degrees in radians (about 0.113). It is used both to rotate the
     * geometry and to rotate the offset applied before placing it at the Center marker.
     */
    public static final float ANGLE = Mathf.toRadians(6.5f);
    /**
     * Filled in SVG order while the playfield is built, so it stays empty until getGeometry first
     * creates the geometry.
     */
    public final ArrayList<Element> elements = new ArrayList<>();

    public PinballMachinePiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * Returns the first element in SVG order whose name starts with the prefix, or null if none
     * does. Element names carry a "-index" suffix, so "Bumper1" matches "Bumper1-7", and a shorter
     * prefix such as "Bumper" returns whichever bumper came first.
     */
    public Element findElement(String name) {
        for (Element element : elements) {
            if (element.name.startsWith(name)) return element;
        }
        return null;
    }

    @Override
    public Geometry getGeometry() {
        // Read before calling super, which may fill cachedGeometry. The playfield is merged only
        // when nothing was cached, so calls that find cached geometry do not merge it a second
        // time.
        boolean create = cachedGeometry == null;
        Geometry geometry = super.getGeometry();
        if (create) {
            geometry.merge(createPlayfieldGeometry());
        }
        return geometry;
    }

    private Geometry createPlayfieldGeometry() {
        Geometry resultGeometry = new Geometry();
        ArrayAssoc<Shape> shapes = SVGShapeLoader.load(helper.context, "minigames/pinball_machine.svg");
        // Removes an optional "_digits_" and then an optional "-digits" at the end of each key, so
        // "Wall_3_-2" and "Wall_4_" both become "Wall", while "Bumper1" keeps its trailing digit.
        Pattern pattern = Pattern.compile("(_[0-9]+_)?(\\-[0-9]+)?$");
        // The list index of each color is the group it paints: 0 and "#000000" cover groups 0 and
        // 1, which is why currentGroup starts at 2.
        ArrayList<Object> colorsFound = new ArrayList<>();
        colorsFound.add(0);
        colorsFound.add("#000000");
        // The next free group. It advances by one per color added, so it stays equal to
        // colorsFound's size: 2 and 2 at the start, 4 and 4 after the playfield.
        int currentGroup = 2;
        // -1 means no wall or slingshot has been seen yet. Later ones reuse the first one's groups
        // and add no colors or Elements.
        int wallModelGroup = -1;
        int slingshotModelGroup = -1;
        for (int i = 0; i < shapes.size(); i++) {
            String name = pattern.matcher(shapes.keyAt(i)).replaceAll("");
            Shape shape = shapes.valueAt(i);
            Object color = null;
            Object textColor = null;
            Geometry geometry = null;
            Box2 boundingBox = null;
            switch (name) {
                case "Playfield": {
                    color = 0;
                    textColor = "light";
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 6);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    options.useVertexGroups = true;
                    // The post-increment here and the increment after the switch advance
                    // currentGroup by two, matching the two colors added: 0 for group 2 and
                    // "light" for group 3.
                    options.groupOffset = currentGroup++;
                    geometry = new ShapeGeometry(shape.toShapes(), options);
                    break;
                }
                case "Floor": {
                    color = "light";
                    ShapeGeometry.Options options = new ShapeGeometry.Options(0, 1);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    // Flat cap lifted by 5, the same value most other parts pass as their first
                    // option.
                    geometry = new ShapeGeometry(shape, options).translateZ(5);
                    geometry.setGroups(currentGroup);
                    break;
                }
                case "Wall": {
                    // All walls share the group of the first one
                    if (wallModelGroup == -1) {
                        // Only the first wall sets a color, so only it adds a colors entry, an
                        // Element and a group step. Later walls leave currentGroup unchanged.
                        wallModelGroup = currentGroup;
                        color = "#546e7a";
                    }
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 6);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    geometry = new ShapeGeometry(shape.toShapes(), options);
                    geometry.setGroups(wallModelGroup);
                    break;
                }
                case "Barrier": {
                    color = "#546e7a";
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 3);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    geometry = new ShapeGeometry(shape, options);
                    geometry.setGroups(currentGroup);
                    break;
                }
                case "Bumper1":
                case "Bumper2": {
                    boundingBox = shape.computeBoundingBox();
                    // Takes the box width; the border adds 0.875 to it. For a width of 7 the
                    // border is 7.875, so the first part is scaled by 7/7.875 ≈ 0.889 and the
                    // second by 7.875/7 = 1.125, in x and y only.
                    float bumperRadius = boundingBox.getSize().x;
                    float borderRadius = bumperRadius + 0.875f;
                    float radScale1 = bumperRadius / borderRadius;
                    float radScale2 = borderRadius / bumperRadius;
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 12);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    ShapeGeometry geometry1 = new ShapeGeometry(shape, options);
                    geometry1.scale(radScale1, radScale1, 1);
                    geometry1.setGroups(currentGroup++);
                    // 4.125 shifted up by 0.875 ends at 5, the value the first part uses, and this
                    // part takes the next group for the text color.
                    options = new ShapeGeometry.Options(4.125f, 12);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    Geometry geometry2 = new ShapeGeometry(shape, options).translateZ(0.875f);
                    geometry2.scale(radScale2, radScale2, 1);
                    geometry2.setGroups(currentGroup);
                    // geometry1 holds group g and geometry2 group g+1. The colors are added in
                    // that same order, and the Element records g+1.
                    geometry1.merge(geometry2);
                    color = name.equals("Bumper2") ? "#00c853" : "#fbc02d";
                    textColor = "#ffffff";
                    geometry = geometry1;
                    break;
                }
                case "FlipperPivotL":
                case "FlipperPivotR": {
                    color = "#546e7a";
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 12);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    geometry = new ShapeGeometry(shape, options);
                    geometry.setGroups(currentGroup);
                    break;
                }
                case "FlipperL":
                case "FlipperR": {
                    ShapeGeometry.Options options = new ShapeGeometry.Options(4.125f, 3);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    options.useVertexGroups = true;
                    // Groups start at currentGroup; the increment below and the one after the
                    // switch reserve two, one for white and one for the text color.
                    options.groupOffset = currentGroup;
                    geometry = new ShapeGeometry(shape.toShapes(), options).translateZ(0.875f);
                    color = "#ffffff";
                    textColor = "#546e7a";
                    currentGroup++;
                    break;
                }
                case "Hole": {
                    color = 0;
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 1);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    geometry = new ShapeGeometry(shape, options);
                    geometry.setGroups(currentGroup);
                    break;
                }
                case "SpringCap1":
                case "SpringCap2": {
                    // A degenerate triangle made of three copies of the box center at height 2.5.
                    // It covers no area but carries the group, and the bounding box goes into the
                    // Element.
                    geometry = new Geometry();
                    boundingBox = shape.computeBoundingBox();
                    Vector2 center = boundingBox.getCenter();
                    geometry.setVertices(center.x, center.y, 2.5f, center.x, center.y, 2.5f, center.x, center.y, 2.5f);
                    geometry.setNormals(0, 0, 1, 0, 0, 1, 0, 0, 1);
                    geometry.setGroups(currentGroup);
                    color = "#546e7a";
                    break;
                }
                case "Ball": {
                    geometry = new Geometry();
                    boundingBox = shape.computeBoundingBox();
                    Vector2 center = boundingBox.getCenter();
                    geometry.setVertices(center.x, center.y, 2.5f, center.x, center.y, 2.5f, center.x, center.y, 2.5f);
                    geometry.setNormals(0, 0, 1, 0, 0, 1, 0, 0, 1);
                    geometry.setGroups(currentGroup);
                    color = "#ffffff";
                    break;
                }
                case "Slingshot": {
                    // All slingshots share the groups of the first one
                    int nextGroup;
                    if (slingshotModelGroup == -1) {
                        nextGroup = currentGroup + 1;
                        color = "#ff3d00";
                        textColor = "#546e7a";
                    } else {
                        // Later slingshots build with the first one's offset, then currentGroup is
                        // restored from nextGroup. For example, the first at 10 leaves 12; a later
                        // one seen at 15 builds at 10 and leaves 15.
                        nextGroup = currentGroup;
                        currentGroup = slingshotModelGroup;
                    }
                    ShapeGeometry.Options options = new ShapeGeometry.Options(5, 2);
                    options.capFill = CapFill.TOP;
                    options.useUVs = false;
                    options.useVertexGroups = true;
                    options.groupOffset = currentGroup;
                    geometry = new ShapeGeometry(shape.toShapes(), options);
                    slingshotModelGroup = currentGroup;
                    currentGroup = nextGroup;
                    break;
                }
            }
            if (geometry != null) {
                // Each part is converted to indexed form and vertex-merged before it joins the
                // result.
                geometry = geometry.toIndexed().mergeVertices(45);
                resultGeometry.merge(geometry);
                if (color != null) colorsFound.add(color);
                if (textColor != null) colorsFound.add(textColor);
                // Only shapes that added a color get an Element. Its group is the last group the
                // shape used (the text-color group for two-color shapes), and the increment then
                // moves past it.
                if (color != null || textColor != null) {
                    elements.add(new Element(name + "-" + i, currentGroup, boundingBox));
                    currentGroup++;
                }
            }
        }
        // Replaces the inherited colors with the collected list, indexed by group.
        colors = colorsFound.toArray(new Object[0]);
        // A quarter turn about X plus the tilt stands the SVG's XY plane up, then center() moves
        // the bounds' center to the origin.
        resultGeometry.rotateX(ANGLE + (float) (Math.PI / 2)).center();
        Quaternion quaternion = new Quaternion().setFromAxisAngle(Vector3.right, ANGLE);
        // Rotating (0, 2.5, 0) by the tilt gives about (0, 2.484, 0.283). Subtracting it from the
        // Center marker's center gives the final translation.
        Vector3 offset = new Vector3(0, 2.5f, 0).applyQuaternion(quaternion);
        Vector3 translation = getMarkerByName("Center").getCenter().sub(offset);
        return resultGeometry.translate(translation.x, translation.y, translation.z);
    }

    /**
     * group is the colors index of the shape's last group. boundingBox is set only for bumpers,
     * spring caps and the ball, and is null for every other shape.
     */
    public static class Element {

        private Element(String name, int group, Box2 boundingBox) {
            this.name = name;
            this.group = group;
            this.boundingBox = boundingBox;
        }

        public final String name;
        public final int group;
        public final Box2 boundingBox;
    }
}
