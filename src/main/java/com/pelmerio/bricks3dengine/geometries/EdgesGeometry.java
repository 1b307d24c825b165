package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.LinkedHashMap;

/**
 * Line list (vertex pairs) of the edges of a geometry where the two faces meet at more than one
 * degree, plus the edges used by a single face.
 */
public class EdgesGeometry extends Geometry {
    private static final float THRESHOLD_ANGLE = 1;

    public EdgesGeometry(Geometry geometry) {
        float cosThreshold = (float) Math.cos(Math.toRadians(THRESHOLD_ANGLE));
        // Edge key (the two position hashes, in order) -> { first face normal, first vertex,
        // second vertex }; an entry is removed once its second face has been seen.
        LinkedHashMap<String, Vector3[]> open = new LinkedHashMap<>();
        FloatList lines = new FloatList();
        Vector3[] corners = {new Vector3(), new Vector3(), new Vector3()};
        Vector3 u = new Vector3(), w = new Vector3();

        for (int face : geometry) {
            geometry.getVerticesAt(face, corners[0], corners[1], corners[2]);
            Vector3 normal = new Vector3().crossVectors(u.subVectors(corners[1], corners[0]), w.subVectors(corners[2], corners[0]));
            if (normal.isAlmostZero()) continue;
            normal.normalize();
            for (int i = 0; i < 3; i++) {
                Vector3 a = corners[i], b = corners[(i + 1) % 3];
                String hashA = a.hashValue(), hashB = b.hashValue();
                String key = hashA.compareTo(hashB) < 0 ? hashA + "_" + hashB : hashB + "_" + hashA;
                Vector3[] edge = open.remove(key);
                if (edge == null) {
                    open.put(key, new Vector3[]{normal, a.clone(), b.clone()});
                } else if (edge[0].dot(normal) <= cosThreshold) {
                    lines.addAll(a.x, a.y, a.z, b.x, b.y, b.z);
                }
            }
        }

        for (Vector3[] edge : open.values()) {
            lines.addAll(edge[1].x, edge[1].y, edge[1].z, edge[2].x, edge[2].y, edge[2].z);
        }

        setVertices(lines.toArray());
    }
}
