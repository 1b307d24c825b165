/*
 * Generates a hollow tapered cone. A ring with a wall 8 units thick is extruded into a body of
 * height−8 and an 8-unit base, the two are stacked, and every vertex above the centre is pulled in
 * toward the axis. Scaling is horizontally uniform between 2 and 4, and the piece collides as a
 * cylinder.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ConeHollowPiece extends Piece {

	public ConeHollowPiece(PieceHelper helper) {
		super(helper);
		this.scaleMode = ScaleMode.HORIZONTAL_UNIFORM;
		this.minScale = new Vector3(2, 1, 2);
		this.maxScale = new Vector3(4);
		this.colliderType = ColliderType.CYLINDER;
	}

	@Override
	public Geometry createGeometry() {
		final short radius = (short) (Math.max(width, depth) / 2);
		// The top radius is about half the base radius: width 32 gives radius 16, top radius 8 and
		// a scale of 0.5.
		final float topRadius = Math.max(width, depth) * 0.25f;

		Shape shape = new Shape();
		shape.arc(0, 0, radius, 0, 6.2831855f, false);

		Path path = new Path();
		path.arc(0, 0, radius - 8, 0, 6.2831855f, false);
		shape.addHole(path);

		Geometry geo1 = new ShapeGeometry(shape, height - 8, helper.curveSegments);
		geo1.rotateX(-1.5707964f).center();

		Geometry geo2 = new ShapeGeometry(shape, 8, helper.curveSegments);
		geo2.rotateX(-1.5707964f);

		Geometry geometry = geo1.merge(geo2.alignTo(geo1, null, Geometry.AlignMode.NEGATIVE, null)).center();

		float scale = topRadius / radius;
		Vector3 vertex = new Vector3();

		// Only vertices with y>0 are narrowed, so the top ring shrinks while the base keeps its
		// full radius.
		for (int i = 0; i < geometry.vertices.count(); i++) {
			vertex.fromArrayBuffer(geometry.vertices, i);

			if (vertex.y > 0) {
				geometry.vertices.set(i, vertex.x * scale, vertex.y, vertex.z * scale);
			}
		}

		// After centring, −height/2+8 is the height where the 8-unit base meets the body.
		Plane plane = new Plane(Vector3.up, new Vector3(0, -height / 2 + 8, 0));
		geometry.computeVertexNormals();
		geometry.uvs.clear();
		return geometry.toIndexed().mergeVertices(35, new Plane[]{plane});
	}
}
