package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.LineMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.LineMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

/**
 * A material for drawing lines, optionally dashed.
 *
 * @noinspection unused
 */
@SuppressWarnings("SpellCheckingInspection")
public class LineMaterial extends Material {
    /**
     * Cumulative distance along the line, one float per vertex. It is empty when the line is not
     * dashed.
     */
    public final FloatArrayBuffer lineDistances = new FloatArrayBuffer(1);
    private float lineWidth = 1F;
    private float dashSize = 0F;
    private float gapSize = 1F;
    private boolean lineDistancesNeedsUpdate = false;
    private boolean dashedLine = false;

    /**
     * Constructs a new line material.
     */
    public LineMaterial() {
    }

    /**
     * Constructs a new line material.
     *
     * @param color The line color.
     */
    public LineMaterial(int color) {
        this.color = color;
    }

    /**
     * Constructs a new line material.
     *
     * @param color     The line color.
     * @param lineWidth The linewidth to be set.
     */
    public LineMaterial(int color, float lineWidth) {
        this.color = color;
        this.lineWidth = lineWidth;
    }

    /**
     * Sets the line as dashed.
     *
     * @param dashedLine Whether the line is dashed or not.
     */
    public synchronized void setDashedLine(boolean dashedLine) {
        this.dashedLine = dashedLine;
        // Toggling dashing invalidates the distances, and through needsUpdate the shader, since
        // DASHED_LINE depends on it.
        lineDistancesNeedsUpdate = true;
        needsUpdate = true;
    }

    /**
     * Whether the line is dashed or not.
     */
    public boolean isDashedLine() {
        return dashedLine;
    }

    /**
     * Gets the line width.
     *
     * @return The width.
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the line width.
     *
     * @param lineWidth The width to be set.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Gets the scale of the dashed part of a line.
     *
     * @return The dash size.
     */
    public float getDashSize() {
        return dashSize;
    }

    /**
     * Sets the scale of the dashed part of a line.
     *
     * @param dashSize The dash size to be set.
     */
    public void setDashSize(float dashSize) {
        this.dashSize = dashSize;
    }

    /**
     * Gets the scale of the gap in a line.
     *
     * @return The gap size.
     */
    public float getGapSize() {
        return gapSize;
    }

    /**
     * Sets the scale of the gap in a line.
     *
     * @param gapSize The gap size to be set.
     */
    public void setGapSize(float gapSize) {
        this.gapSize = gapSize;
    }

    /**
     * Whether the line distances needs to be updated or not.
     */
    public boolean isLineDistancesNeedsUpdate() {
        return lineDistancesNeedsUpdate;
    }

    /**
     * Sets whether the line distances needs to be updated or not.
     *
     * @param lineDistancesNeedsUpdate Whether it needs to be updated or not.
     */
    public void setLineDistancesNeedsUpdate(boolean lineDistancesNeedsUpdate) {
        this.lineDistancesNeedsUpdate = lineDistancesNeedsUpdate;
    }

    /**
     * Updates the line distances.
     *
     * @param geometry The geometry to update.
     */
    public synchronized void updateLineDistances(Geometry geometry) {
        // Cleared first. Because this method and setDashedLine are synchronized, a toggle arriving
        // afterwards sets the flag again instead of being lost.
        lineDistancesNeedsUpdate = false;

        // Non-dashed lines upload an empty distance buffer.
        if (!dashedLine) {
            lineDistances.clear();
            lineDistances.setNeedsUpdate(true);
        } else {
            float distance = 0;
            Vector3 v1 = new Vector3();
            Vector3 v2 = new Vector3();

            // Sized to the vertex count. Each entry adds the distance to the previous vertex:
            // (0,0,0), (3,4,0), (3,4,12) give 0, 5, 17.
            lineDistances.put(new float[geometry.vertices.count()]);

            for (int i = 0, l = geometry.vertices.count(); i < l; i++) {
                if (i > 0) {
                    int ii = i - 1;
                    v1.set(geometry.vertices.getX(i), geometry.vertices.getY(i), geometry.vertices.getZ(i));
                    v2.set(geometry.vertices.getX(ii), geometry.vertices.getY(ii), geometry.vertices.getZ(ii));
                    distance += v1.distanceTo(v2);
                }
                lineDistances.put(i, distance);
            }
            lineDistances.setNeedsUpdate(true);
        }
    }

    @Override
    public String hashValue() {
        // Dashing selects a different shader variant, so it must be part of the program key.
        return super.hashValue() + (dashedLine ? "t" : "f");
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int capacity) {
        return new LineMaterialUniforms(capacity);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int capacity) {
        return new LineMaterialAttributes(capacity);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.line_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.line_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (dashedLine) defines.put("DASHED_LINE");
    }

    @Override
    public Material clone() {
        return new LineMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);

        // A source of another material type only contributes base properties.
        if (!(source instanceof LineMaterial)) return this;
        LineMaterial that = (LineMaterial) source;
        lineWidth = that.lineWidth;
        dashSize = that.dashSize;
        gapSize = that.gapSize;
        dashedLine = that.dashedLine;
        lineDistancesNeedsUpdate = that.lineDistancesNeedsUpdate;

        // An empty source leaves this buffer's distances as they were. Otherwise the array is
        // cloned so the two materials do not share storage.
        if (!that.lineDistances.isEmpty()) {
            lineDistances.put(that.lineDistances.array().clone());
            lineDistances.setNeedsUpdate(true);
        }
        return this;
    }
}
