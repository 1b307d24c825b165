/*
 * Builds a navigation mesh from a floor crossed by a wall that can be passed only beyond its far
 * end, then checks the planned route and a steering agent driving along it. buildMesh flattens
 * quads into a triangle list and generates the mesh with cells of 10 and an agent radius of 20.
 * distanceToWall gives a floor point's horizontal distance from the wall's footprint, and both the
 * path samples and every agent position are held clear of it.
 */
package com.pelmerio.bricks3dengine.ai.navmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.ai.SteeringBehavior;
import com.pelmerio.bricks3dengine.extras.recast.Recast;
import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NavMeshTest {

    /**
     * A 1000 x 1000 floor at y = 0 with a 200 high, 40 thick wall across it from z = 0 to z = 700 at x
     * 480 to 520, as triangles facing out.
     */
    private static NavMesh buildMesh() {
        List<Float> v = new ArrayList<>();
        // Each quad call adds two triangles, 18 floats; this one is the floor.
        quad(v, 0, 0, 0, 0, 0, 1000, 1000, 0, 1000, 1000, 0, 0);
        float x0 = 480, x1 = 520, z0 = 0, z1 = 700, h = 200;
        // Wall top at y = 200, then its two long sides and its end at z = 700; the end at z = 0
        // lies on the floor's edge and gets no face.
        quad(v, x0, h, z0, x0, h, z1, x1, h, z1, x1, h, z0);
        quad(v, x0, 0, z0, x0, 0, z1, x0, h, z1, x0, h, z0);
        quad(v, x1, 0, z1, x1, 0, z0, x1, h, z0, x1, h, z1);
        quad(v, x0, 0, z1, x1, 0, z1, x1, h, z1, x0, h, z1);
        float[] vertices = new float[v.size()];
        for (int i = 0; i < vertices.length; i++) vertices[i] = v.get(i);
        RecastConfig.Builder builder = new RecastConfig.Builder();
        builder.partitionType = Recast.PartitionType.MONOTONE;
        builder.cellSize = 10;
        builder.cellHeight = 10;
        builder.agentHeight = 100;
        builder.agentRadius = 20;
        builder.agentMaxClimb = 10;
        builder.agentMaxSlope = 45;
        return NavMeshGenerator.generate(vertices, builder.build());
    }

    /**
     * Corners a, b, c, d in order; the two triangles turn the same way.
     */
    private static void quad(List<Float> v, float... p) {
        // Triangles a-b-c and a-c-d share the diagonal a-c and keep the corners' winding.
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int i : order) {
            v.add(p[i * 3]);
            v.add(p[i * 3 + 1]);
            v.add(p[i * 3 + 2]);
        }
    }

    private static float distanceToWall(Vector3 p) {
        // dx is zero inside the wall's x band and dz zero short of its end, so (500, 0, 750) gives
        // 50 and (460, 0, 300) gives 20.
        float dx = Math.max(0, Math.max(480 - p.x, p.x - 520)), dz = Math.max(0, p.z - 700);
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    @Test
    public void findsAPathAroundTheWallAndAnAgentFollowsIt() {
        NavMesh navMesh = buildMesh();
        assertNotNull(navMesh);
        Vector3 start = new Vector3(200, 30, 300), end = new Vector3(800, 30, 300);
        assertNotNull(navMesh.getRegionForPoint(start));
        // x = 500 is inside the wall, so no region covers that point.
        assertNull(navMesh.getRegionForPoint(new Vector3(500, 30, 300)));

        List<Vector3> path = navMesh.findPath(start, end);
        assertTrue(path.size() > 2);
        // Only x and z are compared, since the y is taken from the path point itself; 1 is the
        // tolerance.
        assertEquals(0, path.get(0).distanceTo(new Vector3(200, path.get(0).y, 300)), 1);
        assertEquals(0, path.get(path.size() - 1).distanceTo(new Vector3(800, path.get(path.size() - 1).y, 300)), 1);
        boolean passesEnd = false;
        for (int i = 0; i < path.size(); i++) {
            Vector3 p = path.get(i);
            // The wall runs from the floor's edge at z = 0 to z = 700, so a route from x = 200 to
            // x = 800 must pass beyond z = 700.
            passesEnd |= p.z > 700;
            if (i == 0) continue;
            // Sampled along each leg, the path keeps about the agent radius from the wall.
            for (float t = 0; t <= 1; t += 0.01f) {
                Vector3 q = path.get(i - 1).clone().lerp(p, t);
                // 15 sits a little below the agent radius of 20.
                assertTrue(q.toString(), distanceToWall(q) > 15);
            }
        }
        assertTrue(passesEnd);

        Body body = new Body();
        body.position.copy(path.get(0));
        SteeringAgent agent = new SteeringAgent(body);
        agent.setMaxSpeed(200);
        SteeringBehavior.FollowPathBehavior follow = new SteeringBehavior.FollowPathBehavior();
        follow.setNextWaypointDistance(32);
        follow.arriveBehavior.setTolerance(1);
        follow.arriveBehavior.setSlowingDistance(250);
        follow.setPath(path);
        agent.addBehavior(follow);
        // At most 3000 steps of 1/30 s, 100 seconds, stopping once the behaviour reports it is
        // finished; each step the agent must stay more than 5 from the wall.
        for (int i = 0; i < 3000 && !follow.isFinished(); i++) {
            agent.update(1 / 30f);
            assertTrue(agent.position.toString(), distanceToWall(agent.position) > 5);
        }
        assertTrue(follow.isFinished());
        // Once finished, the agent stays where it arrived.
        for (int i = 0; i < 90; i++) agent.update(1 / 30f);
        // 1.01 is just over the arrive tolerance of 1 set above.
        assertEquals(0, agent.position.distanceTo(path.get(path.size() - 1)), 1.01f);
    }
}
