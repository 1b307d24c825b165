package com.pelmerio.bricks3dengine.extras.font;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Glyph metrics and outlines of a typeface, read through Android's text paths. Outlines come out
 * in Y-up coordinates: the first line's baseline is at y = 0 and later lines go down.
 */
public class Font {
    /**
     * Android exposes no units-per-em, so metrics are measured at this text size and that size is
     * the em.
     */
    private static final float UNITS_PER_EM = 1000;
    /**
     * Largest distance between an outline and its flattened polygon, as a fraction of the size.
     */
    private static final float FLATNESS = 0.005f;

    private final Typeface typeface;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<Character, Glyph> glyphs = new HashMap<>();

    public Font(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getUnitsPerEm() {
        return UNITS_PER_EM;
    }

    /**
     * Null when the typeface has no glyph for the character.
     */
    public synchronized Glyph getGlyphAt(char character) {
        Glyph glyph = glyphs.get(character);
        if (glyph != null) return glyph;
        String text = String.valueOf(character);
        if (!paint.hasGlyph(text)) return null;
        paint.setTextSize(UNITS_PER_EM);
        glyph = new Glyph(paint.measureText(text));
        glyphs.put(character, glyph);
        return glyph;
    }

    /**
     * Width of the widest line of the text at the given size.
     */
    public synchronized float measureText(String text, float size) {
        paint.setTextSize(size);
        float width = 0;
        for (String line : text.split("\n", -1)) width = Math.max(width, paint.measureText(line));
        return width;
    }

    /**
     * The filled outlines of the text at the given size, with holes (as in "o") attached to their
     * letters.
     */
    public synchronized ArrayList<Shape> generateShapes(String text, float size) {
        Shape shape = new Shape();
        for (ArrayList<Vector2> contour : contours(text, size)) {
            shape.moveTo(contour.get(0).x, contour.get(0).y);
            for (int i = 1; i < contour.size(); i++) shape.lineTo(contour.get(i).x, contour.get(i).y);
            shape.lineTo(contour.get(0).x, contour.get(0).y);
        }
        return shape.toShapes();
    }

    /**
     * Bounds of the text's outlines at the given size, with z = 0.
     */
    public synchronized Box3 computeBoundingBox(String text, float size) {
        Box3 box = new Box3();
        for (ArrayList<Vector2> contour : contours(text, size)) {
            for (Vector2 point : contour) box.expand(point.x, point.y, 0);
        }
        return box;
    }

    private ArrayList<ArrayList<Vector2>> contours(String text, float size) {
        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
        Path path = new Path();
        String[] lines = text.split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            Path linePath = new Path();
            paint.getTextPath(lines[l], 0, lines[l].length(), 0, l * lineHeight, linePath);
            path.addPath(linePath);
        }

        ArrayList<ArrayList<Vector2>> contours = new ArrayList<>();
        PathMeasure measure = new PathMeasure(path, true);
        do {
            Path segment = new Path();
            if (measure.getLength() == 0 || !measure.getSegment(0, measure.getLength(), segment, true)) continue;
            float[] points = segment.approximate(size * FLATNESS);
            ArrayList<Vector2> contour = new ArrayList<>();
            for (int i = 0; i + 2 < points.length; i += 3) {
                // Android's Y points down.
                Vector2 point = new Vector2(points[i + 1], -points[i + 2]);
                if (contour.isEmpty() || !point.isAlmostEquals(contour.get(contour.size() - 1))) contour.add(point);
            }
            if (contour.size() > 1 && contour.get(0).isAlmostEquals(contour.get(contour.size() - 1))) contour.remove(contour.size() - 1);
            if (contour.size() >= 3) contours.add(contour);
        } while (measure.nextContour());
        return contours;
    }
}
