/*
 * Draws lines from a geometry's vertex list with a LineMaterial, using either the LINES or the
 * LINE_STRIP draw mode. The constructors build a new Geometry from six coordinates, two points, a
 * point array or list, or a raw float array, or they take an existing geometry. set replaces the
 * vertices with a single segment, and clone shares the geometry and material with the copy.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

public class Line extends Object3D {
    private DrawMode drawMode;
    private LineMaterial material;

    {
        drawMode = DrawMode.LINES;
    }

    /**
     * Leaves geometry and material unset.
     */
    public Line() {
    }

    public Line(float x1, float y1, float z1, float x2, float y2, float z2, LineMaterial material) {
        super();
        this.geometry = new Geometry();
        this.geometry.setVertices(x1, y1, z1, x2, y2, z2);
        this.material = material;
    }

    public Line(Geometry geometry, LineMaterial material) {
        super();
        this.geometry = geometry;
        this.material = material;
    }

    public Line(float[] vertices, LineMaterial material) {
        super();
        this.geometry = new Geometry();
        this.geometry.setVertices(vertices);
        this.material = material;
    }

    public Line(Vector3[] points, LineMaterial material) {
        super();
        // Flattens the points into x, y, z triples; for two points that is 6 floats, with the
        // second point at offsets 3 to 5.
        final float[] vertices = new float[points.length * 3];
        for (int i = 0; i < points.length; i++) {
            Vector3 vector = points[i];
            int offset = i * 3;
            vertices[offset + 0] = vector.x;
            vertices[offset + 1] = vector.y;
            vertices[offset + 2] = vector.z;
        }
        this.geometry = new Geometry();
        this.geometry.setVertices(vertices);
        this.material = material;
    }

    public Line(List<Vector3> points, LineMaterial material) {
        // Converts the list to an array and reuses the array constructor.
        this(points.toArray(new Vector3[0]), material);
    }

    public Line(Vector3 start, Vector3 end, LineMaterial material) {
        this(start.x, start.y, start.z, end.x, end.y, end.z, material);
    }

    @Override
    public DrawMode getDrawMode() {
        return drawMode;
    }

    /**
     * true selects LINE_STRIP and false selects LINES.
     */
    public Line setLineStrip(boolean lineStrip) {
        this.drawMode = lineStrip ? DrawMode.LINE_STRIP : DrawMode.LINES;
        return this;
    }

    public void set(float x1, float y1, float z1, float x2, float y2, float z2) {
        // Requires a geometry to be set already, and it replaces all existing vertices with one
        // segment.
        this.geometry.setVertices(x1, y1, z1, x2, y2, z2);
    }

    public void set(Vector3 start, Vector3 end) {
        set(start.x, start.y, start.z, end.x, end.y, end.z);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public void setMaterial(LineMaterial material) {
        this.material = material;
    }

    @Override
    public Object3D copy(Object3D object) {
        super.copy(object);

        // When copying from a non-line, the current draw mode is kept.
        if (!(object instanceof Line)) return this;
        Line line = (Line) object;
        this.drawMode = line.drawMode;
        return this;
    }

    @Override
    public Object3D clone() {
        // The clone receives the same geometry and material objects rather than copies, and then
        // takes the draw mode and base state from this line.
        return new Line(geometry, material).copy(this);
    }
}
