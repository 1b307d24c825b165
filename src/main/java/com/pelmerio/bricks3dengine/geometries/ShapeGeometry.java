/*
 * Builds a non-indexed triangle mesh from one or more 2D shapes. When depth is zero or negative it
 * is a flat fill at z = 0; otherwise it is an extruded solid with optional rounded bevels. Each
 * shape may first be replaced by its stroked outline, then its contour and holes are joined into
 * one point list and triangulated with Earcut. Builder stacks rings of offset copies of those
 * points along z in inVertices, and cap triangles and side-wall quads copy positions from those
 * rings into outVertices, along with planar UVs and group values. Normals are computed last from
 * the finished triangles.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.Earcut;
import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Output triangles are listed three vertices at a time with no index buffer, so a corner shared by
 * several triangles is repeated once for each of them.
 */
public class ShapeGeometry extends Geometry {
	/**
	 * Defines the depth, the cap fill and whether a uvs, vertex groups or not will be built.
	 */
	public static class Options {
		/**
		 * Extrusion length along +z; zero or a negative value selects the flat branch, which
		 * writes one z = 0 layer only, and its reciprocal scales the side-wall v coordinate.
		 */
		public final float depth;

		/**
		 * This defines how many points should be used in the contour of a shape.
		 */
		public final int curveSegments;

		/**
		 * Filled the ends with 2 shapes (caps) and connect them by a depth (side walls).
		 * Default is {@link CapFill#BOTH}. If set to {@link CapFill#BOTTOM} no caps will be added to top. Additionally, if set to
		 * {@link CapFill#NONE} no shapes are added to back or front.
		 */
		public CapFill capFill = CapFill.BOTH;

		/**
		 * Number of segments of subdivisions. Default is 0.
		 */
		public int bevelSegments = 0;

		/**
		 * The height of shape path bevel. Default is 4.
		 */
		public float bevelSize = 4;

		/**
		 * The shape path width. Default is 0.
		 */
		public float strokeWidth = 0;

		/**
		 * The shape path cap style. Default is {@link PathStroke.CapStyle#BUTT}.
		 */
		public PathStroke.CapStyle strokeCapStyle = PathStroke.CapStyle.BUTT;

		/**
		 * The shape path join style. Default is {@link PathStroke.JoinStyle#MITER}.
		 */
		public PathStroke.JoinStyle strokeJoinStyle = PathStroke.JoinStyle.MITER;

		/**
		 * The distance from the shape border that the bevel starts. Default is 0.
		 */
		public float bevelOffset = 0;

		/**
		 * The offset applied to the vertex groups. Default is 0.
		 */
		public float groupOffset = 0;

		/**
		 * When set, each cap vertex gets groupOffset and each side-wall vertex gets 1 +
		 * groupOffset in the groups array; the flat branch writes no group values.
		 */
		public boolean useVertexGroups = false;
		/**
		 * When cleared, outUVs stays null and every UV step is skipped.
		 */
		public boolean useUVs = true;

		/**
		 * Reciprocals of the current shape's bounding-box width and height and of depth;
		 * recomputed for each shape in addShape and read by the UV helpers.
		 */
		private Vector3 uvScale;

		public Options(float depth, int curveSegments) {
			this.depth = depth;
			this.curveSegments = curveSegments;
		}

		public Options(float depth) {
			// Defaults to 12 curve segments.
			this(depth, 12);
		}
	}

	public ShapeGeometry(Shape shape, float depth) {
		this(shape, new Options(depth));
	}

	public ShapeGeometry(Shape shape, float depth, int curveSegments) {
		this(shape, new Options(depth, curveSegments));
	}

	public ShapeGeometry(Shape shape, Options options) {
		this(Collections.singletonList(shape), options);
	}

	public ShapeGeometry(List<Shape> shapes, float depth) {
		this(shapes, new Options(depth));
	}

	public ShapeGeometry(List<Shape> shapes, float depth, int curveSegments) {
		this(shapes, new Options(depth, curveSegments));
	}

	/**
	 * All shapes share one Builder, so their triangles accumulate in a single output list.
	 */
	public ShapeGeometry(List<Shape> shapes, Options options) {
		Builder builder = new Builder(options);

		for (Shape shape : shapes) {
			builder.addShape(shape, options);
			// Face indices start at zero for every shape, so clearing the staging rings here keeps
			// the next shape's indices from landing on this shape's vertices; outVertices keeps
			// growing across shapes.
			builder.inVertices.clear();
		}

		setVertices(builder.outVertices.toArray());

		if (options.useUVs) {
			setUVs(builder.outUVs.toArray());
		}

		if (options.useVertexGroups) {
			setGroups(builder.outGroups.toArray());
		}

		// Runs after positions are set because normals are derived from the finished triangles.
		computeVertexNormals();
	}

	// Helper internal class for adding shapes.
	private static class Builder {
		/**
		 * Staging ring positions of the current shape as x, y, z triples, addressed by the vertex
		 * indices passed to addFace3 and addFace4.
		 */
		private final FloatList inVertices = new FloatList();
		/**
		 * Final triangles across all shapes, three floats per vertex and three vertices per
		 * triangle.
		 */
		private final FloatList outVertices = new FloatList();
		private final Options options;

		private final FloatList outUVs;
		private final FloatList outGroups;

		private Builder(Options options) {
			this.options = options;
			// These lists exist only for enabled outputs; every write path checks the same flag
			// first.
			this.outUVs = options.useUVs ? new FloatList() : null;
			this.outGroups = options.useVertexGroups ? new FloatList() : null;
		}

		private void addShape(Shape shape, Options options) {
			// Stroke shape.
			if (options.strokeWidth > 0) {
				// With a positive stroke width the shape is replaced by the closed outline of its
				// sampled path, and all later steps work on that outline.
				shape = PathStroke.create(
					shape.getPoints(options.curveSegments),
					options.strokeWidth,
					options.strokeJoinStyle,
					options.strokeCapStyle,
					options.curveSegments).toShape();
			}

			final ArrayList<Vector2> points = shape.getPoints(options.curveSegments);
			ArrayList<ArrayList<Vector2>> holesPoints = shape.getHolesPoints(options.curveSegments);

			// Make the contour clockwise; when it had to be reversed, clockwise holes are reversed as well.
			if (!ShapeUtils.isClockwise(points)) {
				Collections.reverse(points);

				for (int h = 0; h < holesPoints.size(); h++) {
					ArrayList<Vector2> pts = holesPoints.get(h);

					if (ShapeUtils.isClockwise(pts)) {
						Collections.reverse(pts);
					}
				}
			}

			ShapeUtils.removeDuplicateEndPoints(points);

			// Start by merging the vertices of the holes into one array and save the indexes at which each hole starts.
			int faceIndices = points.size();
			int[] holeIndices = new int[holesPoints.size()];

			// Holds the contour alone, taken before the holes are appended to points, because the
			// bevel rings and walls treat the contour separately from the holes.
			final ArrayList<Vector2> faceVertices = new ArrayList<>(points);

			for (int h = 0; h < holesPoints.size(); h++) {
				ArrayList<Vector2> hole = holesPoints.get(h);

				ShapeUtils.removeDuplicateEndPoints(hole);

				// Example: a 10-point contour with holes of 4 and 6 points gives holeIndices {10,
				// 14}, and points ends with 20 entries.
				holeIndices[h] = faceIndices;
				faceIndices += hole.size();

				points.addAll(hole);
			}

			// Each face is three indices into points, which now lists the contour followed by
			// every hole.
			int[][] faces = Earcut.triangulate(points, holeIndices);

			// Generate UVs.
			options.uvScale = null;
			if (options.useUVs) {
				Box2 boundingBox = new Box2().setFromPoints(points);
				Vector2 size = boundingBox.getSize();

				// Coordinates are divided by the box size without subtracting its minimum: a 4 by
				// 2 box with depth 5 gives (0.25, 0.5, 0.2), so x = 2 maps to u = 0.5 and a
				// negative x gives a negative u.
				options.uvScale = new Vector3(
					1F / size.x,
					1F / size.y,
					1F / options.depth);
			}

			if (options.depth > 0) {
				// Bevels.
				// Contour vertices.
				ArrayList<Vector2> contourMovements = new ArrayList<>();

				// j trails i and k leads it around the closed ring. j starts at the last index and
				// wraps to 0 one step later, and k wraps to 0 on the last step, so point 0 uses
				// the last point as its predecessor.
				for (int i = 0, il = faceVertices.size(), j = il - 1, k = i + 1; i < il; i++, j++, k++) {
					if (j == il) {
						j = 0;
					}

					if (k == il) {
						k = 0;
					}

					contourMovements.add(getBevelVec(faceVertices.get(i), faceVertices.get(j), faceVertices.get(k)));
				}

				// Holes vertices.
				ArrayList<ArrayList<Vector2>> holesMovements = new ArrayList<>();
				// Kept in the same order as points (contour, then each hole), so index i here
				// matches points.get(i) below.
				ArrayList<Vector2> verticesMovements = new ArrayList<>(contourMovements);

				for (ArrayList<Vector2> contour : holesPoints) {
					ArrayList<Vector2> holeMovements = new ArrayList<>();

					for (int i = 0, il = contour.size(), j = il - 1, k = i + 1; i < il; i++, j++, k++) {
						if (j == il) {
							j = 0;
						}

						if (k == il) {
							k = 0;
						}

						holeMovements.add(getBevelVec(contour.get(i), contour.get(j), contour.get(k)));
					}

					holesMovements.add(holeMovements);
					verticesMovements.addAll(holeMovements);
				}

				// Each step follows a quarter circle: t runs from 0 to just below 1, z = bevelSize
				// * cos(t * pi / 2) falls from bevelSize, and the offset bs rises from
				// bevelOffset. With bevelSize 4 and 2 segments, the rings sit at z = -4 and about
				// -2.83, with offsets bevelOffset and about 2.83 + bevelOffset.
				for (int b = 0; b < options.bevelSegments; b++) {
					float t = (float) b / options.bevelSegments;
					float z = (float) (options.bevelSize * Math.cos(t * 1.5707964F));
					float bs = (float) (options.bevelSize * Math.sin(t * 1.5707964F) + options.bevelOffset);

					// Contract shape.
					for (int i = 0; i < faceVertices.size(); i++) {
						final Vector2 vert = scalePt2(faceVertices.get(i), contourMovements.get(i), bs);

						inVertices.add(vert.x, vert.y, -z);
					}

					// Expand holes.
					for (int h = 0; h < holesPoints.size(); h++) {
						ArrayList<Vector2> ahole = holesPoints.get(h);
						ArrayList<Vector2> holeMovement = holesMovements.get(h);

						for (int i = 0; i < ahole.size(); i++) {
							final Vector2 vert = scalePt2(ahole.get(i), holeMovement.get(i), bs);

							inVertices.add(vert.x, vert.y, -z);
						}
					}
				}

				// Full offset for the two main layers; without bevel segments the raw points are
				// used, so bevelOffset has no effect there.
				float bs = options.bevelSize + options.bevelOffset;

				// Back facing vertices.
				for (int i = 0; i < points.size(); i++) {
					Vector2 vert = options.bevelSegments > 0
						? scalePt2(points.get(i), verticesMovements.get(i), bs)
						: points.get(i);

					inVertices.add(vert.x, vert.y, 0);
				}

				// Faces up.
				for (int i = 0; i < points.size(); i++) {
					Vector2 vert = options.bevelSegments > 0
						? scalePt2(points.get(i), verticesMovements.get(i), bs)
						: points.get(i);

					inVertices.add(vert.x, vert.y, options.depth);
				}

				// Bottom facing vertices.
				for (int s = options.bevelSegments - 1; s >= 0; s--) {
					float t = (float) s / options.bevelSegments;
					float z = (float) (options.bevelSize * Math.cos(t * 1.5707964F));
					bs = (float) (options.bevelSize * Math.sin(t * 1.5707964F) + options.bevelOffset);

					// Contract shape.
					for (int i = 0; i < faceVertices.size(); i++) {
						final Vector2 vert = scalePt2(faceVertices.get(i), contourMovements.get(i), bs);

						inVertices.add(vert.x, vert.y, options.depth + z);
					}

					// Expand holes.
					for (int h = 0; h < holesPoints.size(); h++) {
						ArrayList<Vector2> ahole = holesPoints.get(h);
						ArrayList<Vector2> holeMovement = holesMovements.get(h);

						for (int i = 0; i < ahole.size(); i++) {
							final Vector2 vert = scalePt2(ahole.get(i), holeMovement.get(i), bs);

							inVertices.add(vert.x, vert.y, options.depth + z);
						}
					}
				}

				// Must run after every layer is in inVertices, because the face helpers compute
				// indices by layer.
				buildTopBottomFaces(faces, points.size());
				buildSideFaces(faceVertices, holesPoints, points.size());
			} else {
				// No Bevels.
				for (int[] face : faces) {
					Vector2 t1 = points.get(face[2]);
					Vector2 t2 = points.get(face[1]);
					Vector2 t3 = points.get(face[0]);

					outVertices.add(t1.x, t1.y, 0);
					outVertices.add(t2.x, t2.y, 0);
					outVertices.add(t3.x, t3.y, 0);

					if (options.useUVs) {
						outUVs.add(t1.x * options.uvScale.x, t1.y * options.uvScale.y);
						outUVs.add(t2.x * options.uvScale.x, t2.y * options.uvScale.y);
						outUVs.add(t3.x * options.uvScale.x, t3.y * options.uvScale.y);
					}
				}
			}
		}

		/**
		 * The top cap uses the first layer with reversed winding. The bottom cap uses the last
		 * layer, which starts at count * (2 * bevelSegments + 1): 10 points and 2 bevel segments
		 * give 50, the sixth layer. Without bevel segments the offset stays count, the z = depth
		 * layer.
		 */
		private void buildTopBottomFaces(int[][] faces, int faceVerticesCount) {
			if (options.capFill == CapFill.BOTH || options.capFill == CapFill.TOP) {
				// Top faces.
				for (int[] face : faces) {
					addFace3(face[2], face[1], face[0]);
				}
			}

			if (options.capFill == CapFill.BOTH || options.capFill == CapFill.BOTTOM) {
				// Bottom faces.
				if (options.bevelSegments > 0) {
					faceVerticesCount *= (options.bevelSegments * 2 + 1);
				}

				for (int[] face : faces) {
					addFace3(face[0] + faceVerticesCount, face[1] + faceVerticesCount, face[2] + faceVerticesCount);
				}
			}
		}

		/**
		 * Contour walls start at index 0, and each hole's walls start after the contour and all
		 * earlier holes, matching the order of points within each layer.
		 */
		private void buildSideFaces(ArrayList<Vector2> vertices, ArrayList<ArrayList<Vector2>> holes, int faceVerticesCount) {
			// Contour.
			buildSideWalls(vertices, 0, faceVerticesCount);

			// Holes.
			int sh = 0 + vertices.size();

			for (ArrayList<Vector2> hole : holes) {
				buildSideWalls(hole, sh, faceVerticesCount);

				sh += hole.size();
			}
		}

		private Vector2 scalePt2(Vector2 pt, Vector2 vec, float size) {
			return vec.clone().multiply(size).add(pt);
		}

		/**
		 * Walks the edges backwards from the last point, pairing i with its predecessor (0 pairs
		 * with the last point), and stitches one quad per edge between each pair of neighbouring
		 * layers, 2 * bevelSegments + 1 bands in all. Because count is the vertex count of a
		 * layer, adding count * s moves an index to layer s.
		 */
		private void buildSideWalls(ArrayList<Vector2> ahole, int shift, int count) {
			int j;

			for (int i = ahole.size(); --i >= 0; ) {
				j = i;
				int k = i - 1;

				if (k < 0) {
					k = ahole.size() - 1;
				}

				// (j, k)--(j + count, k + count).

				for (int s = 0, sl = options.bevelSegments * 2 + 1; s < sl; s++) {
					int slen1 = count * s;
					int slen2 = count * (s + 1);

					addFace4(
						shift + j + slen1,
						shift + k + slen1,
						shift + k + slen2,
						shift + j + slen2);
				}
			}
		}

		/**
		 * Copies the x, y, z triple of staging vertex index to the end of the output list.
		 */
		private void addVertex(int index) {
			outVertices.add(
				inVertices.get(index * 3 + 0),
				inVertices.get(index * 3 + 1),
				inVertices.get(index * 3 + 2));
		}

		private void addFace3(int a, int b, int c) {
			addVertex(a);
			addVertex(b);
			addVertex(c);

			if (options.useUVs) {
				// vsize counts the vertices written so far, so the three just added sit at vsize -
				// 3 to vsize - 1.
				int vsize = outVertices.size() / 3;

				generateTopUV(
					outVertices,
					vsize - 3,
					vsize - 2,
					vsize - 1,
					options.uvScale,
					outUVs);
			}

			if (options.useVertexGroups) {
				outGroups.add(
					options.groupOffset,
					options.groupOffset,
					options.groupOffset);
			}
		}

		/**
		 * Splits quad a-b-c-d along the b-d diagonal into triangles (a, b, d) and (b, c, d). The
		 * output then ends a, b, d, b, c, d, so the UV helper reads a, b, c and d from offsets -6,
		 * -3, -2 and -1.
		 */
		private void addFace4(int a, int b, int c, int d) {
			addVertex(a);
			addVertex(b);
			addVertex(d);

			addVertex(b);
			addVertex(c);
			addVertex(d);

			if (options.useUVs) {
				int vsize = outVertices.size() / 3;

				generateSideWallUV(
					outVertices,
					vsize - 6,
					vsize - 3,
					vsize - 2,
					vsize - 1,
					options.uvScale,
					outUVs);
			}

			if (options.useVertexGroups) {
				outGroups.addAll(
					1 + options.groupOffset,
					1 + options.groupOffset,
					1 + options.groupOffset,
					1 + options.groupOffset,
					1 + options.groupOffset,
					1 + options.groupOffset);
			}
		}

		/**
		 * Returns the offset that moves point one unit away from both adjacent edges, on their
		 * left side relative to the direction of travel. Each edge line is shifted by its unit
		 * left normal, the two shifted lines are intersected, and point is subtracted from the
		 * result. Example: prev (-1, 0), point (0, 0) and next (0, -1) give collinear0 = -1, t = 2
		 * and the vector (1, 1).
		 */
		private static Vector2 getBevelVec(Vector2 point, Vector2 prePoint, Vector2 nextPoint) {
			// Computes for 1 vertex.
			float v_prev_x = point.x - prePoint.x;
			float v_prev_y = point.y - prePoint.y;
			float v_next_x = nextPoint.x - point.x;
			float v_next_y = nextPoint.y - point.y;
			float v_prev_lensq = (v_prev_x * v_prev_x + v_prev_y * v_prev_y);
			float collinear0 = (v_prev_x * v_next_y - v_prev_y * v_next_x);

			// A cross product near zero means the edges are parallel, so the shifted lines have no
			// single intersection.
			if (Math.abs(collinear0) > 1e-5F) {
				float v_prev_len = (float) Math.sqrt(v_prev_lensq);
				float v_next_len = (float) Math.sqrt(v_next_x * v_next_x + v_next_y * v_next_y);
				float ptPrevShift_x = prePoint.x - v_prev_y / v_prev_len;
				float ptPrevShift_y = prePoint.y + v_prev_x / v_prev_len;
				float ptNextShift_x = nextPoint.x - v_next_y / v_next_len;
				float ptNextShift_y = nextPoint.y + v_next_x / v_next_len;
				float t = ((ptNextShift_x - ptPrevShift_x) * v_next_y - (ptNextShift_y - ptPrevShift_y) * v_next_x) / collinear0;
				float Hit_x = ptPrevShift_x + v_prev_x * t - point.x;
				float Hit_y = ptPrevShift_y + v_prev_y * t - point.y;
				return new Vector2(Hit_x, Hit_y);
			} else {
				float contourDeviationX;
				float contourDeviationY;
				float resultLength;

				// Previous and next segments run in the same direction.
				if (v_prev_x > 1e-5F
					? v_next_x > 1e-5F
					: v_prev_x < -1e-5F ? v_next_x < -1e-5F : Mathf.sign(v_prev_y) == Mathf.sign(v_next_y)) {
					// Straight run: the unit left normal is used, so edges along +x give (0, 1).
					contourDeviationX = -v_prev_y;
					contourDeviationY = v_prev_x;
					resultLength = (float) Math.sqrt(v_prev_lensq);
				} else {
					// The edge turns back on itself: the offset follows the previous edge with
					// length √2, since resultLength is the edge length divided by √2.
					contourDeviationX = v_prev_x;
					contourDeviationY = v_prev_y;
					resultLength = (float) Math.sqrt(v_prev_lensq * 0.5F);
				}

				contourDeviationX /= resultLength;
				contourDeviationY /= resultLength;

				return new Vector2(contourDeviationX, contourDeviationY);
			}
		}

		/**
		 * Projects the triangle onto the xy plane, scaled by uvScale, which gives the cap UVs.
		 */
		private static void generateTopUV(FloatList vertices, int indexA, int indexB, int indexC, Vector3 uvScale, FloatList uvs) {
			final float ax = vertices.get(indexA * 3) * uvScale.x;
			final float ay = vertices.get(indexA * 3 + 1) * uvScale.y;
			final float bx = vertices.get(indexB * 3) * uvScale.x;
			final float by = vertices.get(indexB * 3 + 1) * uvScale.y;
			final float cx = vertices.get(indexC * 3) * uvScale.x;
			final float cy = vertices.get(indexC * 3 + 1) * uvScale.y;

			uvs.add(ax, ay);
			uvs.add(bx, by);
			uvs.add(cx, cy);
		}

		private static void generateSideWallUV(FloatList vertices, int indexA, int indexB, int indexC, int indexD, Vector3 uvScale, FloatList uvs) {
			final float ax = vertices.get(indexA * 3) * uvScale.x;
			final float ay = vertices.get(indexA * 3 + 1) * uvScale.y;
			final float az = vertices.get(indexA * 3 + 2) * uvScale.z;
			final float bx = vertices.get(indexB * 3) * uvScale.x;
			final float by = vertices.get(indexB * 3 + 1) * uvScale.y;
			final float bz = vertices.get(indexB * 3 + 2) * uvScale.z;
			final float cx = vertices.get(indexC * 3) * uvScale.x;
			final float cy = vertices.get(indexC * 3 + 1) * uvScale.y;
			final float cz = vertices.get(indexC * 3 + 2) * uvScale.z;
			final float dx = vertices.get(indexD * 3) * uvScale.x;
			final float dy = vertices.get(indexD * 3 + 1) * uvScale.y;
			final float dz = vertices.get(indexD * 3 + 2) * uvScale.z;

			// The coordinate that changes more along edge a-b becomes u, so walls running along x
			// use x and walls running along y use y. v is 1 - z / depth, so z = 0 gives 1 and z =
			// depth gives 0.
			if (Math.abs(ay - by) < Math.abs(ax - bx)) {
				uvs.add(ax, 1 - az);
				uvs.add(bx, 1 - bz);
				uvs.add(dx, 1 - dz);

				uvs.add(bx, 1 - bz);
				uvs.add(cx, 1 - cz);
				uvs.add(dx, 1 - dz);
			} else {
				uvs.add(ay, 1 - az);
				uvs.add(by, 1 - bz);
				uvs.add(dy, 1 - dz);

				uvs.add(by, 1 - bz);
				uvs.add(cy, 1 - cz);
				uvs.add(dy, 1 - dz);
			}
		}
	}
}
