/*
 * Keeps placed objects from overlapping by testing them against the other entries of
 * activity.objects and lifting them straight up onto whatever they hit. Ground planes (including
 * the grid's ghost mesh, which VisualGrid adds to activity.objects), heightfields and pieces each
 * get their own test. Pieces are first prefiltered by canCollide, which also fills targetAABB for
 * the caller. originAABB, targetAABB and tmpVector are scratch state shared between calls, so
 * calls must not overlap, and every lift goes through translateY, which snaps heights to multiples
 * of 32.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;

import java.util.ArrayList;

public class SimpleCollisionDetector {

    /**
     * Negative, so expand shrinks boxes by 0.55 on each side and faces that merely touch do not
     * count as overlap; the same value is handed to GjkEpa.
     */
    public static final float MARGINS = -0.55f;

    public final GjkEpa gjkEpa;
    private final MainActivity activity;
    private final Box3 originAABB = new Box3();
    private final Box3 targetAABB = new Box3();
    private final Vector3 tmpVector = new Vector3();

    public SimpleCollisionDetector(MainActivity activity) {
        this.activity = activity;
        this.gjkEpa = new GjkEpa();
    }

    /**
     * Lifts referenceObject until it rests clear of planes, terrain and pieces, returning whether
     * a plane or piece was hit; with returnCollision true it returns at the first such hit without
     * moving anything. Terrain lifts never count as a hit, and a NONE collider skips the whole
     * test.
     */
    public boolean detectCollision(Object3D referenceObject, boolean returnCollision) {
        PieceView referencePieceView = (PieceView) referenceObject.getTag();
        if (referencePieceView.colliderShape.type == Piece.ColliderType.NONE) {
            return false;
        }

        referencePieceView.computeBoundingBox(originAABB);
        // Height is taken before shrinking, so translateY places the full-size object.
        float height = originAABB.getSize(tmpVector).y;
        originAABB.expand(MARGINS);
        gjkEpa.setMargins(MARGINS);

        boolean collision = false;

        int i = activity.objects.size();
        // Scans from the end; after every lift i is reset to the size so the scan starts over,
        // because the new height may now overlap objects already passed.
        while (i-- > 0) {
            Object3D targetObject = activity.objects.get(i);
            if (!canCollide(referenceObject, targetObject, originAABB, targetAABB)) {
                continue;
            }

            Geometry targetGeometry = targetObject.getGeometry();

            if (targetGeometry instanceof PlaneGeometry) {
                if (originAABB.min.y < targetObject.position.y) {
                    if (returnCollision) {
                        return true;
                    }
                    translateY(referenceObject, originAABB, targetObject.position.y, height);
                    i = activity.objects.size();
                    collision = true;
                }
            } else if (targetGeometry instanceof HeightfieldGeometry) {
                HeightfieldGeometry heightmapGeometry = (HeightfieldGeometry) targetGeometry;
                // The terrain is sampled under the box's min corner, the object's centre and the
                // box's max corner, and the highest of the three is used; no other point under the
                // footprint is checked.
                float minY = heightmapGeometry.helper.getInterpolatedHeightAt(originAABB.min.x, originAABB.min.z);
                float maxY = heightmapGeometry.helper.getInterpolatedHeightAt(referenceObject.position.x, referenceObject.position.z);
                float topY = heightmapGeometry.helper.getInterpolatedHeightAt(originAABB.max.x, originAABB.max.z);
                float y = Mathf.max(minY, maxY, topY);
                // Terrain lifts the object without counting as a collision.
                if (y > 0f && originAABB.min.y < y) {
                    translateY(referenceObject, originAABB, y, height);
                    i = activity.objects.size();
                }
            } else {
                PieceView targetPieceView = (PieceView) targetObject.getTag();

                boolean shapesCollide = false;
                // Stops at the first reference/target shape pair that GJK reports as touching,
                // using both objects' current positions and rotations.
                for (Shape referenceShape : referencePieceView.colliderShape.shapes) {
                    for (Shape targetShape : targetPieceView.colliderShape.shapes) {
                        shapesCollide = gjkEpa.testCollision(
                                referenceShape,
                                targetShape,
                                referenceObject.position,
                                targetObject.position,
                                referenceObject.quaternion,
                                targetObject.quaternion);

                        if (shapesCollide) {
                            break;
                        }
                    }

                    if (shapesCollide) {
                        break;
                    }
                }

                if (shapesCollide) {
                    if (returnCollision) {
                        return true;
                    }
                    // targetAABB was filled by canCollide for this target, so the object lands on
                    // the target's top.
                    translateY(referenceObject, originAABB, targetAABB.max.y, height);
                    i = activity.objects.size();
                    collision = true;
                }
            }
        }

        return collision;
    }

    public boolean detectCollision(Object3D referenceObject) {
        return detectCollision(referenceObject, false);
    }

    /**
     * Reports whether the box, shrunk by the margin, overlaps any piece, first rejecting pieces
     * whose bounding sphere misses the box's sphere. The box is shrunk in place and grown back
     * before returning, so the caller sees it changed only during the call.
     */
    public boolean detectCollision(Box3 referenceAABB) {
        referenceAABB.expand(MARGINS);
        float referenceRadius = referenceAABB.getRadius();
        referenceAABB.getCenter(tmpVector);

        boolean collision = false;

        for (Object3D targetObject : activity.objects) {
            if (!PieceHelper.isPiece(targetObject)) {
                continue;
            }

            PieceView targetPieceView = (PieceView) targetObject.getTag();
            if (!Sphere.intersects(referenceRadius, targetPieceView.getRadius(), tmpVector, targetObject.position)) {
                continue;
            }

            targetPieceView.computeBoundingBox(targetAABB);

            collision = targetAABB.intersects(referenceAABB);
            if (collision) {
                break;
            }
        }

        referenceAABB.expand(MARGINS * -1);
        return collision;
    }

    /**
     * Lifts referenceObject like the single-object version, but for piece targets it tests each
     * piece in drawnObjects instead of the reference's own collider, and it skips generated
     * pieces. It returns nothing; the outcome is the new position of referenceObject.
     */
    public void detectCollision(Object3D referenceObject, ArrayList<Object3D> drawnObjects) {
        referenceObject.updateMatrix();
        originAABB.setFromObject(referenceObject);
        float height = originAABB.getSize(tmpVector).y;
        originAABB.expand(MARGINS);

        int i = activity.objects.size();
        while (i-- > 0) {
            Object3D object = activity.objects.get(i);
            if (PieceHelper.isGeneratedPiece(object) || !canCollide(referenceObject, object, originAABB, targetAABB)) {
                continue;
            }

            Geometry targetGeometry = object.getGeometry();
            if (targetGeometry instanceof PlaneGeometry) {
                if (originAABB.min.y < object.position.y) {
                    translateY(referenceObject, originAABB, object.position.y, height);
                    i = activity.objects.size();
                }
            } else if (targetGeometry instanceof HeightfieldGeometry) {
                HeightfieldGeometry heightmapGeometry = (HeightfieldGeometry) targetGeometry;
                float minY = heightmapGeometry.helper.getInterpolatedHeightAt(originAABB.min.x, originAABB.min.z);
                float maxY = heightmapGeometry.helper.getInterpolatedHeightAt(referenceObject.position.x, referenceObject.position.z);
                float topY = heightmapGeometry.helper.getInterpolatedHeightAt(originAABB.max.x, originAABB.max.z);
                float newY = Mathf.max(minY, maxY, topY);

                if (newY > 0f && originAABB.min.y < newY) {
                    translateY(referenceObject, originAABB, newY, height);
                    i = activity.objects.size();
                }
            } else {
                // The target's matrix is refreshed because the slow test transforms its triangles
                // by object.matrix.
                object.updateMatrix();
                PieceView objectPieceView = (PieceView) object.getTag();

                boolean collision = false;

                for (Object3D drawnObject : drawnObjects) {
                    if (!PieceHelper.isPiece(drawnObject)) {
                        continue;
                    }

                    PieceView drawnPiece = (PieceView) drawnObject.getTag();
                    drawnObject.getWorldPosition(tmpVector);

                    // Sphere prefilter: the drawn piece's world position and radius against the
                    // target box's radius around the target position.
                    if (!Sphere.intersects(drawnPiece.getRadius(), targetAABB.getRadius(), tmpVector, object.position)) {
                        continue;
                    }

                    // Only when either side is a RawGeometryPiece does it fall back to the
                    // triangle test; otherwise the drawn piece's box is compared with the target
                    // box.
                    if (!(drawnPiece.piece instanceof RawGeometryPiece) && !(objectPieceView.piece instanceof RawGeometryPiece)) {
                        // Quick test.
                        collision = drawnPiece.computeBoundingBox(true).intersects(targetAABB);
                    } else {
                        // Slow test.
                        collision = detectCollision(drawnObject.getGeometry(), targetGeometry, drawnObject.matrix, object.matrix);
                    }

                    if (collision) {
                        break;
                    }
                }

                if (collision) {
                    translateY(referenceObject, originAABB, targetAABB.max.y, height);
                    i = activity.objects.size();
                }
            }
        }
    }

    /**
     * Returns true as soon as any triangle of geometryA, shrunk by the margin and placed by
     * matrixA, intersects any triangle of geometryB placed by matrixB. It works on a clone of
     * geometryA, and its cost grows with the product of the two triangle counts.
     */
    public boolean detectCollision(Geometry geometryA, Geometry geometryB, float[] matrixA, float[] matrixB) {
        Triangle triangleA = new Triangle();
        Triangle triangleB = new Triangle();

        Box3 box = new Box3();
        Geometry geometry = geometryA.clone();
        geometry.normals.clear();
        geometry.tangents.clear();

        box.setFromArray(geometry.vertices.array());
        Vector3 vector = box.getSize();
        float maxSize = Mathf.max(vector.x, vector.y, vector.z);
        // Uniform factor that shrinks the largest dimension by 0.55: a 32-unit piece gets 31.45 /
        // 32, about 0.983.
        float scale = (maxSize - Math.abs(MARGINS)) / maxSize;
        geometry.scale(scale, scale, scale);

        for (Integer i : geometry) {
            geometry.getVerticesAt(i, triangleA.vA, triangleA.vB, triangleA.vC);
            triangleA.applyMatrix4(matrixA);

            for (Integer j : geometryB) {
                geometryB.getVerticesAt(j, triangleB.vA, triangleB.vB, triangleB.vC);
                triangleB.applyMatrix4(matrixB);

                if (triangleA.intersects(triangleB)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Cheap prefilter that rejects self and invisible objects. For a piece target it also needs
     * the bounding spheres to meet (the reference radius gets the margin back), fills targetAABB
     * as a side effect the callers rely on, and rejects targets lying wholly below the reference
     * or with a NONE collider before the box test. Any non-piece object passes, leaving its
     * geometry type to the caller.
     */
    private static boolean canCollide(Object3D referenceObject, Object3D targetObject, Box3 referenceAABB, Box3 targetAABB) {
        if (referenceObject == targetObject || !referenceObject.isVisible() || !targetObject.isVisible()) {
            return false;
        } else if (PieceHelper.isPiece(targetObject)) {
            PieceView targetPieceView = (PieceView) targetObject.getTag();
            if (!Sphere.intersects(referenceAABB.getRadius() + Math.abs(MARGINS), targetPieceView.getRadius(), referenceObject.position, targetObject.position)) {
                return false;
            }

            targetPieceView.computeBoundingBox(targetAABB);

            return !(targetAABB.max.y < referenceAABB.min.y || targetPieceView.colliderShape.type == Piece.ColliderType.NONE) && referenceAABB.intersects(targetAABB);
        }

        return true;
    }

    /**
     * Snaps up to the next multiple of 32 and puts the centre half a height above it. For example,
     * newY 40 and height 32 give y 64, position.y 80, and an aabb from 64.55 to 95.45.
     */
    private void translateY(Object3D object, Box3 aabb, float newY, float objectHeight) {
        float y = Mathf.ceil(newY / 32f) * 32;
        object.position.y = y + objectHeight * 0.5f;
        object.updateMatrix();

        // Moves the shrunk box with the object so the restarted scan tests the new height without
        // rebuilding the box; its bottom and top stay 0.55 inside the object.
        aabb.min.y = y - MARGINS;
        aabb.max.y = y + objectHeight + MARGINS;
    }
}
