package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker projected onto other meshes: the triangles of the objects that fall inside a box
 * placed at a position and orientation are clipped to it, and get UVs from their position across
 * the box. Vertices are in world space.
 */
public class DecalGeometry extends Geometry {
    /**
     * Rebuilds the decal. size is the box (x, y across the sticker, z its depth along the
     * projection); triangles whose normal turns more than maxAngle degrees away from the box's +Z
     * are left out.
     */
    public void generate(List<Object3D> objects, Vector3 position, Quaternion orientation, Vector3 size, float maxAngle) {
        float[] projector = Matrix4.compose(Matrix4.getInstance(), position, orientation, Vector3.one);
        float[] inverse = Matrix4.inverse(new float[16], projector);
        Vector3 direction = new Vector3(0, 0, 1).applyQuaternion(orientation);
        float minCos = (float) Math.cos(Mathf.toRadians(maxAngle));
        FloatList positions = new FloatList();
        FloatList normals = new FloatList();
        FloatList uvs = new FloatList();
        float[] world = new float[16];
        Vector3 instancePosition = new Vector3(), instanceScale = new Vector3();
        Quaternion instanceQuaternion = new Quaternion();

        for (Object3D object : objects) {
            Geometry geometry = object.getGeometry();
            if (geometry == null) continue;
            if (geometry instanceof InstancedGeometry) {
                InstancedGeometry instanced = (InstancedGeometry) geometry;
                for (int i = 0; i < instanced.getInstancedCount(); i++) {
                    // Hidden instances have their visibility flag at 0.
                    if (instanced.transforms.getW(i) != 1) continue;
                    instancePosition.fromArrayBuffer(instanced.transforms, i, 0);
                    instanceQuaternion.fromArrayBuffer(instanced.transforms, i, 4);
                    instanceScale.fromArrayBuffer(instanced.transforms, i, 8);
                    Matrix4.compose(world, instancePosition, instanceQuaternion, instanceScale);
                    Matrix4.multiplyMatrices(world, object.matrix, world);
                    project(instanced.getBaseGeometry(), world, inverse, projector, direction, minCos, size, positions, normals, uvs);
                }
            } else {
                project(geometry, object.matrix, inverse, projector, direction, minCos, size, positions, normals, uvs);
            }
        }

        setVertices(positions.toArray());
        setNormals(normals.toArray());
        setUVs(uvs.toArray());
    }

    private static void project(Geometry geometry, float[] world, float[] inverse, float[] projector, Vector3 direction,
                                float minCos, Vector3 size, FloatList positions, FloatList normals, FloatList uvs) {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        Vector3 normal = new Vector3(), edge = new Vector3();
        float[] half = {size.x / 2, size.y / 2, size.z / 2};

        for (int face : geometry) {
            geometry.getVerticesAt(face, a, b, c);
            a.applyMatrix4(world);
            b.applyMatrix4(world);
            c.applyMatrix4(world);
            normal.subVectors(b, a).cross(edge.subVectors(c, a));
            if (normal.isAlmostZero()) continue;
            normal.normalize();
            if (normal.dot(direction) < minCos) continue;

            // Clip the triangle in projector space against the six faces of the box.
            ArrayList<Vector3> polygon = new ArrayList<>();
            polygon.add(a.clone().applyMatrix4(inverse));
            polygon.add(b.clone().applyMatrix4(inverse));
            polygon.add(c.clone().applyMatrix4(inverse));
            for (int axis = 0; axis < 3 && polygon.size() >= 3; axis++) {
                polygon = clip(polygon, axis, half[axis], 1);
                polygon = clip(polygon, axis, half[axis], -1);
            }
            if (polygon.size() < 3) continue;

            for (int i = 1; i + 1 < polygon.size(); i++) {
                for (Vector3 point : new Vector3[]{polygon.get(0), polygon.get(i), polygon.get(i + 1)}) {
                    uvs.add(point.x / size.x + 0.5f, point.y / size.y + 0.5f);
                    Vector3 p = point.clone().applyMatrix4(projector);
                    positions.add(p.x, p.y, p.z);
                    normals.add(normal.x, normal.y, normal.z);
                }
            }
        }
    }

    /**
     * Sutherland–Hodgman step: keeps the part of the polygon where side * coordinate <= limit.
     */
    private static ArrayList<Vector3> clip(ArrayList<Vector3> polygon, int axis, float limit, int side) {
        ArrayList<Vector3> result = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            Vector3 current = polygon.get(i), next = polygon.get((i + 1) % polygon.size());
            float dc = side * current.getValueAt(axis) - limit, dn = side * next.getValueAt(axis) - limit;
            if (dc <= 0) result.add(current);
            if (dc < 0 != dn < 0 && dc != 0 && dn != 0) {
                result.add(current.clone().lerp(next, dc / (dc - dn)));
            }
        }
        return result;
    }
}
