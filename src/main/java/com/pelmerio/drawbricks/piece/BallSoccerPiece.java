/*
 * Builds a soccer ball mesh from two truncated-icosahedron variants, assigned to material groups 0
 * and 1. Curved thin tubes are then laid along every edge of the polyhedron and merged into group
 * 0. createMaterial supplies one colour per group, defaulting to 0 and white. Scaling is uniform
 * between 1 and 8 in whole steps.
 */
package com.pelmerio.drawbricks.piece;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.geometries.TruncatedIcosahedronGeometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class BallSoccerPiece extends Piece {

    public BallSoccerPiece(@NonNull PieceHelper helper) {
        super(helper);

        this.scaleMode = ScaleMode.ALL_UNIFORM;
        this.colliderType = ColliderType.SPHERE;

        this.minScale = new Vector3(1);
        this.maxScale = new Vector3(8);
    }

    @Override
    public Geometry createGeometry() {
        // Integer half of the largest dimension, for example 64 → 32.
        int radius = Mathf.max(width, height, depth) / 2;
        Geometry geo1 = new TruncatedIcosahedronGeometry(radius, 1, 1);
        Geometry geo2 = new TruncatedIcosahedronGeometry(radius, 1, 2);

        // Geometry is created without UVs.
        geo1.uvs.clear();
        geo2.uvs.clear();

        // Convert to indexed to perform vertex normals computation.
        geo1 = geo1.toIndexed().removeDoubles().computeVertexNormals();
        geo2 = geo2.toIndexed().removeDoubles().computeVertexNormals();

        // Group 0 takes the first colour and group 1 the second, through setColors in
        // createMaterial.
        geo1.setGroups(0);
        geo2.setGroups(1);
        geo1.merge(geo2);

        float[] vertices = TruncatedIcosahedronGeometry.generateVertices();
        short[][] faces = TruncatedIcosahedronGeometry.getFaces();

        IndexedGeometry lines = new IndexedGeometry();
        Vector3 start = new Vector3();
        Vector3 end = new Vector3();
        Vector3 middle = new Vector3();
        // The tube radius is 1/64 of the ball radius, for example 32 → 0.5.
        float hw = radius * 0.015625f;

        // Pushes each raw polyhedron vertex onto the sphere of `radius`, so the tube ends sit at
        // the ball's surface.
        for (int i = 0; i < vertices.length; i += 3) {
            start.fromArray(vertices, i).setLength(radius).toArray(vertices, i);
        }

        // Generate line cylinders
        TupleDictionary<Void> edges = new TupleDictionary<>();

        for (short[] face : faces) {
            for (int i = 0; i < face.length; i++) {
                // Wraps the last corner back to the first to close the polygon.
                int next = (i + 1) % face.length;

                if (!edges.has(face[i], face[next])) {
                    edges.put(face[i], face[next], null);

                    start.fromArray(vertices, face[i] * 3);
                    end.fromArray(vertices, face[next] * 3);
                    middle.addVectors(start, end).multiply(0.5f);

                    // The chord's midpoint lies inside the sphere. Multiplying it by factor²
                    // pushes the Bézier control point outward, so the tube arcs over the surface
                    // instead of cutting through it. For example, a factor of 1.1 puts the control
                    // point at 1.21 times the midpoint.
                    float factor = start.length() / middle.length();
                    middle.multiply(factor * factor);

                    QuadraticBezierCurve3 curve = new QuadraticBezierCurve3(start, middle, end);
                    TubeGeometry tube = new TubeGeometry(curve, hw, 4, 8);
                    tube.uvs.clear();
                    lines.merge(tube);
                }
            }
        }

        // The tubes are welded and put in group 0, so they share the first colour.
        return geo1.merge(lines.removeDoubles().setGroups(0));
    }

    @NonNull
    @Override
    public Material createMaterial(@ColorInt int... colors) {
        // One colour for each of the two geometry groups, with defaults 0 and "#ffffff".
        @ColorInt int[] cls = PieceHelper.parseColors(new Object[]{0, "#ffffff"}, colors);

        Material material = super.createMaterial();
        material.setColors(cls);

        return material;
    }

    @Override
    public float getScaleStep() {
        // Steps of 1 within the 1–8 scale limits allow only whole-number sizes.
        return 1f;
    }

}
