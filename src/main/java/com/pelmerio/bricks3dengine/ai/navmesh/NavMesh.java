package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.recast4j.detour.DefaultQueryFilter;
import org.recast4j.detour.FindNearestPolyResult;
import org.recast4j.detour.MeshData;
import org.recast4j.detour.NavMeshQuery;
import org.recast4j.detour.QueryFilter;
import org.recast4j.detour.Result;
import org.recast4j.detour.StraightPathItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The walkable surface of a scene as regions, with path finding over them by the recast4j Detour
 * library (A* over the polygons, then the string-pulled corners). Points handed back lie on the
 * regions' planes. The queries may run on several threads; they take turns.
 */
public class NavMesh {
    private final org.recast4j.detour.NavMesh mesh;
    private final NavMeshQuery query;
    private final QueryFilter filter = new DefaultQueryFilter();
    private final Region[] regions;
    private final float[] cumulativeAreas;
    private final long polyRefBase;
    // Half sizes of the boxes searched for a polygon: under or over a point up to an agent's height
    // away, and a few agent widths aside when clamping a position.
    private final float[] pointExtents, clampExtents;
    private final Random random;

    NavMesh(MeshData data, int maxVertsPerPoly, RecastConfig config, Region[] regions, Random random) {
        mesh = new org.recast4j.detour.NavMesh(data, maxVertsPerPoly, 0);
        query = new NavMeshQuery(mesh);
        polyRefBase = mesh.getPolyRefBase(mesh.getTile(0));
        this.regions = regions;
        this.random = random;
        cumulativeAreas = new float[regions.length];
        float sum = 0;
        for (int i = 0; i < regions.length; i++) cumulativeAreas[i] = sum += regions[i].getArea();
        pointExtents = new float[]{config.cellSize, config.agentHeight, config.cellSize};
        clampExtents = new float[]{config.agentRadius * 4 + config.cellSize, config.agentHeight, config.agentRadius * 4 + config.cellSize};
    }

    /**
     * The region straight above or below the point, within an agent's height, or null.
     */
    public synchronized Region getRegionForPoint(Vector3 point) {
        FindNearestPolyResult nearest = findNearest(point, pointExtents);
        return nearest != null && nearest.isOverPoly() ? regionOf(nearest.getNearestRef()) : null;
    }

    /**
     * The corners of the shortest path from start to end, both included; empty when either point
     * is off the mesh or end can't be reached from start.
     */
    public synchronized List<Vector3> findPath(Vector3 start, Vector3 end) {
        List<Vector3> output = new ArrayList<>();
        FindNearestPolyResult from = findNearest(start, pointExtents), to = findNearest(end, pointExtents);
        if (from == null || to == null) return output;
        Result<List<Long>> polygons = query.findPath(from.getNearestRef(), to.getNearestRef(), from.getNearestPos(), to.getNearestPos(), filter);
        if (polygons.failed() || polygons.result.isEmpty() || polygons.result.get(polygons.result.size() - 1) != to.getNearestRef()) {
            return output;
        }
        Result<List<StraightPathItem>> corners = query.findStraightPath(from.getNearestPos(), to.getNearestPos(), polygons.result, 256, 0);
        if (corners.failed()) return output;
        for (StraightPathItem corner : corners.result) {
            float[] p = corner.getPos();
            // The end corner carries no polygon.
            Region region = regionOf(corner.getRef() != 0 ? corner.getRef() : to.getNearestRef());
            output.add(new Vector3(p[0], region.getHeightAt(p[0], p[2]), p[2]));
        }
        return output;
    }

    /**
     * Writes into output's x and z the point of the mesh nearest to point across; output's y is
     * left to the caller. Nothing changes when no region is near.
     */
    public synchronized void clampPosition(Vector3 point, Vector3 output) {
        FindNearestPolyResult nearest = findNearest(point, clampExtents);
        if (nearest == null) return;
        float[] closest = query.closestPointOnPoly(nearest.getNearestRef(), toArray(point)).result.getClosest();
        output.x = closest[0];
        output.z = closest[2];
    }

    /**
     * A region picked at random, larger ones more often, so its random points spread evenly.
     */
    public Region randomRegion() {
        float pick = random.nextFloat() * cumulativeAreas[cumulativeAreas.length - 1];
        int index = 0;
        while (index < regions.length - 1 && cumulativeAreas[index] < pick) index++;
        return regions[index];
    }

    private FindNearestPolyResult findNearest(Vector3 point, float[] extents) {
        Result<FindNearestPolyResult> result = query.findNearestPoly(toArray(point), extents, filter);
        return result.succeeded() && result.result.getNearestRef() != 0 ? result.result : null;
    }

    private Region regionOf(long ref) {
        return regions[(int) (ref - polyRefBase)];
    }

    private static float[] toArray(Vector3 point) {
        return new float[]{point.x, point.y, point.z};
    }
}
