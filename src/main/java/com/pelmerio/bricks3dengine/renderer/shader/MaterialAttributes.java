package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLState;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Attribute locations of one program, and the binding of a geometry's buffers to them before a
 * draw. Each buffer lives in a GL buffer object of its own (its bufferId), uploaded again whenever
 * the buffer needs an update; the buffer deletes it when cleared.
 */
public class MaterialAttributes {
    // An instance transform: position xyz, visibility, quaternion xyzw, scale xyz.
    private static final int TRANSFORM_STRIDE = 11 * 4;

    protected final int programId;
    private final int position;
    private final int normal;
    private final int uv;
    private final int group;
    private final int boneIndices;
    private final int instancePosition;
    private final int instanceQuaternion;
    private final int instanceScale;

    public MaterialAttributes(int programId) {
        this.programId = programId;
        position = location("position");
        normal = location("normal");
        uv = location("uv");
        group = location("group");
        boneIndices = location("boneIndices");
        instancePosition = location("instancePosition");
        instanceQuaternion = location("instanceQuaternion");
        instanceScale = location("instanceScale");
    }

    /**
     * -1 when the program has no such attribute (or the GL driver optimised it away).
     */
    protected int location(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }

    /**
     * Binds the geometry's vertex buffers and, for indexed geometries, its index buffer, and
     * disables the attribute arrays this draw doesn't use.
     */
    public void assign(GLRenderer renderer, Object3D object, Geometry geometry, Material material) {
        GLState state = renderer.state;
        state.initAttributes();
        bind(state, position, geometry.vertices);
        bind(state, normal, geometry.normals);
        bind(state, uv, geometry.uvs);
        bind(state, group, geometry.groups);
        bind(state, boneIndices, geometry.boneIndices);
        if (geometry instanceof InstancedGeometry) {
            FloatArrayBuffer transforms = ((InstancedGeometry) geometry).transforms;
            bind(state, instancePosition, transforms, 4, TRANSFORM_STRIDE, 0, 1);
            bind(state, instanceQuaternion, transforms, 4, TRANSFORM_STRIDE, 16, 1);
            bind(state, instanceScale, transforms, 3, TRANSFORM_STRIDE, 32, 1);
        }
        onAssign(state, object, geometry, material);
        state.disableUnusedAttributes();

        ElementArrayBuffer indices = geometry.getIndices();
        if (indices != null && !indices.isEmpty()) {
            boolean created = indices.bufferId == 0;
            if (created) indices.bufferId = generateBuffer();
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.bufferId);
            if (created || indices.isNeedsUpdate()) {
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length() * 2, ShortBuffer.wrap(indices.array(), 0, indices.length()), GLES20.GL_STATIC_DRAW);
                indices.setNeedsUpdate(false);
            }
        }
    }

    /**
     * Binds the attributes of a subclass's material; called between the geometry's attributes and
     * the disabling of unused ones.
     */
    protected void onAssign(GLState state, Object3D object, Geometry geometry, Material material) {
    }

    /**
     * Binds a whole buffer, one item per vertex (or per instance with a divisor).
     */
    protected void bind(GLState state, int location, FloatArrayBuffer buffer) {
        bind(state, location, buffer, buffer.getItemSize(), 0, 0, buffer.getDivisor());
    }

    /**
     * Binds size floats of each item found stride bytes apart from offset; stride 0 means packed.
     * Skipped when the program lacks the attribute or the buffer is empty.
     */
    protected void bind(GLState state, int location, FloatArrayBuffer buffer, int size, int stride, int offset, int divisor) {
        if (location < 0 || buffer.isEmpty()) return;
        boolean created = buffer.bufferId == 0;
        if (created) buffer.bufferId = generateBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.bufferId);
        if (created || buffer.isNeedsUpdate()) {
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.length() * 4, FloatBuffer.wrap(buffer.array()),
                    buffer.isDynamic() ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
            buffer.setNeedsUpdate(false);
        }
        state.enableAttribute(location);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride, offset);
        // GLES 3 only; the renderer resets the divisors after an instanced draw.
        if (divisor > 0) GLES30.glVertexAttribDivisor(location, divisor);
    }

    private static int generateBuffer() {
        int[] id = new int[1];
        GLES20.glGenBuffers(1, id, 0);
        return id[0];
    }
}
