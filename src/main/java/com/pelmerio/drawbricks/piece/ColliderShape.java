/*
 * Builds the collider for a piece: a geometry, an array of physics shapes, a mass taken from that
 * geometry's volume, and the collider type. Two constructors take a geometry or shapes directly.
 * The PieceView constructor picks a primitive, a convex polyhedron, a triangle mesh or
 * marker-based shapes by the piece's collider type. While it builds geometry it turns studs off
 * and halves the curve segments on the piece's shared PieceHelper, restores both in a finally
 * block, and falls back to a box of the view's size if any step throws.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.GeometrySimplifier;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CapsuleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

public class ColliderShape {

	/**
	 * Source of the mass and of the collider's visible form; it stays null when the collider type
	 * reaches the default branch, which gives a mass of zero.
	 */
	public final Geometry geometry;
	/**
	 * Null for NONE, for the default branch, and for MODEL when the piece has no collider markers.
	 */
	public final Shape[] shapes;
	/**
	 * Volume divided by 64², so a volume of 8192 gives a mass of 2.
	 */
	public final float mass;
	public final Piece.ColliderType type;

	/**
	 * Wraps any geometry as a single triangle-mesh collider.
	 */
	public ColliderShape(Geometry geometry) {
		this.geometry = geometry;
		this.shapes = new Shape[]{new TrimeshShape(geometry)};
		this.mass = computeMass(geometry);
		this.type = Piece.ColliderType.TRIMESH;
	}

	public ColliderShape(Piece.ColliderType type, Geometry geometry, Shape... shapes) {
		this.geometry = geometry;
		// The caller's array is stored by reference, so later changes to it show through this
		// collider.
		this.shapes = shapes;
		this.mass = computeMass(geometry);
		this.type = type;
	}

	/**
	 * Width, depth and height come from the view rather than the piece, and every branch below
	 * sizes its collider from them.
	 */
	public ColliderShape(PieceView pieceView) {
		this.type = pieceView.piece.getColliderType();

		short width = pieceView.width;
		short depth = pieceView.depth;
		short height = pieceView.height;

		PieceHelper helper = pieceView.piece.helper;

		// Both helper settings are saved so the finally block can put them back after generation.
		boolean enableStud = helper.enableStud;
		short curveSegments = helper.curveSegments;

		Geometry geometry = null;
		Shape[] shapes;

		// Disabling studs and halving the subdivision level to decrease the shape number of vertices
		helper.enableStud = false;
		// Integer halving, so 7 segments become 3; the helper is shared, so this change has to be
		// undone even when a branch throws.
		helper.curveSegments = (short) (curveSegments / 2);

		try {
			switch (type) {
				case NONE:
					// Two unit planes crossed at a right angle about Y and scaled to the view's
					// box give a geometry with no physics shape.
					geometry = new PlaneGeometry(1, 1).merge(new PlaneGeometry(1, 1).rotateY(1.5707964f)).scale(width, height, depth);
					shapes = null;
					break;
				case BOX:
					geometry = new BoxGeometry(width, height, depth);
					shapes = new Shape[]{
							new BoxShape(width, height, depth)
					};
					break;
				case SPHERE:
					// Radius is half the largest side, so width 16, height 24, depth 8 gives 12.
					int sphereRadius = Mathf.max(width, height, depth) / 2;
					geometry = new SphereGeometry(sphereRadius, 8, 4);
					shapes = new Shape[]{
							new SphereShape(sphereRadius)
					};
					break;
				case CAPSULE:
					// A piece deeper than it is tall gets a capsule lying along Z, made by turning
					// the upright one 90° about X, with radius from width and height; width 8,
					// height 8, depth 32 gives radius 4 and length 32. The last CapsuleShape
					// argument is 2 here and 1 in the upright case.
					if (depth > height) {
						int capsuleRadius = Math.max(width, height) / 2;
						int capsuleLength = depth;
						geometry = new CapsuleGeometry(capsuleRadius, capsuleLength, 8).rotateX(1.5707964f);
						shapes = new Shape[]{
								new CapsuleShape(capsuleRadius, capsuleLength, 2)
						};
					} else {
						int capsuleRadius = Math.max(width, depth) / 2;
						int capsuleLength = height;
						geometry = new CapsuleGeometry(capsuleRadius, capsuleLength, 8);
						shapes = new Shape[]{
								new CapsuleShape(capsuleRadius, capsuleLength, 1)
						};
					}
					break;
				case CYLINDER:
					// Radius comes from the larger horizontal side, so width 24 and depth 16 give
					// 12.
					int cylinderRadius = Math.max(width, depth) / 2;
					int cylinderHeight = height;
					geometry = new CylinderGeometry(cylinderRadius, cylinderRadius, cylinderHeight, 8);
					shapes = new Shape[]{
							new CylinderShape(cylinderRadius, cylinderHeight, 8)
					};
					break;
				case WHEEL:
					// The axis is turned onto X and the radius is cut by 4, so height 32 and depth
					// 32 give 12; the physics shape is a convex polyhedron of this same geometry.
					int wheelRadius = Math.max(height, depth) / 2 - 4;
					geometry = new CylinderGeometry(wheelRadius, wheelRadius, width, 12).rotateZ(1.5707964f);
					shapes = new Shape[]{new PolyhedronShape(geometry)};
					break;
				case MODEL:
					// The model is loaded before its markers are read; the geometry starts empty
					// and the marker helper merges each collider's hull or mesh into it.
					PieceHelper.loadModelGeometry(pieceView.piece);
					geometry = new Geometry();
					shapes = createColliderShapesFromMarkers(pieceView, geometry);
					break;
				case POLYHEDRON:
					// Instanced views rebuild the piece geometry and scale it by the view's
					// "config" attribute; other views clone their mesh geometry, because the
					// finally block clears the normals and UVs of whatever geometry ends up here.
					if (pieceView.piece instanceof TransformablePiece) {
						if (pieceView.useInstancedMesh) {
							Vector3 scale = new Vector3();
							((TransformablePiece) pieceView.piece).getScale((ContentValues) pieceView.getAttribute("config"), scale);
							geometry = pieceView.piece.createGeometry().scale(scale.x, scale.y, scale.z);
						} else {
							geometry = pieceView.viewMesh.getGeometry().clone();
						}
						// Only geometries with at least 100 vertices are simplified: density 0.5
						// for 100 to 200 vertices and 0.25 above that, so 150 vertices use 0.5 and
						// 300 use 0.25.
						if (geometry.vertices.count() >= 100) {
							float density = geometry.vertices.count() > 200 ? 0.25f : 0.5f;
							geometry = new GeometrySimplifier().simplify(geometry, density);
						}
					} else if (pieceView.piece instanceof FloorPiece) {
						// Floor pieces take their view mesh as it is, with no simplification or
						// mirroring.
						geometry = pieceView.viewMesh.getGeometry().clone();
					} else {
						geometry = pieceView.piece.createGeometry();
						// Mirror the geometry
						if (pieceView.piece.isMirrored()) geometry = geometry.mirrorX();
					}
					// The polyhedron is built from the final geometry, after any scaling,
					// simplification or mirroring.
					shapes = new Shape[]{new PolyhedronShape(geometry)};
					break;
				case TRIMESH:
					// Built while studs are off and the segment count is halved, so the mesh has
					// fewer triangles than the rendered piece.
					geometry = pieceView.piece.createGeometry();
					// Mirror the geometry
					if (pieceView.piece.isMirrored()) geometry = geometry.mirrorX();
					shapes = new Shape[]{new TrimeshShape(geometry)};
					break;
				default:
					// An unhandled type leaves geometry null, so the mass is 0.
					shapes = null;
			}
		} catch (Exception e) {
			// Falling back to a box collider
			geometry = new BoxGeometry(width, height, depth);
			shapes = new Shape[]{new BoxShape(width, height, depth)};
		} finally {
			// Restoring previous values
			helper.enableStud = enableStud;
			helper.curveSegments = curveSegments;

			// Only vertex positions are kept; normals and UVs are dropped from every result, the
			// fallback box included.
			if (geometry != null) {
				geometry.normals.clear();
				geometry.uvs.clear();
			}
		}

		// The final fields are set after the try because the catch block may replace geometry and
		// shapes; type is set first because the switch reads it.
		this.geometry = geometry;
		this.shapes = shapes;
		this.mass = computeMass(geometry);
	}

	/**
	 * Creates colliders for the view markers.
	 *
	 * @param pieceView The piece view to construct the colliders.
	 * @param geometry  The geometry that contains the full collider.
	 * @return The shapes created.
	 */
	public static Shape[] createColliderShapesFromMarkers(PieceView pieceView, Geometry geometry) {
		ArrayList<Marker> markers = pieceView.piece.getMarkers();

		QuickHull quickHull = new QuickHull();
		Vector3 scale = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null;

		// Determining the number of markers
		int markerLen = 0;

		// The first pass counts the collider markers and gives each one its index in the result
		// array, so every shape can be traced back to its marker.
		for (Marker marker : markers) {
			if (marker.name.equals("ColliderShape") || marker.name.equals("ColliderTrimesh")) {
				marker.shapeIndex = (byte) markerLen++;
			}
		}

		// With no collider markers the caller's geometry is left as it was.
		if (markerLen == 0) return null;

		Shape[] shapes = new Shape[markerLen];
		int shapeIndex = 0;

		// The second pass walks the markers in the same order, so shapeIndex matches the indices
		// given out above.
		for (Marker marker : markers) {
			// Scale the marker vertices when the view has a scale attribute
			float[] vertices = marker.vertices;

			if (scale != null) {
				// Scaling works on a copy, so the marker's own vertices stay unscaled for later
				// calls.
				vertices = marker.vertices.clone();
				float[] matrix = Matrix4.getInstance();
				Matrix4.makeScale(matrix, scale.x, scale.y, scale.z);
				Matrix4.applyToVector3Array(matrix, vertices, 0, vertices.length);
			}

			if (marker.name.equals("ColliderShape")) {
				// The one QuickHull object is reused, so its vertices, faces and geometry are read
				// before the next marker computes a new hull.
				quickHull.compute(vertices);
				shapes[shapeIndex] = new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false));
				shapes[shapeIndex].setTag(marker.tag);
				shapeIndex++;
				// Add the collider geometry to the full collider
				geometry.merge(quickHull.getGeometry(false));
			} else if (marker.name.equals("ColliderTrimesh")) {
				// Trimesh markers keep their vertex array as triangles, with no convex hull.
				shapes[shapeIndex] = new TrimeshShape(vertices);
				shapes[shapeIndex].setTag(marker.tag);
				shapeIndex++;
				// Add the collider geometry to the full collider
				geometry.merge(new Geometry().setVertices(vertices));
			}
		}

		return shapes;
	}

	/**
	 * Returns 0 when geometry is null; otherwise the geometry's volume divided by 4096.
	 */
	private static float computeMass(Geometry geometry) {
		// The mass is derived from the geometry volume
		// If the geometry was not provided, the mass will be zero
		return geometry != null ? (float) (geometry.getVolume() / Math.pow(64.0, 2)) : 0;
	}
}
