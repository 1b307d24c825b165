/*
 * Builds an indexed sphere, or a section of one, centred on the origin from a grid of
 * (widthSegments + 1) by (heightSegments + 1) vertices. Phi sweeps around the y axis and theta is
 * measured from +y. Positions, normals and UVs are written row by row into preallocated buffers,
 * and triangles are then made between neighbouring rows, skipping the collapsed ones at a closed
 * pole. The shorter constructors use the full 2π and π sweeps.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SphereGeometry extends IndexedGeometry {
	public SphereGeometry(float radius) {
		this(radius, 20, 10, 0, 6.2831855F, 0, 3.1415927F);
	}

	public SphereGeometry(float radius, int widthSegments, int heightSegments) {
		this(radius, widthSegments, heightSegments, 0, 6.2831855F, 0, 3.1415927F);
	}

	public SphereGeometry(float radius, int widthSegments, int heightSegments, float phiStart, float phiLength) {
		this(radius, widthSegments, heightSegments, phiStart, phiLength, 0, 3.1415927F);
	}

	public SphereGeometry(float radius, int widthSegments, int heightSegments, float phiStart, float phiLength, float thetaStart, float thetaLength) {
		float thetaEnd = thetaStart + thetaLength;
		int vertex = 0;
		Vector3 normal = new Vector3();
		// The seam column appears twice (u = 0 and u = 1), so the default 20 by 10 gives 21 * 11 =
		// 231 vertices.
		int vertexCount = (widthSegments + 1) * (heightSegments + 1);

		vertices.put(new float[vertexCount * 3]);
		normals.put(new float[vertexCount * 3]);
		uvs.put(new float[vertexCount * 2]);

		for (int y = 0; y <= heightSegments; y++) {
			float v = (float) y / heightSegments;

			// Special case for the poles.
			float uOffset;
			if (y == 0 && Mathf.isAlmostZero(thetaStart)) {
				// At a closed pole the whole row sits on one point; shifting u by half a segment
				// centres each pole triangle on its column's texture.
				uOffset = 1f / 2 / widthSegments;
			} else if (y == heightSegments && Mathf.isAlmostEquals(thetaEnd, 3.1415927F)) {
				uOffset = -1f / 2 / widthSegments;
			} else {
				uOffset = 0;
			}

			for (int x = 0; x <= widthSegments; x++) {
				float u = (float) x / widthSegments;
				float px = (float) (-radius * Math.cos(phiStart + u * phiLength) * Math.sin(thetaStart + v * thetaLength));
				float py = (float) (radius * Math.cos(thetaStart + v * thetaLength));
				float pz = (float) (radius * Math.sin(phiStart + u * phiLength) * Math.sin(thetaStart + v * thetaLength));

				// The unit position serves as the normal because the sphere is centred on the
				// origin.
				normal.set(px, py, pz).normalize();

				normals.set(vertex, normal.x, normal.y, normal.z);
				this.vertices.set(vertex, px, py, pz);
				uvs.set(vertex, u + uOffset, 1 - v);

				vertex++;
			}
		}

		ShortList indices = new ShortList();

		for (int y = 0; y < heightSegments; y++) {
			for (int x = 0; x < widthSegments; x++) {
				// The row stride is widthSegments + 1: with 20 segments, x = 0 and y = 0 give v1 =
				// 1, v2 = 0, v3 = 21 and v4 = 22.
				int v1 = x + 1 + (widthSegments + 1) * y;
				int v2 = x + (widthSegments + 1) * y;
				int v3 = x + (widthSegments + 1) * (y + 1);
				int v4 = x + 1 + (widthSegments + 1) * (y + 1);

				// In the first row (v1, v2, v4) collapses when theta starts at 0, so it is only
				// added for a cut-off top; the last row's other triangle is likewise skipped once
				// thetaEnd reaches π.
				if (y != 0 || thetaStart > 0) {
					indices.add((short) v1, (short) v2, (short) v4);
				}

				if (y != heightSegments - 1 || thetaEnd < 3.1415927F) {
					indices.add((short) v2, (short) v3, (short) v4);
				}
			}
		}

		// Indices are cast to short, so they are only valid while the vertex count stays within
		// 32767.
		this.indices.put(indices.toArray());

		this.vertices.setNeedsUpdate(true);
		this.normals.setNeedsUpdate(true);
		this.uvs.setNeedsUpdate(true);
		this.indices.setNeedsUpdate(true);
	}
}
