package com.pelmerio.bricks3dengine.extras.recast;

/**
 * Settings of a navigation mesh build, in world units and degrees. Made with the Builder.
 */
public class RecastConfig {
    public final Recast.PartitionType partitionType;
    public final float cellSize;
    public final float cellHeight;
    public final float agentHeight;
    public final float agentRadius;
    public final float agentMaxClimb;
    public final float agentMaxSlope;

    private RecastConfig(Builder builder) {
        partitionType = builder.partitionType;
        cellSize = builder.cellSize;
        cellHeight = builder.cellHeight;
        agentHeight = builder.agentHeight;
        agentRadius = builder.agentRadius;
        agentMaxClimb = builder.agentMaxClimb;
        agentMaxSlope = builder.agentMaxSlope;
    }

    public static class Builder {
        public Recast.PartitionType partitionType = Recast.PartitionType.WATERSHED;
        /**
         * The size of the voxels across and up; smaller is finer and slower.
         */
        public float cellSize = 0.3f;
        public float cellHeight = 0.2f;
        /**
         * The height an agent needs above a walkable surface.
         */
        public float agentHeight = 2;
        /**
         * How far walkable areas keep from walls.
         */
        public float agentRadius = 0.6f;
        /**
         * The highest ledge an agent steps up.
         */
        public float agentMaxClimb = 0.9f;
        /**
         * The steepest walkable slope, in degrees.
         */
        public float agentMaxSlope = 45;

        public RecastConfig build() {
            return new RecastConfig(this);
        }
    }
}
