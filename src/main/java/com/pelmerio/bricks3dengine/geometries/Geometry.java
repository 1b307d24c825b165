package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A non-indexed triangle list: every three consecutive vertices make one triangle, and every
 * attribute holds one item per vertex. A triangleIndex argument below is the number of the
 * triangle's first vertex (face n is 3n), the same offsets {@link IndexedGeometry} uses in its
 * index buffer, so iteration code works on both.
 */
public class Geometry implements Iterable<Integer>, Cloneable<Geometry>, EventListeners.OnDestroyListener {
    /**
     * Which side of the target {@link #alignTo} puts the geometry on, per axis.
     */
    public enum AlignMode {
        NEGATIVE, POSITIVE
    }

    public final FloatArrayBuffer vertices;
    public final FloatArrayBuffer normals;
    public final FloatArrayBuffer uvs;
    /**
     * One group value per vertex (a material or part index, read as a float).
     */
    public final FloatArrayBuffer groups;
    /**
     * One bone index per vertex (item size 1) or two (item size 2); -1 means no bone.
     */
    public final FloatArrayBuffer boneIndices;
    public final FloatArrayBuffer tangents;

    /**
     * Cached by {@link #getBoundingBox()}; the transforms here keep it current.
     */
    public Box3 boundingBox;
    /**
     * Negative until computed.
     */
    public float boundingRadius = -1;

    private Object tag;
    private Bone[] bones;
    private Animation[] animations;

    public Geometry() {
        this(new FloatArrayBuffer(3), new FloatArrayBuffer(3), new FloatArrayBuffer(2),
                new FloatArrayBuffer(1), new FloatArrayBuffer(1), new FloatArrayBuffer(3));
    }

    /**
     * Shares the given buffers, so two geometries can draw the same GL data.
     */
    protected Geometry(FloatArrayBuffer vertices, FloatArrayBuffer normals, FloatArrayBuffer uvs,
                       FloatArrayBuffer groups, FloatArrayBuffer boneIndices, FloatArrayBuffer tangents) {
        this.vertices = vertices;
        this.normals = normals;
        this.uvs = uvs;
        this.groups = groups;
        this.boneIndices = boneIndices;
        this.tangents = tangents;
    }

    private FloatArrayBuffer[] buffers() {
        return new FloatArrayBuffer[]{vertices, normals, uvs, groups, boneIndices, tangents};
    }

    /**
     * A single value fills the attribute for every vertex; otherwise the values are taken as they
     * are.
     */
    private Geometry setBuffer(FloatArrayBuffer buffer, float[] values) {
        int count = vertices.count();
        if (values.length == buffer.getItemSize() && count > 1) {
            float[] filled = new float[count * values.length];
            for (int i = 0; i < filled.length; i++) filled[i] = values[i % values.length];
            values = filled;
        }
        buffer.put(values);
        buffer.setNeedsUpdate(true);
        return this;
    }

    public Geometry setVertices(float... vertices) {
        this.vertices.put(vertices);
        this.vertices.setNeedsUpdate(true);
        onBoundsChanged();
        return this;
    }

    public Geometry setNormals(float... normals) {
        return setBuffer(this.normals, normals);
    }

    public Geometry setUVs(float... uvs) {
        return setBuffer(this.uvs, uvs);
    }

    public Geometry setGroups(float... groups) {
        return setBuffer(this.groups, groups);
    }

    public Geometry setBoneIndices(float... boneIndices) {
        return setBuffer(this.boneIndices, boneIndices);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setBones(Bone... bones) {
        this.bones = bones;
    }

    public Bone[] getBones() {
        return bones;
    }

    public void setAnimations(Animation[] animations) {
        this.animations = animations;
    }

    public Animation[] getAnimations() {
        return animations;
    }

    /**
     * Null here: the triangles are the vertex list itself.
     */
    public ElementArrayBuffer getIndices() {
        return null;
    }

    public void getVerticesAt(int triangleIndex, Vector3 va, Vector3 vb, Vector3 vc) {
        float[] array = vertices.array();
        va.fromArray(array, triangleIndex * 3);
        vb.fromArray(array, triangleIndex * 3 + 3);
        vc.fromArray(array, triangleIndex * 3 + 6);
    }

    public void getNormalsAt(int triangleIndex, Vector3 na, Vector3 nb, Vector3 nc) {
        float[] array = normals.array();
        na.fromArray(array, triangleIndex * 3);
        nb.fromArray(array, triangleIndex * 3 + 3);
        nc.fromArray(array, triangleIndex * 3 + 6);
    }

    public void getUVsAt(int triangleIndex, Vector2 uvA, Vector2 uvB, Vector2 uvC) {
        float[] array = uvs.array();
        uvA.fromArray(array, triangleIndex * 2);
        uvB.fromArray(array, triangleIndex * 2 + 2);
        uvC.fromArray(array, triangleIndex * 2 + 4);
    }

    public void getGroupsAt(int triangleIndex, float[] groups) {
        for (int i = 0; i < 3; i++) groups[i] = this.groups.get(triangleIndex + i);
    }

    /**
     * Fills three slots with item size 1 and six with item size 2.
     */
    public void getBoneIndicesAt(int triangleIndex, float[] boneIndices) {
        int size = this.boneIndices.getItemSize() == 1 ? 1 : 2;
        for (int i = 0; i < 3 * size; i++) boneIndices[i] = this.boneIndices.get(triangleIndex * size + i);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new GeometryIterator(this);
    }

    /**
     * Flat normals: each vertex takes the normal of its triangle.
     */
    public Geometry computeVertexNormals() {
        float[] v = vertices.array();
        float[] n = new float[vertices.count() * 3];
        for (int i = 0; i + 8 < n.length; i += 9) {
            float ux = v[i + 3] - v[i], uy = v[i + 4] - v[i + 1], uz = v[i + 5] - v[i + 2];
            float wx = v[i + 6] - v[i], wy = v[i + 7] - v[i + 1], wz = v[i + 8] - v[i + 2];
            float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate triangles keep a zero normal rather than NaN.
            if (length > 0) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            for (int k = 0; k < 9; k += 3) {
                n[i + k] = nx;
                n[i + k + 1] = ny;
                n[i + k + 2] = nz;
            }
        }
        normals.put(n);
        normals.setNeedsUpdate(true);
        return this;
    }

    public Box3 computeBoundingBox() {
        if (boundingBox == null) boundingBox = new Box3();
        float[] v = vertices.array();
        if (vertices.count() == 0) {
            boundingBox.makeEmpty();
            return boundingBox;
        }
        boundingBox.min.set(Float.POSITIVE_INFINITY);
        boundingBox.max.set(Float.NEGATIVE_INFINITY);
        for (int i = 0, l = vertices.count() * 3; i < l; i += 3) {
            boundingBox.min.set(Math.min(boundingBox.min.x, v[i]), Math.min(boundingBox.min.y, v[i + 1]), Math.min(boundingBox.min.z, v[i + 2]));
            boundingBox.max.set(Math.max(boundingBox.max.x, v[i]), Math.max(boundingBox.max.y, v[i + 1]), Math.max(boundingBox.max.z, v[i + 2]));
        }
        return boundingBox;
    }

    public Box3 getBoundingBox() {
        return boundingBox != null ? boundingBox : computeBoundingBox();
    }

    /**
     * Largest distance of a vertex from the local origin.
     */
    public float computeBoundingRadius() {
        float[] v = vertices.array();
        float max = 0;
        for (int i = 0, l = vertices.count() * 3; i < l; i += 3) {
            max = Math.max(max, v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]);
        }
        boundingRadius = (float) Math.sqrt(max);
        return boundingRadius;
    }

    public float getBoundingRadius() {
        return boundingRadius >= 0 ? boundingRadius : computeBoundingRadius();
    }

    private void onBoundsChanged() {
        if (boundingBox != null) computeBoundingBox();
        boundingRadius = -1;
    }

    /**
     * Volume enclosed by the triangles, from the signed tetrahedra they form with the origin; only
     * meaningful for closed meshes.
     */
    public double getVolume() {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        double volume = 0;
        for (int i : this) {
            getVerticesAt(i, a, b, c);
            volume += a.x * (b.y * c.z - b.z * c.y) - a.y * (b.x * c.z - b.z * c.x) + a.z * (b.x * c.y - b.y * c.x);
        }
        return Math.abs(volume / 6);
    }

    /**
     * Appends the triangles of the given geometry. An attribute that only one side has is padded
     * for the other (0, or -1 for bone indices), so attributes stay aligned with the vertices.
     */
    public Geometry merge(Geometry geometry) {
        if (getIndices() == null && geometry.getIndices() != null) geometry = geometry.toNonIndexed();
        int countA = vertices.count();
        int countB = geometry.vertices.count();
        FloatArrayBuffer[] own = buffers();
        FloatArrayBuffer[] other = geometry.buffers();
        for (int i = 0; i < own.length; i++) {
            if (own[i].isEmpty() && other[i].isEmpty()) continue;
            if (countA == 0) own[i].setItemSize(other[i].getItemSize());
            float pad = own[i] == boneIndices ? -1 : 0;
            int size = own[i].getItemSize();
            float[] merged = new float[(countA + countB) * size];
            Arrays.fill(merged, pad);
            if (!own[i].isEmpty()) System.arraycopy(own[i].array(), 0, merged, 0, Math.min(own[i].length(), countA * size));
            if (!other[i].isEmpty()) System.arraycopy(other[i].array(), 0, merged, countA * size, Math.min(other[i].length(), countB * size));
            own[i].put(merged);
            own[i].setNeedsUpdate(true);
        }
        onBoundsChanged();
        return this;
    }

    /**
     * Replaces every attribute with a copy of the given geometry's, and takes its tag, bones and
     * animations.
     */
    @Override
    public Geometry copy(Geometry geometry) {
        FloatArrayBuffer[] own = buffers();
        FloatArrayBuffer[] other = geometry.buffers();
        for (int i = 0; i < own.length; i++) {
            own[i].setItemSize(other[i].getItemSize());
            if (other[i].isEmpty()) {
                // The GL buffer object is kept for the next upload.
                own[i].clear(false);
            } else {
                own[i].put(Arrays.copyOf(other[i].array(), other[i].length()));
            }
            own[i].setNeedsUpdate(true);
        }
        tag = geometry.tag;
        bones = geometry.bones;
        animations = geometry.animations;
        onBoundsChanged();
        return this;
    }

    @Override
    public Geometry clone() {
        return new Geometry().copy(this);
    }

    /**
     * Returns an indexed geometry with the same triangles: this one when it already is indexed,
     * otherwise a new one whose index n points at vertex n.
     */
    public Geometry toIndexed() {
        if (getIndices() != null) return this;
        IndexedGeometry geometry = new IndexedGeometry();
        geometry.copy(this);
        short[] indices = new short[vertices.count()];
        for (int i = 0; i < indices.length; i++) indices[i] = (short) i;
        geometry.setIndices(indices);
        return geometry;
    }

    /**
     * Always a new geometry with three vertices per triangle, so the caller may change it freely.
     */
    public Geometry toNonIndexed() {
        Geometry geometry = new Geometry();
        ElementArrayBuffer indices = getIndices();
        if (indices == null) return geometry.copy(this);
        FloatArrayBuffer[] own = buffers();
        FloatArrayBuffer[] other = geometry.buffers();
        int length = indices.length();
        for (int b = 0; b < own.length; b++) {
            if (own[b].isEmpty()) continue;
            int size = own[b].getItemSize();
            float[] source = own[b].array();
            float[] expanded = new float[length * size];
            other[b].setItemSize(size);
            for (int i = 0; i < length; i++) {
                System.arraycopy(source, (indices.get(i) & 0xFFFF) * size, expanded, i * size, size);
            }
            other[b].put(expanded);
        }
        geometry.tag = tag;
        geometry.bones = bones;
        geometry.animations = animations;
        return geometry;
    }

    public Geometry mergeVertices(float tolerance) {
        return toIndexed().mergeVertices(tolerance, null);
    }

    /**
     * See {@link IndexedGeometry#mergeVertices(float, Plane[])}; returns a new indexed geometry.
     */
    public Geometry mergeVertices(float tolerance, Plane[] planes) {
        return toIndexed().mergeVertices(tolerance, planes);
    }

    public Geometry removeDoubles() {
        return toIndexed().removeDoubles();
    }

    /**
     * Moves the triangles whose first vertex is in one of the groups into target (appended), and
     * returns a new geometry with the other triangles. This geometry is left as it was.
     */
    public Geometry remove(Geometry target, int... groups) {
        Geometry source = getIndices() != null ? toNonIndexed() : this;
        boolean[] removed = new boolean[source.vertices.count() / 3];
        if (!source.groups.isEmpty()) {
            for (int t = 0; t < removed.length; t++) {
                float group = source.groups.get(t * 3);
                for (int g : groups) removed[t] |= group == g;
            }
        }
        target.merge(source.extract(removed, true));
        return source.extract(removed, false);
    }

    /**
     * A non-indexed geometry of the triangles whose flag equals the given value.
     */
    Geometry extract(boolean[] flags, boolean value) {
        Geometry geometry = new Geometry();
        FloatArrayBuffer[] own = buffers();
        FloatArrayBuffer[] other = geometry.buffers();
        int kept = 0;
        for (boolean flag : flags) if (flag == value) kept++;
        for (int b = 0; b < own.length; b++) {
            if (own[b].isEmpty()) continue;
            int size = own[b].getItemSize() * 3;
            float[] source = own[b].array();
            float[] result = new float[kept * size];
            other[b].setItemSize(own[b].getItemSize());
            for (int t = 0, k = 0; t < flags.length; t++) {
                if (flags[t] != value) continue;
                System.arraycopy(source, t * size, result, k++ * size, size);
            }
            other[b].put(result);
        }
        geometry.tag = tag;
        geometry.bones = bones;
        geometry.animations = animations;
        return geometry;
    }

    /**
     * Moves the geometry so that the centre of its bounding box is at the origin.
     */
    public Geometry center() {
        return center(null);
    }

    /**
     * As {@link #center()}, writing the centre the geometry had into target when it is given.
     */
    public Geometry center(Vector3 target) {
        Box3 box = computeBoundingBox();
        if (vertices.count() == 0) return this;
        float x = (box.min.x + box.max.x) / 2, y = (box.min.y + box.max.y) / 2, z = (box.min.z + box.max.z) / 2;
        if (target != null) target.set(x, y, z);
        return translate(-x, -y, -z);
    }

    /**
     * Moves the geometry so its bounding box touches the point, on the positive side (min at the
     * point) or the negative side (max at the point) of each axis that has a mode. A null mode
     * leaves that axis alone.
     */
    public Geometry alignTo(Vector3 point, AlignMode x, AlignMode y, AlignMode z) {
        return align(point, point, x, y, z);
    }

    /**
     * As {@link #alignTo(Vector3, AlignMode, AlignMode, AlignMode)}, against the other geometry's
     * bounding box: POSITIVE places this one beyond its max, NEGATIVE before its min.
     */
    public Geometry alignTo(Geometry geometry, AlignMode x, AlignMode y, AlignMode z) {
        Box3 other = geometry.computeBoundingBox();
        return align(other.max, other.min, x, y, z);
    }

    private Geometry align(Vector3 positive, Vector3 negative, AlignMode x, AlignMode y, AlignMode z) {
        Box3 box = computeBoundingBox();
        float dx = x == null ? 0 : x == AlignMode.POSITIVE ? positive.x - box.min.x : negative.x - box.max.x;
        float dy = y == null ? 0 : y == AlignMode.POSITIVE ? positive.y - box.min.y : negative.y - box.max.y;
        float dz = z == null ? 0 : z == AlignMode.POSITIVE ? positive.z - box.min.z : negative.z - box.max.z;
        return translate(dx, dy, dz);
    }

    public Geometry translate(float x, float y, float z) {
        float[] v = vertices.array();
        for (int i = 0, l = vertices.count() * 3; i < l; i += 3) {
            v[i] += x;
            v[i + 1] += y;
            v[i + 2] += z;
        }
        vertices.setNeedsUpdate(true);
        onBoundsChanged();
        return this;
    }

    public Geometry translateX(float distance) {
        return translate(distance, 0, 0);
    }

    public Geometry translateY(float distance) {
        return translate(0, distance, 0);
    }

    public Geometry translateZ(float distance) {
        return translate(0, 0, distance);
    }

    public Geometry rotateX(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return transform(new float[]{1, 0, 0, 0, c, -s, 0, s, c}, null);
    }

    public Geometry rotateY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return transform(new float[]{c, 0, s, 0, 1, 0, -s, 0, c}, null);
    }

    public Geometry rotateZ(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return transform(new float[]{c, -s, 0, s, c, 0, 0, 0, 1}, null);
    }

    public Geometry scale(float x, float y, float z) {
        return transform(new float[]{x, 0, 0, 0, y, 0, 0, 0, z}, null);
    }

    /**
     * Reflects across x = 0; the winding is reversed so the faces still look outwards.
     */
    public Geometry mirrorX() {
        return scale(-1, 1, 1).flipArrayBuffers();
    }

    public Geometry mirrorY() {
        return scale(1, -1, 1).flipArrayBuffers();
    }

    /**
     * Applies a column-major 4x4 matrix to the vertices, and its normal matrix to the normals.
     */
    public Geometry applyMatrix4(float[] matrix) {
        return transform(new float[]{matrix[0], matrix[4], matrix[8], matrix[1], matrix[5], matrix[9],
                matrix[2], matrix[6], matrix[10]}, new float[]{matrix[12], matrix[13], matrix[14]});
    }

    /**
     * m is a row-major 3x3 linear part. Normals take its inverse transpose, tangents take m itself,
     * and both are normalised again.
     */
    private Geometry transform(float[] m, float[] translation) {
        float[] v = vertices.array();
        for (int i = 0, l = vertices.count() * 3; i < l; i += 3) {
            float x = v[i], y = v[i + 1], z = v[i + 2];
            v[i] = m[0] * x + m[1] * y + m[2] * z;
            v[i + 1] = m[3] * x + m[4] * y + m[5] * z;
            v[i + 2] = m[6] * x + m[7] * y + m[8] * z;
            if (translation != null) {
                v[i] += translation[0];
                v[i + 1] += translation[1];
                v[i + 2] += translation[2];
            }
        }
        vertices.setNeedsUpdate(true);
        // Cofactor matrix = inverse transpose times the determinant; the scale drops out when
        // normalising, so the determinant is not needed.
        float[] n = {m[4] * m[8] - m[5] * m[7], m[5] * m[6] - m[3] * m[8], m[3] * m[7] - m[4] * m[6],
                m[2] * m[7] - m[1] * m[8], m[0] * m[8] - m[2] * m[6], m[1] * m[6] - m[0] * m[7],
                m[1] * m[5] - m[2] * m[4], m[2] * m[3] - m[0] * m[5], m[0] * m[4] - m[1] * m[3]};
        float det = m[0] * n[0] + m[1] * n[1] + m[2] * n[2];
        if (det < 0) for (int i = 0; i < 9; i++) n[i] = -n[i];
        for (FloatArrayBuffer buffer : new FloatArrayBuffer[]{normals, tangents}) {
            float[] a = buffer.array();
            float[] t = buffer == tangents ? m : n;
            for (int i = 0, l = buffer.isEmpty() ? 0 : buffer.count() * 3; i < l; i += 3) {
                float x = a[i], y = a[i + 1], z = a[i + 2];
                float nx = t[0] * x + t[1] * y + t[2] * z;
                float ny = t[3] * x + t[4] * y + t[5] * z;
                float nz = t[6] * x + t[7] * y + t[8] * z;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (length > 0) {
                    a[i] = nx / length;
                    a[i + 1] = ny / length;
                    a[i + 2] = nz / length;
                }
            }
            buffer.setNeedsUpdate(true);
        }
        onBoundsChanged();
        return this;
    }

    /**
     * Reverses the winding of every triangle by swapping its second and third vertex in every
     * attribute. An indexed geometry keeps its vertices and swaps indices instead.
     */
    public Geometry flipArrayBuffers() {
        if (getIndices() != null) return this;
        for (FloatArrayBuffer buffer : buffers()) {
            int size = buffer.getItemSize();
            float[] array = buffer.array();
            float[] swap = new float[size];
            for (int i = 0; i + 3 * size <= buffer.length(); i += 3 * size) {
                System.arraycopy(array, i + size, swap, 0, size);
                System.arraycopy(array, i + 2 * size, array, i + size, size);
                System.arraycopy(swap, 0, array, i + 2 * size, size);
            }
            buffer.setNeedsUpdate(true);
        }
        return this;
    }

    /**
     * Issues the draw call; the renderer has bound the attribute buffers before.
     */
    public void draw(GLRenderer renderer, int drawMode, int start, int count) {
        GLES20.glDrawArrays(drawMode, start, Math.min(count, vertices.count()));
    }

    @Override
    public void onDestroy() {
        for (FloatArrayBuffer buffer : buffers()) buffer.clear();
    }
}
