/*
 * Tests a sphere (shapeA) against a polyhedron (shapeB) in the polyhedron's local frame and, on
 * overlap, adds one contact constraint to the narrowphase. It picks the face whose plane lies
 * highest in front of the sphere centre within one radius. It takes the contact from that face's
 * plane if the centre projects inside the face, and otherwise from the nearest edge of that face.
 * The contact is then moved to world space and turned into anchors and a negative depth.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class SpherePolyhedronCollisionDetector extends CollisionDetector {

    public SpherePolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB,
                                   Vector3 positionA, Vector3 positionB,
                                   Quaternion quaternionA, Quaternion quaternionB) {
        boolean result = false;
        PolyhedronShape polyhedron = (PolyhedronShape) shapeB;
        // Pooled temporaries; every get here is matched by a free before returning, on every path.
        Vector3 V0 = Vector3Pool.get();
        Vector3 V1 = Vector3Pool.get();
        // V0 is the sphere centre in the polyhedron's local frame, so faces, normals and vertices
        // are used untransformed.
        Transform.worldPointToLocal(positionB, quaternionB, positionA, V0);
        // Stays -1 when no face passes the radius filter, and then no contact is made.
        short closestFaceIndex = -1;
        short[] indices;
        Vector3 vertex;
        Vector3 normal;
        // Starts at the lowest float so the first face passing the filter is always taken; later
        // faces win only with a larger signed distance.
        float distance = -Float.MAX_VALUE;
        // Find the face closest to the sphere center within the sphere radius.
        for (short i = 0; i < polyhedron.faces.length; i++) {
            indices = polyhedron.faces[i];
            normal = polyhedron.normals[i];
            // Get a point on the face.
            vertex = polyhedron.vertices[indices[0]];
            // Get the vector from the point to the sphere.
            V1.subVectors(V0, vertex);
            // Get the face penetration depth.
            float d = V1.dot(normal);
            // Filter irrelevant.
            if (d < shapeA.boundingRadius && d > -shapeA.boundingRadius) {
                // Store good contact.
                if (d > distance) {
                    distance = d;
                    closestFaceIndex = i;
                }
            }
        }
        if (closestFaceIndex >= 0) {
            indices = polyhedron.faces[closestFaceIndex];
            normal = polyhedron.normals[closestFaceIndex];
            float edgeDistance = Float.MAX_VALUE;
            Vector3 localContactPoint = Vector3Pool.get();
            Vector3 localContactNormal = Vector3Pool.get();
            if (PolyhedronShape.isPointInPolygon(V0, polyhedron.vertices, indices, normal)) {
                // Moves the centre back along the normal by its signed distance to land on the
                // face plane; e.g. a centre 0.3 in front gives the point 0.3 behind it.
                localContactPoint.copy(V0).multiplyAdd(-distance, normal);
                localContactNormal.copy(normal);
            } else {
                // Check edges.
                float radiusSq = shapeA.boundingRadius * shapeA.boundingRadius;
                Vector3 v0;
                Vector3 v1;
                // Walks each edge of the chosen face, wrapping from the last vertex to the first,
                // and keeps the closest point within the radius, with the normal pointing from
                // that point to the centre.
                for (short i = 0; i < indices.length; i++) {
                    // Get edge points.
                    v0 = polyhedron.vertices[indices[i]];
                    v1 = polyhedron.vertices[indices[(i + 1) % indices.length]];
                    // Check line.
                    Line3.closestPointToPoint(V0, v0, v1, V1);
                    float tdist = V1.distanceToSq(V0);
                    // Check if the contact point is inside the edge radius.
                    if (tdist < radiusSq) {
                        tdist = (float) Math.sqrt(tdist);
                        if (tdist < edgeDistance) {
                            localContactPoint.copy(V1);
                            localContactNormal.subVectors(V0, localContactPoint).normalize();
                            edgeDistance = tdist;
                        }
                    }
                }
                // If no edge came within the radius this stays Float.MAX_VALUE, so the overlap
                // check below fails.
                distance = edgeDistance;
            }

            // Turns the centre distance into a signed gap; e.g. radius 1 and distance 0.3 give
            // -0.7, an overlap of 0.7.
            distance -= shapeA.boundingRadius;
            if (distance <= 0) {
                // Transform the contact to world space
                localContactPoint.transform(positionB, quaternionB);
                localContactNormal.applyQuaternion(quaternionB);
                ContactConstraint contactConstraint = narrowphase.createContactConstraint();
                contactConstraint.setPenetrationDepth(distance);
                localContactNormal.negate(contactConstraint.normal);
                // Stepping from the polyhedron contact by the negative gap along the outward
                // normal reaches the sphere's deepest point. Both anchors are stored as
                // world-space offsets from each body's position.
                localContactNormal.multiply(distance, contactConstraint.localPointA).add(localContactPoint)
                        .sub(contactConstraint.bodyA.position);
                localContactPoint.sub(contactConstraint.bodyB.position, contactConstraint.localPointB);
                narrowphase.addContactConstraint(contactConstraint);
                result = true;
            }
            Vector3Pool.free(localContactPoint).free(localContactNormal);
        }
        Vector3Pool.free(V0).free(V1);
        return result;
    }
}
