/*
 * Turns a piano piece into a playable instrument. onLoad loads sounds from the asset directory and
 * adds a hidden flat plane whose texture is a 128x64 text canvas, placed over the piece's first
 * marker. It also splits the mesh faces in groups 1 and 2 into connected PianoKey objects sorted
 * by their smallest x. A touch casts a ray against each key's bounding box and presses the nearest
 * key. update then tilts that key's triangles down and, 0.1 seconds later, tilts them back through
 * PianoKey.reset. The keys use the sound handler, canvas and display mesh held here.
 */
package com.pelmerio.drawbricks.minigame.digitalpiano;

import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DigitalPianoMinigame extends Minigame {

    /**
     * After onLoad a key's list position equals its index; update iterates it while holding its
     * lock.
     */
    protected final ArrayList<PianoKey> pianoKeys = new ArrayList<>();

    protected SoundHandler soundHandler;
    protected GLCanvas canvas;
    protected Object3D displayMesh;

    public DigitalPianoMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // Places the camera above the piano, looking at its origin.
        camera.setParent(pieceView.viewMesh);
        camera.position.y = 116;
        camera.position.z = 64;
        camera.lookAt(Vector3.zero);
        // Set after lookAt, so the aim is computed from x = 0 and the camera is then moved 8 units
        // sideways without turning.
        camera.position.x = 8;
    }

    @Override
    public void update(float dt) {
        synchronized (pianoKeys) {
            for (int i = 0; i < pianoKeys.size(); i++) {
                PianoKey pianoKey = pianoKeys.get(i);
                // A new press tilts the key once; the transformed flag stops the tilt from being
                // applied again on later frames.
                if (pianoKey.pressed && !pianoKey.transformed) {
                    // Transform the vertices of the key to a depressed position.
                    transformVertices(pianoKey, (float) Math.toRadians(5.25f));
                    pianoKey.transformed = true;
                } else if (pianoKey.transformed && pianoKey.elapsedTime >= .1f) {
                    pianoKey.reset();
                }
                if (pianoKey.pressed) {
                    pianoKey.elapsedTime += dt;
                }
            }
        }
    }

    /**
     * Rotates each triangle of the key by angle about a line parallel to the x axis through the
     * key's pivot, and writes one flat normal per triangle from the rotated corners. A face index
     * is the offset of the triangle's first float in the vertices array. Its three vertices start
     * at +0, +3 and +6, and the normals array uses the same layout. Calling it again with the
     * opposite angle undoes the tilt.
     */
    protected void transformVertices(PianoKey pianoKey, float angle) {
        Geometry geometry = pieceView.viewMesh.getGeometry();
        Vector3 vA = new Vector3();
        Vector3 vB = new Vector3();
        Vector3 vC = new Vector3();
        Vector3 faceNormal = new Vector3();
        Vector3 pivot = new Vector3();
        for (int i = 0; i < pianoKey.faces.size(); i++) {
            int baseFaceIdx = pianoKey.faces.valueAt(i);
            pianoKey.getPivot(pivot);
            vA.copy(Transform.rotateAround(geometry.vertices.array(), baseFaceIdx + 0, pivot, Vector3.right, angle));
            vB.copy(Transform.rotateAround(geometry.vertices.array(), baseFaceIdx + 3, pivot, Vector3.right, angle));
            vC.copy(Transform.rotateAround(geometry.vertices.array(), baseFaceIdx + 6, pivot, Vector3.right, angle));
            Triangle.computeNormal(vA, vB, vC, faceNormal);
            faceNormal.toArray(geometry.normals.array(), baseFaceIdx + 0);
            faceNormal.toArray(geometry.normals.array(), baseFaceIdx + 3);
            faceNormal.toArray(geometry.normals.array(), baseFaceIdx + 6);
        }
        // Flags both buffers so the changed data is taken up again.
        geometry.vertices.setNeedsUpdate(true);
        geometry.normals.setNeedsUpdate(true);
    }

    /**
     * Flood-fills from baseTriangle. Every key face (group 1 or 2) linked with it and not yet in
     * the key is added, its corners grow the key's box, and the search continues from that face.
     * Faces are 9 floats apart and group values 3 apart, so each face's group is read at its first
     * vertex. No path returns true, so the loop never stops early.
     */
    private static boolean addLinkedFacesRecursively(int ignoredFaceIdx, Geometry geometry, Triangle baseTriangle, PianoKey pianoKey) {
        float[] vertices = geometry.vertices.array();
        float[] groups = geometry.groups.array();
        for (int faceIdx = 0, groupIdx = 0; faceIdx < vertices.length; faceIdx += 9, groupIdx += 3) {
            int group = (int) groups[groupIdx];
            if (group == 1 || group == 2) {
                if (faceIdx != ignoredFaceIdx && !pianoKey.faces.contains(faceIdx)) {
                    Triangle triangle = new Triangle();
                    triangle.setFromArray(vertices, faceIdx);
                    if (baseTriangle.isLinkedWith(triangle)) {
                        pianoKey.aabb.expand(triangle.vA);
                        pianoKey.aabb.expand(triangle.vB);
                        pianoKey.aabb.expand(triangle.vC);
                        pianoKey.faces.put(faceIdx);
                        if (addLinkedFacesRecursively(faceIdx, geometry, triangle, pianoKey)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (!initialized) {
            return;
        }
        // Only a finger going down is handled, so holding or sliding does not press again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.raycaster.setFromMotionEventAndCamera(event, camera);
            // The matrix is refreshed before the ray is moved into the mesh's local space, where
            // the key boxes were built.
            pieceView.viewMesh.updateMatrix();
            activity.raycaster.updateLocalTransform(pieceView.viewMesh);

            Vector3 vec = new Vector3();
            float distance = Float.MAX_VALUE;
            PianoKey minDistancePianoKey = null;

            // Keeps the key whose box is hit closest to the ray origin, so where boxes overlap the
            // nearer hit wins.
            for (PianoKey pianoKey : pianoKeys) {
                Vector3 intersectPoint = Ray.intersectBox(activity.raycaster.localOrigin,
                        activity.raycaster.localDirection, pianoKey.aabb, vec);
                if (intersectPoint != null) {
                    // vec holds the hit point just written by intersectBox.
                    float d = activity.raycaster.localOrigin.distanceTo(vec);
                    if (d < distance) {
                        distance = d;
                        minDistancePianoKey = pianoKey;
                    }
                }
            }
            if (minDistancePianoKey != null) {
                minDistancePianoKey.press();
            }
        }
    }

    @Override
    public void exit() {
        // Releases the canvas, the sounds, the display texture and the plane geometry before the
        // base class exits. Clearing pianoKeys leaves update nothing to animate.
        canvas.onDestroy();
        soundHandler.onDestroy();
        soundHandler = null;
        pianoKeys.clear();
        ((MeshMaterial) displayMesh.getMaterial()).getTexture().onDestroy();
        displayMesh.getGeometry().onDestroy();
        pieceView.viewMesh.removeChild(displayMesh);
        displayMesh = null;
        super.exit();
    }

    @Override
    public void onLoad() {
        soundHandler = new SoundHandler(activity);
        try {
            // Each file in the asset directory becomes a sound named after the file without
            // ".ogg". For example piano-key-01.ogg becomes piano-key-01, the name PianoKey.press
            // plays for index 0.
            for (String filename : activity.getAssets().list(getAssetDir())) {
                soundHandler.addSound(filename.replace(".ogg", ""), getAssetDir() + "/" + filename, false);
            }
            soundHandler.init(true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Marker marker = pieceView.piece.getMarkers().get(0);
        int[] displaySize = ImageUtils.getScaledSize(128, 64, 0, marker.getSize() - .5f);

        // Setup display.
        PlaneGeometry displayGeometry = new PlaneGeometry(displaySize[0], displaySize[1]);
        // Lays the plane flat, facing up.
        displayGeometry.rotateX((float) -Math.PI / 2);
        canvas = new GLCanvas(128, 64);
        canvas.setFont(FontUtils.getFont(activity, "LCDDisplayGrid"));
        canvas.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
        MeshMaterial displayMaterial = new MeshMaterial(canvas.getRenderTarget());
        displayMaterial.setTransparent(true);
        displayMaterial.setPremultipliedAlpha(true);
        displayMesh = new Mesh(displayGeometry, displayMaterial);
        // Hidden until the first key press draws a label on it.
        displayMesh.setVisible(false);
        marker.getCenter(displayMesh.position);
        displayMesh.position.y += 1f;
        pieceView.viewMesh.addChild(displayMesh);

        Geometry geometry = pieceView.viewMesh.getGeometry();
        float[] vertices = geometry.vertices.array();
        float[] groups = geometry.groups.array();
        // Every key face not yet claimed by a key seeds a new key, which the flood fill then grows
        // over all faces linked to it.
        for (int faceIdx = 0, groupIdx = 0; faceIdx < vertices.length; faceIdx += 9, groupIdx += 3) {
            int group = (int) groups[groupIdx];
            if (group == 1 || group == 2) {
                boolean exists = false;
                for (PianoKey pianoKey : pianoKeys) {
                    if (pianoKey.faces.contains(faceIdx)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    PianoKey pianoKey = new PianoKey(this);
                    Triangle triangle = new Triangle();
                    triangle.setFromArray(vertices, faceIdx);
                    DigitalPianoMinigame.addLinkedFacesRecursively(faceIdx, geometry, triangle, pianoKey);
                    // Keys whose box reaches a height of 9 or more are marked sharp.
                    pianoKey.sharp = pianoKey.aabb.max.y >= 9;
                    pianoKeys.add(pianoKey);
                }
            }
        }
        // Sorting by smallest x and numbering from 0 gives each key the index that picks its sound
        // and its label.
        Collections.sort(pianoKeys);
        for (int i = 0; i < pianoKeys.size(); i++) {
            pianoKeys.get(i).index = i;
        }
        // Runs after the keys exist.
        super.onLoad();
    }
}
