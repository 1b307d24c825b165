package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed 2D outline with holes, as filled or extruded by ShapeGeometry.
 */
public class Shape extends Path {
    /**
     * Points per curve used when outlines are compared in {@link #toShapes()}.
     */
    private static final int SPLIT_DIVISIONS = 12;

    protected final ArrayList<Path> holes = new ArrayList<>();

    public Shape() {
    }

    public void setHoles(List<? extends Path> holes) {
        this.holes.clear();
        this.holes.addAll(holes);
    }

    public void addHole(Path hole) {
        holes.add(hole);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ArrayList<Vector2>> getHolesPoints(int divisions) {
        ArrayList<ArrayList<Vector2>> points = new ArrayList<>();
        for (Path hole : holes) points.add(hole.getPoints(divisions));
        return points;
    }

    @Override
    public Shape rect(float x1, float y1, float x2, float y2) {
        super.rect(x1, y1, x2, y2);
        return this;
    }

    @Override
    public Shape stroke(float x1, float y1, float x2, float y2, float width) {
        super.stroke(x1, y1, x2, y2, width);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Box2 computeBoundingBox() {
        return new Box2().setFromPoints(getPoints());
    }

    /**
     * Splits the outline into its sub-paths (a new one starts wherever a curve does not begin at
     * the end of the one before) and nests them: a sub-path inside an even number of others is a
     * solid shape, one inside an odd number is a hole of the innermost solid around it. Holes this
     * shape already has go to the solid that contains them.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Shape> toShapes() {
        ArrayList<Path> paths = new ArrayList<>();
        Path path = null;
        Vector2 end = null;
        for (Curve curve : curves) {
            Vector2 start = (Vector2) curve.getPoint(0);
            if (path == null || !start.isAlmostEquals(end)) {
                path = new Path();
                paths.add(path);
            }
            path.curves.add(curve);
            end = (Vector2) curve.getPoint(1);
        }

        ArrayList<ArrayList<Vector2>> outlines = new ArrayList<>();
        for (Path p : paths) outlines.add(p.getPoints(SPLIT_DIVISIONS));

        int[] depth = new int[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            for (int j = 0; j < paths.size(); j++) {
                if (i != j && outlines.get(j).size() > 2 && ShapeUtils.isPointInPolygon(outlines.get(i).get(0), outlines.get(j))) depth[i]++;
            }
        }

        ArrayList<Shape> shapes = new ArrayList<>();
        ArrayList<Integer> solids = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (depth[i] % 2 != 0) continue;
            Shape shape = new Shape();
            shape.curves.addAll(paths.get(i).curves);
            shape.currentPoint.copy(paths.get(i).currentPoint);
            shapes.add(shape);
            solids.add(i);
        }
        if (shapes.isEmpty()) return shapes;

        for (int i = 0; i < paths.size(); i++) {
            if (depth[i] % 2 != 0) container(shapes, solids, outlines, depth, outlines.get(i).get(0)).addHole(paths.get(i));
        }
        for (Path hole : holes) {
            ArrayList<Vector2> points = hole.getPoints(SPLIT_DIVISIONS);
            container(shapes, solids, outlines, depth, points.isEmpty() ? null : points.get(0)).addHole(hole);
        }
        return shapes;
    }

    /**
     * The deepest solid containing the point, or the first solid when none does.
     */
    private static Shape container(ArrayList<Shape> shapes, ArrayList<Integer> solids, ArrayList<ArrayList<Vector2>> outlines, int[] depth, Vector2 point) {
        Shape best = shapes.get(0);
        int bestDepth = -1;
        for (int s = 0; s < solids.size() && point != null; s++) {
            int i = solids.get(s);
            if (depth[i] > bestDepth && outlines.get(i).size() > 2 && ShapeUtils.isPointInPolygon(point, outlines.get(i))) {
                best = shapes.get(s);
                bestDepth = depth[i];
            }
        }
        return best;
    }
}
