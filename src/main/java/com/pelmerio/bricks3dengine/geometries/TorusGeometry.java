/*
 * Builds an indexed torus centred on the origin in the xy plane. u = i / tubularSegments turns
 * around a ring of radius radius about the z axis, and v = j / radialSegments turns around a
 * circle of radius tube about that ring. Vertices, normals and UVs are filled in one pass over the
 * grid, and then two triangles per grid cell are written into a preallocated index buffer.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

public class TorusGeometry extends IndexedGeometry {
	public TorusGeometry(float radius, float tube) {
		this(radius, tube, 16, 8);
	}

	public TorusGeometry(float radius, float tube, int radialSegments, int tubularSegments) {
		int vertex = 0;
		// The seam row and column repeat, so the defaults 16 and 8 give 17 * 9 = 153 vertices and
		// 16 * 8 * 6 = 768 indices.
		int vertexCount = (radialSegments + 1) * (tubularSegments + 1);

		indices.put(new short[radialSegments * tubularSegments * 2 * 3]);
		vertices.put(new float[vertexCount * 3]);
		normals.put(new float[vertexCount * 3]);
		uvs.put(new float[vertexCount * 2]);

		Vector3 center = new Vector3();
		Vector3 vertex_g = new Vector3();
		Vector3 normal = new Vector3();

		for (int j = 0; j <= radialSegments; j++) {
			for (int i = 0; i <= tubularSegments; i++) {
				float u = (float) i / tubularSegments;
				float v = (float) j / radialSegments;
				float vertx = (float) ((radius + (tube * Math.cos(3.1415927F * v * 2.0F))) * Math.cos(u * 3.1415927F * 2.0F));
				float verty = (float) ((radius + tube * Math.cos(3.1415927F * v * 2.0F)) * Math.sin(u * 3.1415927F * 2.0F));
				float vertz = (float) (tube * Math.sin(3.1415927F * v * 2.0F));

				vertex_g.set(vertx, verty, vertz);
				this.vertices.set(vertex, vertex_g.x, vertex_g.y, vertex_g.z);

				// The normal runs from the ring centre at this u to the vertex, the outward
				// direction of the tube surface.
				center.x = (float) (radius * Math.cos(u * 3.1415927F * 2.0F));
				center.y = (float) (radius * Math.sin(u * 3.1415927F * 2.0F));
				normal.subVectors(vertex_g, center).normalize();

				normals.set(vertex, normal.x, normal.y, normal.z);
				uvs.set(vertex, u, v);

				vertex++;
			}
		}

		int index = 0;

		for (int j = 1; j <= radialSegments; j++) {
			for (int i = 1; i <= tubularSegments; i++) {
				// The row stride is tubularSegments + 1: with 8, j = 1 and i = 1 give a = 9, b =
				// 0, c = 1 and d = 10, which are written as (9, 0, 10) and (0, 1, 10).
				int a = (tubularSegments + 1) * j + i - 1;
				int b = (tubularSegments + 1) * (j - 1) + i - 1;
				int c = (tubularSegments + 1) * (j - 1) + i;
				int d = (tubularSegments + 1) * j + i;

				indices.put(index + 0, (short) a);
				indices.put(index + 1, (short) b);
				indices.put(index + 2, (short) d);
				indices.put(index + 3, (short) b);
				indices.put(index + 4, (short) c);
				indices.put(index + 5, (short) d);

				index += 6;
			}
		}

		this.vertices.setNeedsUpdate(true);
		this.normals.setNeedsUpdate(true);
		this.uvs.setNeedsUpdate(true);
		this.indices.setNeedsUpdate(true);
	}
}
