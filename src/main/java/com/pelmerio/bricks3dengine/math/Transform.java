package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A saved position and rotation, and static helpers that move points, directions, rotations and
 * vertex arrays between world space and the local space of a position and rotation.
 */
public class Transform {

    private static final Vector3 tmpVector = new Vector3();
    private static final Quaternion tmpQuaternion = new Quaternion();
    private static final Quaternion tmpQuaternion2 = new Quaternion();

    public final Vector3 position;
    public final Quaternion quaternion;

    /**
     * Copies both, so later changes to the arguments leave this snapshot as it was.
     */
    public Transform(Vector3 position, Quaternion quaternion) {
        this.position = position.clone();
        this.quaternion = quaternion.clone();
    }

    /**
     * target = rotation⁻¹ * (point - position).
     */
    public static synchronized Vector3 worldPointToLocal(Vector3 position, Quaternion quaternion, Vector3 point, Vector3 target) {
        return target.subVectors(point, position).applyQuaternion(tmpQuaternion.copy(quaternion).conjugate());
    }

    public static Vector3 worldPointToLocal(Vector3 position, Quaternion quaternion, Vector3 point) {
        return worldPointToLocal(position, quaternion, point, point);
    }

    /**
     * target = rotation⁻¹ * direction.
     */
    public static synchronized Vector3 worldDirectionToLocal(Quaternion quaternion, Vector3 direction, Vector3 target) {
        return target.copy(direction).applyQuaternion(tmpQuaternion.copy(quaternion).conjugate());
    }

    public static Vector3 worldDirectionToLocal(Quaternion quaternion, Vector3 direction) {
        return worldDirectionToLocal(quaternion, direction, direction);
    }

    /**
     * target = parent⁻¹ * rotation, the rotation relative to a parent rotation.
     */
    public static synchronized Quaternion worldQuaternionToLocal(Quaternion parent, Quaternion quaternion, Quaternion target) {
        return target.multiplyQuaternions(tmpQuaternion.copy(parent).conjugate(), quaternion);
    }

    public static Quaternion worldQuaternionToLocal(Quaternion parent, Quaternion quaternion) {
        return worldQuaternionToLocal(parent, quaternion, quaternion);
    }

    /**
     * Turns a pose about a pivot: the position swings around it and the rotation turns with it.
     */
    public static synchronized void rotateAround(Vector3 position, Quaternion quaternion, Vector3 pivot, Vector3 axis, float angle) {
        Quaternion rotation = tmpQuaternion.setFromAxisAngle(axis, angle);
        position.sub(pivot).applyQuaternion(rotation).add(pivot);
        quaternion.premultiply(rotation);
    }

    public static void rotateAround(Object3D object, Vector3 pivot, Vector3 axis, float angle) {
        rotateAround(object.position, object.quaternion, pivot, axis, angle);
    }

    /**
     * Turns the point at array[offset .. offset + 2] about a pivot, in place, and returns it in
     * a shared vector that the caller copies before the next call.
     */
    public static synchronized Vector3 rotateAround(float[] array, int offset, Vector3 pivot, Vector3 axis, float angle) {
        Quaternion rotation = tmpQuaternion.setFromAxisAngle(axis, angle);
        tmpVector.fromArray(array, offset).sub(pivot).applyQuaternion(rotation).add(pivot).toArray(array, offset);
        return tmpVector;
    }

    /**
     * Scales a position about origin by targetSize / currentSize on each axis.
     */
    public static Vector3 scaleAround(Vector3 position, Vector3 origin, Vector3 currentSize, Vector3 targetSize, Vector3 target) {
        return target.subVectors(position, origin).multiply(targetSize).divide(currentSize).add(origin);
    }

    public static void translate(float[] vertices, float x, float y, float z) {
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            vertices[i] += x;
            vertices[i + 1] += y;
            vertices[i + 2] += z;
        }
    }

    public static void translate(Vector3[] vertices, float x, float y, float z) {
        for (Vector3 vertex : vertices) vertex.add(x, y, z);
    }

    /**
     * Moves the vertices so the center of their bounding box is at the origin, and writes that
     * former center to center.
     */
    public static Vector3 center(Vector3[] vertices, Vector3 center) {
        Box3.getCenter(vertices, center);
        translate(vertices, -center.x, -center.y, -center.z);
        return center;
    }

    /**
     * Turns bone positions given in model space into positions relative to each bone's parent.
     * The bones carry no rotation yet, so a difference of positions is enough.
     */
    public static void bonesToLocalSpace(Bone[] bones) {
        Vector3[] modelPositions = new Vector3[bones.length];
        for (int i = 0; i < bones.length; i++) {
            if (bones[i] != null) modelPositions[i] = bones[i].position.clone();
        }
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            if (bone == null || bone.getParentIndex() < 0) continue;
            bone.position.copy(modelPositions[i]).sub(modelPositions[bone.getParentIndex()]);
        }
    }

    /**
     * Moves geometry built in world space into the local space of object.
     */
    public static synchronized void geometryToLocalSpace(Object3D object, Geometry geometry) {
        Quaternion inverse = tmpQuaternion2.copy(object.quaternion).conjugate();
        for (int i = 0, n = geometry.vertices.count(); i < n; i++) {
            tmpVector.fromArrayBuffer(geometry.vertices, i).sub(object.position).applyQuaternion(inverse);
            geometry.vertices.set(i, tmpVector.x, tmpVector.y, tmpVector.z);
        }
        for (int i = 0, n = geometry.normals.count(); i < n; i++) {
            tmpVector.fromArrayBuffer(geometry.normals, i).applyQuaternion(inverse);
            geometry.normals.set(i, tmpVector.x, tmpVector.y, tmpVector.z);
        }
        geometry.vertices.setNeedsUpdate(true);
        geometry.normals.setNeedsUpdate(true);
    }

    /**
     * Mirrors a rotation across the plane through the origin whose normal is planeNormal, for a
     * piece swapped for its mirror image. The result carries the piece's local up and forward
     * onto the mirror images of where the old rotation put +Y and +Z; a piece that changed its
     * axes in onMirror passes them here.
     */
    public static void mirrorQuaternion(Quaternion quaternion, Vector3 up, Vector3 forward, Vector3 planeNormal) {
        Vector3 worldUp = mirror(Vector3.up.clone().applyQuaternion(quaternion), planeNormal);
        Vector3 worldForward = mirror(Vector3.forward.clone().applyQuaternion(quaternion), planeNormal);
        Quaternion local = new Quaternion().lookAt(forward, up).conjugate();
        quaternion.lookAt(worldForward, worldUp).multiply(local).normalize();
    }

    private static Vector3 mirror(Vector3 v, Vector3 normal) {
        return v.multiplyAdd(-2 * v.dot(normal), normal);
    }

    /**
     * The top speed of a body that gains acceleration per second and loses damping of its speed
     * per second (speed *= (1 - damping) ^ delta each step): acceleration / -ln(1 - damping),
     * the limit for short steps.
     */
    public static float calculateMaxSpeed(float acceleration, float damping) {
        return acceleration / (float) -Math.log(1 - damping);
    }

}
