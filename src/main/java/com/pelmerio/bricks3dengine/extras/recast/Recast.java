package com.pelmerio.bricks3dengine.extras.recast;

import org.recast4j.recast.AreaModification;
import org.recast4j.recast.RecastBuilder;
import org.recast4j.recast.RecastBuilderConfig;
import org.recast4j.recast.RecastConstants;
import org.recast4j.recast.geom.SimpleInputGeomProvider;

/**
 * Builds the walkable polygons of a triangle soup with the recast4j library: the triangles are
 * voxelized, the spans an agent fits on are kept and grouped into regions, and the regions are
 * traced into convex polygons with a detail mesh for their heights.
 */
public final class Recast {
    /**
     * How walkable voxels are grouped into regions: WATERSHED makes the best polygons, MONOTONE is
     * fastest.
     */
    public enum PartitionType {WATERSHED, MONOTONE, LAYERS}

    // The library's walkable area id.
    private static final int WALKABLE_AREA = 63;

    private Recast() {
    }

    /**
     * @param vertices x, y, z of each triangle's corners in turn, counter-clockwise seen from the
     *                 side an agent walks on.
     * @return The polygon mesh and its detail mesh; the polygon mesh is empty when nothing is
     * walkable.
     */
    public static RecastBuilder.RecastBuilderResult build(float[] vertices, RecastConfig config) {
        int[] faces = new int[vertices.length / 3];
        for (int i = 0; i < faces.length; i++) faces[i] = i;
        SimpleInputGeomProvider geometry = new SimpleInputGeomProvider(vertices, faces);
        // Region sizes are in cells; edge and detail sizes follow the demo settings scaled to the
        // agent and the cells.
        org.recast4j.recast.RecastConfig recastConfig = new org.recast4j.recast.RecastConfig(
                RecastConstants.PartitionType.valueOf(config.partitionType.name()), config.cellSize, config.cellHeight,
                config.agentHeight, config.agentRadius, config.agentMaxClimb, config.agentMaxSlope,
                8, 20, config.agentRadius * 8, 1.3f, 6, 6, 1, new AreaModification(WALKABLE_AREA));
        RecastBuilderConfig builderConfig = new RecastBuilderConfig(recastConfig, geometry.getMeshBoundsMin(), geometry.getMeshBoundsMax());
        return new RecastBuilder().build(geometry, builderConfig);
    }
}
