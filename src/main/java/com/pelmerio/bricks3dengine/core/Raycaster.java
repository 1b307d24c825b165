package com.pelmerio.bricks3dengine.core;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;

import java.util.Iterator;
import java.util.List;

/**
 * A world-space ray, from a touch through a camera or between two points, tested against the
 * triangles of objects, and against the screen rectangle of sprites when the ray came through a
 * camera. Objects are tested with their world matrix, brought up to date first, visible or not, and
 * without their children; objects on layer 27 are skipped. Not thread-safe: use one per thread.
 */
public class Raycaster {
    public final Vector3 origin = new Vector3();
    /**
     * Unit direction of the ray.
     */
    public final Vector3 direction = new Vector3(0, 0, -1);
    /**
     * The ray in the space of the object given to updateLocalTransform, direction of unit length.
     */
    public final Vector3 localOrigin = new Vector3();
    public final Vector3 localDirection = new Vector3();

    private float far = Float.POSITIVE_INFINITY;
    /**
     * The far limit given to setFar, used again for rays set through a camera.
     */
    private float userFar = Float.POSITIVE_INFINITY;
    private boolean backfaceCulling = true;

    private final float[] inverseMatrix = Matrix4.getInstance();
    private final float[] instanceMatrix = Matrix4.getInstance();
    private final float[] worldMatrix = Matrix4.getInstance();
    private final Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
    private final Vector3 point = new Vector3(), bestPoint = new Vector3();
    private final Vector3 position = new Vector3(), scale = new Vector3();
    private final Quaternion quaternion = new Quaternion();
    /**
     * The camera and normalized device point of the last ray set through a camera; null after set.
     */
    private Camera camera;
    private float ndcX, ndcY;

    /**
     * Sets the ray from the touch position of event through camera: it starts on the near plane
     * and goes into the view.
     */
    public void setFromMotionEventAndCamera(MotionEvent event, Camera camera) {
        Viewport viewport = camera.viewport;
        float x = (event.getX() - viewport.x) / viewport.width * 2 - 1;
        float y = 1 - (event.getY() - viewport.y) / viewport.height * 2;
        setFromCamera(x, y, camera);
    }

    /**
     * Sets the ray through the centre of the camera's view.
     */
    public void setFromCamera(Camera camera) {
        setFromCamera(0, 0, camera);
    }

    private void setFromCamera(float ndcX, float ndcY, Camera camera) {
        this.camera = camera;
        this.ndcX = ndcX;
        this.ndcY = ndcY;
        far = userFar;
        // Unprojecting the near and far points works for perspective and orthographic cameras.
        origin.set(ndcX, ndcY, -1).applyMatrix4(camera.inverseProjectionMatrix).applyMatrix4(camera.matrix);
        direction.set(ndcX, ndcY, 1).applyMatrix4(camera.inverseProjectionMatrix).applyMatrix4(camera.matrix)
                .sub(origin).normalize();
    }

    /**
     * Sets the ray from one point to another; hits beyond to are ignored.
     */
    public Raycaster set(Vector3 from, Vector3 to) {
        camera = null;
        origin.copy(from);
        direction.subVectors(to, from);
        far = direction.length();
        direction.normalize();
        return this;
    }

    /**
     * Hits farther than far from the origin are ignored.
     */
    public void setFar(float far) {
        this.far = far;
        this.userFar = far;
    }

    /**
     * When enabled (the default), triangles seen from behind are not hit, unless the object's
     * material draws both faces.
     */
    public void setBackfaceCulling(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    /**
     * Sets localOrigin and localDirection to the ray in the space of object.
     */
    public void updateLocalTransform(Object3D object) {
        toLocal(object.matrix);
    }

    private void toLocal(float[] matrix) {
        Matrix4.inverse(inverseMatrix, matrix);
        localOrigin.copy(origin).applyMatrix4(inverseMatrix);
        localDirection.copy(origin).add(direction).applyMatrix4(inverseMatrix).sub(localOrigin).normalize();
    }

    public RaycastHit<Object3D> intersectObject(Object3D object) {
        return intersectObject(object, new RaycastHit<>());
    }

    /**
     * Tests object and keeps the result in hit if it is nearer than what hit already holds.
     *
     * @return hit.
     */
    public RaycastHit<Object3D> intersectObject(Object3D object, RaycastHit<Object3D> hit) {
        // Layer 27 marks objects that rays pass through, as in the physics world's ray test.
        if (object.layers.isEnabled(27)) return hit;
        // Colliders live outside the scene graph, so no frame keeps their matrix current.
        object.updateWorldMatrixChain();
        if (object instanceof Sprite) {
            intersectSprite((Sprite) object, hit);
            return hit;
        }
        Geometry geometry = object.getGeometry();
        if (geometry == null) return hit;
        if (object instanceof InstancedMesh && geometry instanceof InstancedGeometry) {
            float[] transforms = ((InstancedGeometry) geometry).transforms.array();
            Geometry base = ((InstancedGeometry) geometry).getBaseGeometry();
            for (int i = 0, count = ((InstancedMesh) object).getSubMeshCount(); i < count; i++) {
                int offset = i * 11;
                // The fourth float of a transform is its visibility flag.
                if (transforms[offset + 3] == 0) continue;
                position.fromArray(transforms, offset);
                quaternion.set(transforms[offset + 4], transforms[offset + 5], transforms[offset + 6], transforms[offset + 7]);
                scale.fromArray(transforms, offset + 8);
                Matrix4.compose(instanceMatrix, position, quaternion, scale);
                Matrix4.multiplyMatrices(worldMatrix, object.matrix, instanceMatrix);
                intersect(object, i, base, worldMatrix, hit);
            }
        } else {
            intersect(object, -1, geometry, object.matrix, hit);
        }
        return hit;
    }

    /**
     * The nearest hit among objects, or a hit with hasHit false.
     */
    public RaycastHit<Object3D> intersectObjects(List<? extends Object3D> objects) {
        RaycastHit<Object3D> hit = new RaycastHit<>();
        for (Object3D object : objects) {
            intersectObject(object, hit);
        }
        return hit;
    }

    /**
     * Tests a geometry placed at position with quaternion (unit scale).
     *
     * @return The nearest hit point in world space, or null.
     */
    public Vector3 intersectGeometry(Geometry geometry, Vector3 position, Quaternion quaternion) {
        Matrix4.compose(worldMatrix, position, quaternion, Vector3.one);
        RaycastHit<Object3D> hit = new RaycastHit<>();
        intersect(null, -1, geometry, worldMatrix, hit);
        return hit.hasHit ? hit.point : null;
    }

    /**
     * A sprite faces the camera, so it is hit when the ray's screen point falls in its rectangle
     * (unrotated), sized as SpriteMaterial draws it: in pixels when fixed, else in world units.
     */
    private void intersectSprite(Sprite sprite, RaycastHit<Object3D> hit) {
        if (camera == null) return;
        float[] p = camera.projectionMatrix;
        point.setFromMatrixPosition(sprite.matrix).applyMatrix4(camera.inverseMatrix);
        float clipW = p[11] * point.z + p[15];
        if (clipW <= 0) return;
        float halfX, halfY;
        if (sprite.isFixedSize()) {
            halfX = sprite.getWidth() / camera.viewport.width;
            halfY = sprite.getHeight() / camera.viewport.height;
        } else {
            float scale = Matrix4.getMaxScale(sprite.matrix);
            halfX = sprite.getWidth() * 0.5f * scale * p[0] / clipW;
            halfY = sprite.getHeight() * 0.5f * scale * p[5] / clipW;
        }
        point.applyMatrix4(p);
        if (Math.abs(ndcX - point.x) > halfX || Math.abs(ndcY - point.y) > halfY) return;
        point.setFromMatrixPosition(sprite.matrix);
        float distance = point.distanceTo(origin);
        if (distance > far || hit.hasHit && distance > hit.distance) return;
        hit.normal.copy(direction).negate();
        hit.point.copy(point);
        hit.distance = distance;
        hit.faceIndex = -1;
        hit.objectIndex = -1;
        hit.object = sprite;
        hit.hasHit = true;
    }

    private void intersect(Object3D object, int objectIndex, Geometry geometry, float[] matrix, RaycastHit<Object3D> hit) {
        toLocal(matrix);
        // A ray that misses the bounding box misses every triangle.
        if (Ray.intersectBox(localOrigin, localDirection, geometry.getBoundingBox(), point) == null) return;
        float bestDistance = hit.hasHit ? Math.min(hit.distance, far) : far;
        int bestFace = -1;
        // A heightfield is one triangle strip (drawn so, its faces turned down and its material
        // culling front faces): each strip triangle is tested from both sides.
        boolean strip = geometry instanceof HeightfieldGeometry;
        // A material that culls no face (the gizmo buttons) is drawn, so hit, from both sides.
        Material material = object != null ? object.getMaterial() : null;
        boolean cull = backfaceCulling && !strip && (material == null || material.getFaceCulling() != Material.FaceCulling.NONE);
        Iterator<Integer> faces = geometry.iterator();
        for (int k = 0; strip ? k + 2 < geometry.getIndices().length() : faces.hasNext(); k++) {
            int faceIndex = strip ? k : faces.next();
            geometry.getVerticesAt(faceIndex, a, b, c);
            if (Ray.intersectTriangle(localOrigin, localDirection, a, b, c, cull, point) == null) continue;
            point.applyMatrix4(matrix);
            float distance = point.distanceTo(origin);
            if (distance <= bestDistance) {
                bestDistance = distance;
                bestFace = faceIndex;
                bestPoint.copy(point);
            }
        }
        if (bestFace < 0) return;
        geometry.getVerticesAt(bestFace, a, b, c);
        a.applyMatrix4(matrix);
        b.applyMatrix4(matrix).sub(a);
        c.applyMatrix4(matrix).sub(a);
        hit.normal.crossVectors(b, c).normalize();
        if (strip && hit.normal.dot(direction) > 0) hit.normal.negate();
        hit.point.copy(bestPoint);
        hit.distance = bestDistance;
        // A heightfield's face is named by the grid vertex its triangle starts at (TerrainSculptTool
        // reads it as z * depth + x).
        hit.faceIndex = strip ? geometry.getIndices().get(bestFace) : bestFace;
        hit.objectIndex = objectIndex;
        hit.object = object;
        hit.hasHit = true;
    }
}
