/*
 * Wraps a base geometry for instanced drawing. The constructor passes the base's vertex, normal,
 * UV, group, bone-index and tangent buffers to the superclass, and the index buffer, iterator and
 * per-triangle getters are forwarded to the base. Its own state is only the transforms buffer and
 * instancedCount. The caller fills transforms and sets instancedCount before draw, which repeats
 * the base triangles that many times in one GL call.
 */
package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.Iterator;

/**
 * Draws a base geometry once per instance. It shares the base's buffers and adds one transform per
 * instance: position (x, y, z), a visibility flag, quaternion (x, y, z, w) and scale (x, y, z).
 */
public class InstancedGeometry extends Geometry {
    /**
     * Eleven floats per instance, in the layout above: 3 position + 1 visibility + 4 quaternion +
     * 3 scale = 11.
     */
    public final FloatArrayBuffer transforms = new FloatArrayBuffer(11);

    private final Geometry baseGeometry;
    private int instancedCount;

    public InstancedGeometry(Geometry baseGeometry) {
        super(baseGeometry.vertices, baseGeometry.normals, baseGeometry.uvs, baseGeometry.groups,
                baseGeometry.boneIndices, baseGeometry.tangents);
        this.baseGeometry = baseGeometry;
        transforms.setDynamic(true);
        // A divisor of 1 makes this attribute advance once per instance instead of once per
        // vertex, so every copy reads its own 11 floats.
        transforms.setDivisor(1);
    }

    public Geometry getBaseGeometry() {
        return baseGeometry;
    }

    public void setInstancedCount(int instancedCount) {
        this.instancedCount = instancedCount;
    }

    public int getInstancedCount() {
        return instancedCount;
    }

    @Override
    public ElementArrayBuffer getIndices() {
        return baseGeometry.getIndices();
    }

    @Override
    public Iterator<Integer> iterator() {
        return baseGeometry.iterator();
    }

    @Override
    public void getVerticesAt(int triangleIndex, Vector3 va, Vector3 vb, Vector3 vc) {
        baseGeometry.getVerticesAt(triangleIndex, va, vb, vc);
    }

    @Override
    public void getNormalsAt(int triangleIndex, Vector3 na, Vector3 nb, Vector3 nc) {
        baseGeometry.getNormalsAt(triangleIndex, na, nb, nc);
    }

    @Override
    public void getUVsAt(int triangleIndex, Vector2 uvA, Vector2 uvB, Vector2 uvC) {
        baseGeometry.getUVsAt(triangleIndex, uvA, uvB, uvC);
    }

    @Override
    public void getGroupsAt(int triangleIndex, float[] groups) {
        baseGeometry.getGroupsAt(triangleIndex, groups);
    }

    @Override
    public void getBoneIndicesAt(int triangleIndex, float[] boneIndices) {
        baseGeometry.getBoneIndicesAt(triangleIndex, boneIndices);
    }

    @Override
    public Box3 computeBoundingBox() {
        // Only the base's box is stored; the instance transforms are not applied, so it bounds one
        // untransformed copy.
        return boundingBox = baseGeometry.computeBoundingBox();
    }

    @Override
    public void draw(GLRenderer renderer, int drawMode, int start, int count) {
        ElementArrayBuffer indices = getIndices();
        if (indices != null) {
            // count is clamped to the index count, so a caller can pass a large count to draw all
            // triangles; with instancedCount 0 nothing is drawn.
            GLES30.glDrawElementsInstanced(drawMode, Math.min(count, indices.length()), GLES20.GL_UNSIGNED_SHORT, start, instancedCount);
        } else {
            // Non-indexed case: the clamp uses the vertex count instead.
            GLES30.glDrawArraysInstanced(drawMode, start, Math.min(count, vertices.count()), instancedCount);
        }
    }

    /**
     * Frees the instance transforms only; the base geometry still belongs to its owner.
     */
    @Override
    public void onDestroy() {
        transforms.clear();
        // Reset so a later draw does not ask for instances whose transforms were cleared.
        instancedCount = 0;
    }
}
