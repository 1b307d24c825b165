/*
 * Walks an SVG asset with an XmlPullParser and turns each path, rect, line, circle, ellipse or
 * polygon element into a Shape stored in an ArrayAssoc. Every start tag is checked, and other
 * element names produce nothing. Keys join the element's id, or "Shape" when the id is missing or
 * empty, with a running count of the shapes made so far, so repeated ids stay distinct. Parse and
 * read errors print a stack trace and give null.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.Shape;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SVGShapeLoader {

    /**
     * Gives 0 when the attribute is absent or is not a number, so a rect with no x and y starts at
     * the origin.
     */
    private static float getFloatAttribute(XmlPullParser parser, String name) {
        float result = 0.0f;
        try {
            String value = parser.getAttributeValue(null, name);
            if (value != null) result = Float.parseFloat(value);
        } catch (NumberFormatException ignore) {

        }
        return result;
    }

    /**
     * Loads a svg file as shapes.
     *
     * @param context  The application context.
     * @param filepath The relative path of the file in the assets folder.
     * @return An ArrayAssoc with the shapes.
     */
    public static ArrayAssoc<Shape> load(Context context, String filepath) {
        try (InputStream stream = context.getAssets().open(filepath)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // With namespace processing off, getName returns the tag as written, and attributes
            // are looked up with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            int eventType;
            String shapeType;
            Shape shape;
            String id;
            // One SVGPathParser is reused for every path element in the document.
            SVGPathParser pathParser = new SVGPathParser();
            eventType = parser.getEventType();
            ArrayAssoc shapes = new ArrayAssoc();
            // Counts only shapes actually created, not tags visited, so the suffixes run 0, 1, 2
            // without gaps.
            int shapeId = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    id = parser.getAttributeValue(null, "id");
                    if (id == null || id.isEmpty()) {
                        id = "Shape";
                    }
                    // Lowercased with a fixed locale so matching does not depend on device
                    // language, e.g. "RECT" matches "rect".
                    shapeType = parser.getName().toLowerCase(Locale.ENGLISH);
                    shape = null;
                    switch (shapeType) {
                        case "path":
                            String d = parser.getAttributeValue(null, "d");
                            shape = pathParser.parse(d);
                            break;
                        case "rect":
                            float x = getFloatAttribute(parser, "x");
                            float y = getFloatAttribute(parser, "y");
                            float width = getFloatAttribute(parser, "width");
                            float height = getFloatAttribute(parser, "height");
                            shape = new Shape();
                            // SVG gives a corner plus a size, while rect here takes two corners:
                            // x=10, y=20, width=30, height=5 becomes (10,20) to (40,25).
                            shape.rect(x, y, x + width, y + height);
                            break;
                        case "line":
                            float x1 = getFloatAttribute(parser, "x1");
                            float y1 = getFloatAttribute(parser, "y1");
                            float x2 = getFloatAttribute(parser, "x2");
                            float y2 = getFloatAttribute(parser, "y2");
                            shape = new Shape();
                            shape.moveTo(x1, y1);
                            shape.lineTo(x2, y2);
                            break;
                        case "circle":
                            float cx = getFloatAttribute(parser, "cx");
                            float cy = getFloatAttribute(parser, "cy");
                            float r = getFloatAttribute(parser, "r");
                            shape = new Shape();
                            // A circle is an ellipse with both radii equal to r.
                            shape.ellipse(cx, cy, r, r);
                            break;
                        case "ellipse":
                            cx = getFloatAttribute(parser, "cx");
                            cy = getFloatAttribute(parser, "cy");
                            float rx = getFloatAttribute(parser, "rx");
                            float ry = getFloatAttribute(parser, "ry");
                            shape = new Shape();
                            shape.ellipse(cx, cy, rx, ry);
                            break;
                        case "polygon":
                            // Points are split on single spaces into "x,y" pairs; the first pair
                            // starts the outline and each later pair adds a line segment to it.
                            String[] points = parser.getAttributeValue(null, "points").split(" ");
                            String[] coords = points[0].split(",");
                            shape = new Shape();
                            shape.moveTo(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));
                            for (int i = 1; i < points.length; ++i) {
                                coords = points[i].split(",");
                                shape.lineTo(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));
                            }
                            break;
                    }
                    if (shape != null) {
                        // Two elements with id "wall" become "wall-0" and "wall-1", and an unnamed
                        // third becomes "Shape-2".
                        shapes.put(id + "-" + shapeId, shape);
                        shapeId++;
                    }
                }
                // Text and end-tag events pass through here unchanged because only START_TAG
                // events are examined above.
                eventType = parser.next();
            }
            return shapes;
        } catch (XmlPullParserException | IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
