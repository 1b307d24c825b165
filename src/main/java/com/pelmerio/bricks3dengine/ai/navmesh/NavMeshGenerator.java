package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.extras.recast.Recast;
import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.recast4j.detour.MeshData;
import org.recast4j.detour.NavMeshBuilder;
import org.recast4j.detour.NavMeshDataCreateParams;
import org.recast4j.recast.PolyMesh;
import org.recast4j.recast.PolyMeshDetail;
import org.recast4j.recast.RecastBuilder;
import org.recast4j.recast.RecastConstants;

import java.util.Random;

/**
 * Builds a NavMesh from the triangles of a scene.
 */
public final class NavMeshGenerator {

    private NavMeshGenerator() {
    }

    /**
     * @param vertices x, y, z of each triangle's corners in turn, counter-clockwise seen from the
     *                 side an agent walks on.
     * @return The navigation mesh, or null when nothing is walkable.
     */
    public static NavMesh generate(float[] vertices, RecastConfig config) {
        RecastBuilder.RecastBuilderResult result = Recast.build(vertices, config);
        PolyMesh polyMesh = result.getMesh();
        PolyMeshDetail detail = result.getMeshDetail();
        if (polyMesh.npolys == 0 || detail == null) return null;
        // The query filter passes polygons with a flag set.
        for (int i = 0; i < polyMesh.npolys; i++) polyMesh.flags[i] = 1;

        NavMeshDataCreateParams params = new NavMeshDataCreateParams();
        params.verts = polyMesh.verts;
        params.vertCount = polyMesh.nverts;
        params.polys = polyMesh.polys;
        params.polyAreas = polyMesh.areas;
        params.polyFlags = polyMesh.flags;
        params.polyCount = polyMesh.npolys;
        params.nvp = polyMesh.nvp;
        params.detailMeshes = detail.meshes;
        params.detailVerts = detail.verts;
        params.detailVertsCount = detail.nverts;
        params.detailTris = detail.tris;
        params.detailTriCount = detail.ntris;
        params.walkableHeight = config.agentHeight;
        params.walkableRadius = config.agentRadius;
        params.walkableClimb = config.agentMaxClimb;
        params.bmin = polyMesh.bmin;
        params.bmax = polyMesh.bmax;
        params.cs = config.cellSize;
        params.ch = config.cellHeight;
        params.buildBvTree = true;
        MeshData data = NavMeshBuilder.createNavMeshData(params);
        if (data == null) return null;

        // The regions take their corners from the detail mesh, which lists each polygon's own
        // corners first, at the surface heights.
        Random random = new Random();
        Region[] regions = new Region[polyMesh.npolys];
        for (int i = 0; i < polyMesh.npolys; i++) {
            int count = 0;
            while (count < polyMesh.nvp && polyMesh.polys[i * 2 * polyMesh.nvp + count] != RecastConstants.RC_MESH_NULL_IDX) count++;
            int base = detail.meshes[i * 4];
            Vector3[] corners = new Vector3[count];
            for (int j = 0; j < count; j++) corners[j] = new Vector3().fromArray(detail.verts, (base + j) * 3);
            regions[i] = new Region(corners, random);
        }
        return new NavMesh(data, polyMesh.nvp, config, regions, random);
    }
}
