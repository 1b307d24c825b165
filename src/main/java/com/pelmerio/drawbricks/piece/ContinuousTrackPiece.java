/*
 * Builds a skinned track piece from an OBJ model and animates it for vehicle control. Loading
 * sorts the model's named objects into markers, one element shape, a 2D path and the main model,
 * then adds elementCount copies of the element, giving them bones 0 to elementCount-1 and one bone
 * per marker after them. The result is cached, so elementCount must be set before the first
 * getGeometry or createMesh call. followPath spreads the element bones evenly around the closed
 * path, and the animation callbacks attach gear markers and wheels to a
 * ContinuousTrackPieceAnimation.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.animation.ContinuousTrackPieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

import java.util.ArrayList;
import java.util.Collections;

public class ContinuousTrackPiece extends VehicleWheelPiece implements PieceAnimationListener {
    /**
     * Sets both the number of element copies and the number of leading bones, so it affects only
     * geometry built after it is set.
     */
    private byte elementCount;
    /**
     * Filled only when loading meets an object named Path, and followPath needs it.
     */
    private Path path;

    public ContinuousTrackPiece(PieceHelper helper) {
        super(helper);
    }

    public byte getElementCount() {
        return elementCount;
    }

    public void setElementCount(byte elementCount) {
        this.elementCount = elementCount;
    }

    public void followPath(Bone[] bones, float t) {
        // Each element sits 1/elementCount further along the path, so with elementCount 4 and t
        // 0.9 the elements land at 0.9, 0.15, 0.4 and 0.65.
        final float interval = 1f / elementCount;
        for (int i = 0; i < elementCount; i++) {
            // Wraps t into [0, 1) even when it is negative: -0.25 gives -0.25 % 1 = -0.25, then
            // 0.75.
            t = ((t % 1) + 1) % 1;

            Vector2 vector = path.getPoint(t);
            float angle = path.getAngle(t);

            Bone bone = bones[i];
            // The 2D path x goes back into z and y into y, reversing the mapping used when the
            // path was read.
            bone.position.set(0, vector.y, vector.x);
            bone.quaternion.setFromAxisAngle(Vector3.left, angle + (float) Math.PI);

            t += interval;
        }
    }

    private void loadModelGeometry() {
        // Once the geometry is cached, later calls do nothing, so markers and path are built only
        // once.
        if (cachedGeometry != null) return;

        markers = new ArrayList<>();

        final Geometry modelGeometry = new Geometry();
        final Geometry elementGeometry = new Geometry();

        OBJLoader.load(helper.context, "models/model/" + filename, new OBJLoader.OnObjectCreationListener() {
            @Override
            public Object3D onFinalizeObject(OBJParserState state, RawObject object) {
                if (object.name.startsWith("Marker")) {
                    markers.add(new Marker(object.name, object.vertices));
                } else if (object.name.startsWith("Element")) {
                    elementGeometry.setVertices(object.vertices.toArray());
                    elementGeometry.setNormals(object.normals.toArray());
                } else if (object.name.startsWith("Path")) {
                    ArrayList<Vector2> points = new ArrayList<>();
                    for (int i = 0; i < object.vertices.size(); i += 3) {
                        // Each vertex triple becomes a 2D point of (z, y), and its x is dropped.
                        points.add(new Vector2().set(object.vertices.get(i + 2), object.vertices.get(i + 1)));
                    }
                    path = new Path();
                    path.setPoints(points);
                } else if (object.name.equals("Model")) {
                    object.createGeometry(modelGeometry);
                }
                return null;
            }
        });

        // Sorting fixes the marker order before group numbers are used below as indices into this
        // list.
        Collections.sort(markers);

        // bones
        final int boneCount = elementCount + markers.size();
        // Bones 0 to elementCount-1 belong to the track elements, and bone elementCount + k
        // belongs to marker k.
        Bone[] bones = new Bone[boneCount];
        for (int i = 0; i < boneCount; i++) {
            bones[i] = new Bone();
        }

        // main geometry
        final FloatList boneIndices = new FloatList();
        // A group below the marker count binds to that marker's bone, which is placed at the
        // marker's centre, so elementCount 10 and group 2 gives bone 12. Any other group gets -1.
        for (int i = 0; i < modelGeometry.groups.length(); i++) {
            float group = modelGeometry.groups.get(i);
            if (group < markers.size()) {
                int boneIndex = (int) (elementCount + group);
                boneIndices.add(boneIndex);

                // copy bone position from center of marker
                markers.get((int) group).getCenter(bones[boneIndex].position);
            } else {
                boneIndices.add(-1);
            }
        }

        // element geometry
        elementGeometry.setGroups(colors.length - 1);
        // The bone indices for copy i are added just before that copy is merged, so they stay in
        // the same order as the merged vertices.
        for (int i = 0; i < elementCount; i++) {
            for (int j = 0; j < elementGeometry.vertices.count(); j++) {
                boneIndices.add(i);
            }
            modelGeometry.merge(elementGeometry);
        }

        modelGeometry.setBoneIndices(boneIndices.toArray());
        modelGeometry.setBones(bones);
        cachedGeometry = modelGeometry;
    }

    @Override
    public Geometry getGeometry() {
        loadModelGeometry();
        return cachedGeometry;
    }

    @Override
    public Mesh createMesh(Material material) {
        loadModelGeometry();

        SkinnedMesh skinnedMesh = new SkinnedMesh(cachedGeometry, material);
        skinnedMesh.setCullDistanceIndex(1);
        // Places the elements on the path at t = 0, so a new mesh starts with its track laid out.
        followPath(skinnedMesh.getBones(), 0);

        return skinnedMesh;
    }

    @Override
    public void onCreateAnimation(VehicleControlManager manager, VehicleControl control, PieceView pieceView) {
        ContinuousTrackPieceAnimation animation = new ContinuousTrackPieceAnimation(pieceView);
        // The element count comes from the viewed piece, because the animation objects are laid
        // out by that piece's bones.
        byte elementCount = ((ContinuousTrackPiece) pieceView.piece).getElementCount();
        for (Marker marker : pieceView.piece.getMarkers()) {
            if (marker.name.equals("Gear")) {
                // A gear marker's first group plus elementCount gives its animation object, which
                // matches the marker bone layout used in the geometry.
                animation.addGear(pieceView.getAnimationObjectAt(marker.groups[0] + elementCount));
            }
        }
        // The "wheels" attribute is cast to a list of VehicleWheel without a check.
        for (VehicleWheel wheel : (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels")) {
            animation.addWheel(wheel);
        }
        control.pieceAnimations.add(animation);
    }

    @Override
    public void onRemoveAnimation(VehicleControlManager manager, VehicleControl control, PieceView pieceView) {
        // The loop runs backwards so that remove(i) never shifts an entry that has not been
        // checked yet. Every matching animation for this view is destroyed before it is removed.
        for (int i = control.pieceAnimations.size() - 1; i >= 0; i--) {
            PieceAnimation animation = control.pieceAnimations.get(i);
            if (animation instanceof ContinuousTrackPieceAnimation) {
                ContinuousTrackPieceAnimation contTrackAnimation = (ContinuousTrackPieceAnimation) animation;
                if (contTrackAnimation.pieceView == pieceView) {
                    contTrackAnimation.onDestroy();
                    control.pieceAnimations.remove(i);
                }
            }
        }
    }
}
