/*
 * Lets the user tap faces of pieces to build selections of touching, same-facing faces, then
 * recolor them, delete them, or rebuild them as new raw-geometry pieces. A tap in onActionUp
 * raycasts against piece objects. onActionSelection turns the hit triangle into world space and
 * records its color or texture id and its normal. getLinkedFaces then spreads recursively over
 * neighbouring triangles of any piece that match that normal and material. Each selection becomes
 * a SelectedElement whose translucent highlight mesh is added to the scene and the outline pass.
 * Operations that rebuild pieces erase the old pieces through the eraser tool, add the
 * replacement, clear the selection and save a history step.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Color;
import android.view.View;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.EdgesGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.piece.StickerPiece;
import com.pelmerio.drawbricks.piece.TextureBrickPiece;
import com.pelmerio.drawbricks.widget.ColorButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Active-tool handler that keeps a list of face selections and reacts to taps, color picks and the
 * option buttons wired in onChange.
 */
public class FaceSelectTool extends Tool implements View.OnClickListener {
    /**
     * One entry per tap that started a new selection, in tap order: onPickColor reads the last
     * entry, while removeSelectedFaces and setSelectedFacesColor take the owning piece from the
     * first face of the first entry.
     */
    private final ArrayList<SelectedElement> selectedElements = new ArrayList<>();
    private boolean wireframeMode = false;
    /**
     * Draws outlines around the highlight meshes; it is only in the post-process chain while this
     * tool is active.
     */
    private final OutlinePass outlinePass = new OutlinePass(true);
    /**
     * Created lazily by toggleWireframeMode and shared by every piece: index 0 is the translucent
     * mesh material, index 1 the edge line material.
     */
    private Material[] wireframeMaterials;
    /**
     * Each entry is {viewMesh, edge Line, original material}, kept so that turning wireframe off
     * can restore the mesh and remove the line.
     */
    private ArrayList<Object[]> wireframeObjects;

    public FaceSelectTool(MainActivity activity) {
        super(activity);

        outlinePass.setLineWidth(6);
        useToolOptions = true;
    }

    /**
     * On activation this adds the outline pass and routes the four option buttons to onClick. On
     * leaving, reset runs before the pass is removed, so wireframe materials are restored and
     * highlight meshes are taken out of both the scene and the pass.
     */
    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        GLRenderer renderer = activity.getRenderer();

        if (newTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);
            toolOptionsView.findViewById(R.drawable.anythink_cm_head).setOnClickListener(this);
            toolOptionsView.findViewById(R.drawable.anythink_expressad_alertview_cancel_bg)
                    .setOnClickListener(this);
            toolOptionsView.findViewById(R.drawable.anythink_expressad_alertview_bg).setOnClickListener(this);
            toolOptionsView.findViewById(R.drawable.anythink_myoffer_bg_banner_ad_choice).setOnClickListener(this);
        } else if (oldTool == this) {
            reset();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    /**
     * Recursive flood fill that adds to selectedElement.linkedFaces every face of any piece that
     * touches startingFace within the 0.0003 tolerance, has nearly the same normal as the
     * selection and matches its color or texture. Each added face becomes a new start point, so
     * the fill goes on until no new neighbour is found. The contains check on linkedFaces is what
     * ends the recursion, because a face already collected is never expanded again.
     */
    private void getLinkedFaces(Triangle startingFace, SelectedElement selectedElement) {
        Triangle currentFace = new Triangle();
        Object3D matrixHelper = new Object3D();

        Sphere faceSphere = new Sphere().setFromPoints(startingFace.vA, startingFace.vB, startingFace.vC);
        Sphere geometrySphere = new Sphere();

        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object))
                continue;

            PieceView pieceView = (PieceView) object.getTag();
            // Only configurable pieces carry a config; groups exist only on raw-geometry pieces
            // and give each face range its own material.
            ContentValues config = pieceView.piece instanceof BaseConfigurablePiece ?
                    (ContentValues) pieceView.getAttribute("config") : null;
            String[] groups = (pieceView.piece instanceof RawGeometryPiece) &&
                    config.containsKey("groups") ? config.getStringArray("groups") : null;

            // Checks for a quick comparison between the piece material and the element material.
            if (groups == null) {
                // A positive tex_id becomes a texture key such as "tilemap-3" for tex_id 3;
                // otherwise the key is empty, which means untextured.
                String pieceTexId = config != null && config.getInt("tex_id", 0) > 0 ?
                        "tilemap-" + config.getInt("tex_id") : "";
                // Colors are compared only when both sides are untextured; otherwise the texture
                // keys must be equal.
                boolean comparePieceTexType = selectedElement.texId.isEmpty() && pieceTexId.isEmpty();

                // Because && binds tighter than ||, the piece is skipped when both are untextured
                // and the colors differ, or when either is textured and the keys differ. Example:
                // a selection with texId "" and a piece with "tilemap-3" gives comparePieceTexType
                // false, and "" does not equal "tilemap-3", so the piece is skipped.
                if (comparePieceTexType &&
                        !ColorUtils.isAlmostEquals(pieceView.colors[0], selectedElement.color) ||
                        !comparePieceTexType &&
                                !selectedElement.texId.equals(pieceTexId))
                    continue;
            }

            // An instanced piece has no own mesh; its world matrix is rebuilt from the sub-mesh
            // transform stored in the shared instanced mesh.
            if (pieceView.useInstancedMesh) {
                Geometry baseGeometry =
                        ((InstancedGeometry)pieceView.instancedMesh.getGeometry()).getBaseGeometry();
                pieceView.instancedMesh.getSubMeshTransform(pieceView.subMeshId,
                        matrixHelper.position, matrixHelper.quaternion, matrixHelper.scale);

                matrixHelper.updateMatrix();

                geometrySphere.center.setFromMatrixPosition(matrixHelper.matrix);
                // The bounding radius is scaled by the largest axis scale so the sphere still
                // encloses a scaled instance.
                geometrySphere.radius = baseGeometry.getBoundingRadius() *
                        Matrix4.getMaxScale(matrixHelper.matrix);

                // Cheap bounding-sphere test; only pieces whose sphere meets the sphere around the
                // current face are checked face by face.
                if (!faceSphere.intersects(geometrySphere))
                    continue;

                for (int face : baseGeometry) {
                    baseGeometry.getVerticesAt(face, currentFace.vA, currentFace.vB, currentFace.vC);
                    // Vertices are moved into world space so faces of different pieces can be
                    // compared with each other and with the selection normal.
                    currentFace.applyMatrix4(matrixHelper.matrix);
                    Vector3 normal = currentFace.computeNormal();

                    if (!selectedElement.linkedFaces.contains(currentFace) &&
                            startingFace.isLinkedWith(currentFace, 0.0003f) &&
                            selectedElement.normal.isAlmostEquals(normal, 0.0003f)) {
                        // currentFace is reused on every iteration, so a clone is stored. Its tag
                        // records the owning PieceView, which the later erase and rebuild steps
                        // read back.
                        Triangle newFace = currentFace.clone();
                        newFace.setTag(pieceView);
                        selectedElement.linkedFaces.add(newFace);
                        getLinkedFaces(newFace, selectedElement);
                    }
                }
            } else {
                // Refreshes the matrix from position, rotation and scale before it is applied to
                // the vertices below.
                pieceView.viewMesh.updateMatrix();
                Geometry geometry = pieceView.viewMesh.getGeometry();

                geometrySphere.center.copy(pieceView.viewMesh.position);
                geometrySphere.radius = pieceView.getRadius();

                // Checks for a quick comparison between the piece and the face.
                if (!faceSphere.intersects(geometrySphere))
                    continue;

                for (int face : geometry) {
                    // For grouped raw pieces the material is checked per face instead of per
                    // piece; group[2] holds either a "#" color or a "tilemap-" key.
                    String[] group = groups != null ? RawGeometryPiece.getGroupByFaceIndex(groups, face, null) : null;

                    if (group != null) {
                        String pieceTexId = group[2].startsWith("tilemap-") ? group[2] : "";
                        // A group with a texture yields color 0 here, so only the texture-key
                        // branch of the test below can match it.
                        int pieceColor = group[2].startsWith("#") ? Color.parseColor(group[2]) : 0;
                        boolean compareTexType = selectedElement.texId.isEmpty() && pieceTexId.isEmpty();

                        if (compareTexType &&
                                !ColorUtils.isAlmostEquals(selectedElement.color, pieceColor) ||
                                !compareTexType &&
                                        !selectedElement.texId.equals(pieceTexId))
                            continue;
                    }

                    geometry.getVerticesAt(face, currentFace.vA, currentFace.vB, currentFace.vC);
                    currentFace.applyMatrix4(pieceView.viewMesh.matrix);
                    Vector3 normal = currentFace.computeNormal();

                    if (!selectedElement.linkedFaces.contains(currentFace) &&
                            startingFace.isLinkedWith(currentFace, 0.0003f) &&
                            selectedElement.normal.isAlmostEquals(normal, 0.0003f)) {
                        Triangle newFace = currentFace.clone();
                        newFace.setTag(pieceView);
                        selectedElement.linkedFaces.add(newFace);
                        getLinkedFaces(newFace, selectedElement);
                    }
                }
            }
        }
    }

    /**
     * Only taps select. Backface culling is turned off for this raycast so faces seen from behind
     * can also be hit, and it is turned back on afterwards.
     */
    @Override
    public void onActionUp(Raycaster raycaster) {
        if (activity.touchEvent.isTap()) {
            cancelActionSelection = true;
            raycaster.setBackfaceCulling(false);

            ArrayList<Object3D> pieceObjects = new ArrayList<>();
            for (Object3D object : activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    pieceObjects.add(object);
                }
            }

            RaycastHit raycastHit = raycaster.intersectObjects(pieceObjects);

            if (raycastHit.hasHit) {
                onActionSelection(raycastHit);
            }

            raycaster.setBackfaceCulling(true);
        }
    }

    /**
     * Character, texture brick, sticker and floor pieces cannot be face-selected. For other pieces
     * the hit is reset and raycast again against just that piece's mesh, to get the exact face
     * index and, for instances, the instance index.
     */
    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        PieceView pieceView = (PieceView) raycastHit.object.getTag();

        if (!(pieceView.piece instanceof CharacterPiece
                || pieceView.piece instanceof TextureBrickPiece
                || pieceView.piece instanceof StickerPiece
                || pieceView.piece instanceof FloorPiece)) {
            raycastHit.reset();

            SelectedElement selectedElement = new SelectedElement();
            Triangle face = new Triangle();
            // The tag marks the seed face with its owning piece, like the faces added by
            // getLinkedFaces.
            face.setTag(pieceView);

            if (pieceView.useInstancedMesh) {
                activity.raycaster.intersectObject(pieceView.instancedMesh, raycastHit);

                if (raycastHit.hasHit) {
                    InstancedGeometry instancedGeometry =
                            (InstancedGeometry) pieceView.instancedMesh.getGeometry();
                    Object3D matrixHelper = new Object3D();
                    // Position, quaternion and scale of the hit instance are read from its slot in
                    // the transforms buffer at offsets 0, 4 and 8, then combined into a world
                    // matrix.
                    matrixHelper.position.fromArrayBuffer(instancedGeometry.transforms,
                            raycastHit.objectIndex, 0);
                    matrixHelper.quaternion.fromArrayBuffer(instancedGeometry.transforms,
                            raycastHit.objectIndex, 4);
                    matrixHelper.scale.fromArrayBuffer(instancedGeometry.transforms,
                            raycastHit.objectIndex, 8);
                    matrixHelper.updateMatrix();

                    instancedGeometry.getVerticesAt(raycastHit.faceIndex, face.vA, face.vB, face.vC);
                    face.applyMatrix4(matrixHelper.matrix);
                }
            } else {
                activity.raycaster.intersectObject(pieceView.viewMesh, raycastHit);

                if (raycastHit.hasHit) {
                    pieceView.viewMesh.updateMatrix();
                    Geometry geometry = pieceView.viewMesh.getGeometry();
                    geometry.getVerticesAt(raycastHit.faceIndex, face.vA, face.vB, face.vC);
                    face.applyMatrix4(pieceView.viewMesh.matrix);
                }
            }

            // Tapping a face that is already selected removes the selection that holds it, as a
            // side effect of isFaceSelected, and no new selection is made.
            if (raycastHit.hasHit && !isFaceSelected(face)) {
                ContentValues config = pieceView.piece instanceof BaseConfigurablePiece ?
                        (ContentValues) pieceView.getAttribute("config") : null;

                // For grouped raw pieces the tapped face's group decides whether the selection is
                // identified by a color or by a texture key.
                if (pieceView.piece instanceof RawGeometryPiece && config.containsKey("groups")) {
                    String[] group =
                            RawGeometryPiece.getGroupByFaceIndex(config.getStringArray("groups"), raycastHit.faceIndex, null);

                    if (group != null) {
                        if (group[2].startsWith("#")) {
                            selectedElement.color = Color.parseColor(group[2]);
                        } else if (group[2].startsWith("tilemap-")) {
                            selectedElement.texId = group[2];
                        }
                    }
                } else {
                    selectedElement.texId = config != null && config.getInt("tex_id", 0) > 0 ?
                            "tilemap-" + config.getInt("tex_id") : "";
                }

                // Color stays 0 for textured faces and for pieces without groups, so the piece's
                // first color becomes the selection color.
                if (selectedElement.color == 0)
                    selectedElement.color = pieceView.colors[0];

                // The color picker and the color button are set to the tapped color, so the next
                // pick starts from it.
                ColorPicker colorPicker = activity.getColorPicker();
                colorPicker.reset();
                colorPicker.setCurrentColor(selectedElement.color);
                ((ColorButton) activity.findViewById(R.drawable.anythink_myoffer_panel_textview_2))
                        .setInnerColor(colorPicker.getCurrentColor());

                // The seed face must be in linkedFaces and the normal must be computed before the
                // flood fill, because getLinkedFaces compares against both.
                selectedElement.linkedFaces.add(face);
                face.computeNormal(selectedElement.normal);

                getLinkedFaces(face, selectedElement);

                // Yellow at 40% opacity. The negative polygon offset pulls the highlight toward
                // the camera so it draws over the coplanar piece faces instead of flickering with
                // them.
                MeshMaterial material = new MeshMaterial(0xFFFF00);
                material.setPolygonOffset(true);
                material.setPolygonOffsetUnits(-1);
                material.setPolygonOffsetFactor(-8);
                material.setOpacity(0.4f);

                selectedElement.mesh = new Mesh(selectedElement.toGeometry(), material);
                activity.getScene().addChild(selectedElement.mesh);
                outlinePass.addSelectedObject(selectedElement.mesh, 0xFFFF00);
                selectedElements.add(selectedElement);

                activity.render();
            }
        }
    }

    /**
     * Turns wireframe off first so the piece materials are restored, then removes every highlight
     * from the outline pass and the scene and clears the list.
     */
    private void reset() {
        if (wireframeMode)
            toggleWireframeMode();

        outlinePass.removeAllSelectedObjects();

        for (SelectedElement selectedElement : selectedElements) {
            selectedElement.destroy();
        }

        selectedElements.clear();
        activity.render();
    }

    /**
     * Side effect: when the face belongs to a selection, that whole selection is removed and
     * destroyed, and true is returned.
     */
    private boolean isFaceSelected(Triangle face) {
        for (int i = 0; i < selectedElements.size(); i++) {
            SelectedElement selectedElement = selectedElements.get(i);

            if (selectedElement.linkedFaces.contains(face)) {
                selectedElements.remove(i);
                selectedElement.destroy();
                activity.render();
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilding the owning piece with the new color is tried first. If that fails, for example
     * because the selection spans several pieces, only the stored color of selections close to the
     * last selection's color is changed; makePiece uses those colors for grouping and for the new
     * pieces.
     */
    @Override
    public void onPickColor(int color) {
        if (selectedElements.isEmpty())
            return;

        if (!setSelectedFacesColor(color)) {
            int colorThreshold = selectedElements.get(selectedElements.size() - 1).color;

            for (SelectedElement selectedElement : selectedElements) {
                if (ColorUtils.isAlmostEquals(selectedElement.color, colorThreshold)) {
                    selectedElement.color = color;
                }
            }
        }
    }

    /**
     * Merges every pair of selections with almost equal colors into one. After each merge the scan
     * restarts from the end, because removal shifts indices. Example: colors [red, blue, red]
     * makes index 2 absorb index 0, giving [blue, red]; then no pair matches and the loop ends.
     */
    private void mergeSelectedElements() {
        int index = selectedElements.size() - 1;

        outer:
        while (index >= 0) {
            SelectedElement element = selectedElements.get(index);

            for (int j = 0; j < selectedElements.size(); j++) {
                if (index != j) {
                    SelectedElement otherElement = selectedElements.get(j);

                    if (ColorUtils.isAlmostEquals(element.color, otherElement.color)) {
                        element.merge(otherElement);
                        selectedElements.remove(otherElement);
                        index = selectedElements.size() - 1;
                        continue outer;
                    }
                }
            }

            index--;
        }
    }

    /**
     * Builds one new raw-geometry piece per color group from its highlight geometry, then erases
     * every piece that owned a selected face.
     */
    private void makePiece() {
        if (selectedElements.isEmpty())
            return;

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        PieceHelper pieceHelper = activity.getPieceHelper();
        // Replacement pieces use the piece registered under id 10000, cast to RawGeometryPiece.
        RawGeometryPiece piece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        mergeSelectedElements();

        for (SelectedElement selectedElement : selectedElements) {
            Geometry geometry = selectedElement.mesh.getGeometry();
            Vector3 position = new Vector3();
            // center fills position, which is then used as the new piece's position.
            geometry.center(position);

            ContentValues attributes = new ContentValues();
            attributes.put("geo", RawGeometryPiece.packGeometry(geometry));

            // The packed highlight geometry is passed as the "geo" attribute, and the group color
            // is the new piece's only color.
            PieceView pieceView = new PieceView(piece, new int[]{selectedElement.color},
                    position, null, attributes);
            activity.objects.add(pieceView.colliderMesh);
            pieceHelper.addToScene(pieceView);
            pieceView.updateViewMeshTransform();
            pieceView.piece.onCreate(pieceView);

            // Tags are cleared after erasing so the faces no longer hold their old PieceView.
            for (Triangle face : selectedElement.linkedFaces) {
                eraserTool.erase((PieceView) face.getTag());
                face.setTag(null);
            }
        }

        reset();
        activity.historyManager.save(com.pelmerio.drawbricks.myg.R.string.face_select_tool);
        activity.render();
    }

    /**
     * Switches every piece with a view mesh between its own material and a shared translucent
     * material with an edge-line overlay.
     */
    private void toggleWireframeMode() {
        if (wireframeMaterials == null || wireframeObjects == null) {
            wireframeObjects = new ArrayList<>();
            wireframeMaterials = new Material[]{
                    new MeshLambertMaterial(0x575757)
                            .setOpacity(0.5f)
                            .setTransparency(Material.Transparency.WEIGHTED_BLENDED)
                            .setFaceCulling(Material.FaceCulling.NONE),
                    new LineMaterial(0, 1)
            };
        }

        Scene scene = activity.getScene();

        // Turning off restores each saved material and removes each line from the scene. The line
        // geometries are collected into an array because wireframeObjects is cleared right after,
        // while their destruction waits until the queued task runs on the GL thread.
        if (wireframeMode) {
            EventListeners.OnDestroyListener[] listeners =
                    new EventListeners.OnDestroyListener[wireframeObjects.size()];

            for (int i = 0; i < wireframeObjects.size(); i++) {
                Object[] wireframeObject = wireframeObjects.get(i);
                ((Mesh) wireframeObject[0]).setMaterial((Material) wireframeObject[2]);

                Line line = (Line) wireframeObject[1];
                listeners[i] = line.getGeometry();

                scene.removeChild(line);
            }

            activity.getGLView().queueEvent(() -> {
                for (int index = 0; index < listeners.length; index++) {
                    listeners[index].onDestroy();
                    listeners[index] = null;
                }
            });

            wireframeObjects.clear();
            wireframeMode = false;
        } else {
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object))
                    continue;

                PieceView pieceView = (PieceView) object.getTag();

                // Pieces without a view mesh, such as instanced ones, get no wireframe.
                if (pieceView.viewMesh == null)
                    continue;

                Material oldMaterial = pieceView.viewMesh.getMaterial();
                pieceView.viewMesh.setMaterial(wireframeMaterials[0]);

                Geometry geometry = pieceView.viewMesh.getGeometry();
                // The edge line copies only position and rotation from the view mesh, not its
                // scale.
                Line line = new Line(new EdgesGeometry(geometry), (LineMaterial) wireframeMaterials[1]);
                line.position.copy(pieceView.viewMesh.position);
                line.quaternion.copy(pieceView.viewMesh.quaternion);
                scene.addChild(line);

                wireframeObjects.add(new Object[]{pieceView.viewMesh, line, oldMaterial});
            }

            wireframeMode = true;
        }

        // The wireframe button shows as selected while the mode is on.
        toolOptionsView.findViewById(R.drawable.anythink_myoffer_bg_banner_ad_choice)
                .setSelected(wireframeMode);
        activity.render();
    }

    /**
     * Deletes the selected faces only when every selected face belongs to one piece; otherwise it
     * returns without change. The piece is rebuilt from its remaining geometry at the same
     * position and rotation.
     */
    private void removeSelectedFaces() {
        ArrayList<Triangle> faces = new ArrayList<>();

        // Every selection holds at least its seed face, and onClick only calls this when the list
        // is not empty.
        PieceView pieceView = (PieceView) selectedElements.get(0).linkedFaces.get(0).getTag();

        for (SelectedElement element : selectedElements) {
            for (Triangle face : element.linkedFaces) {
                if (face.getTag() != pieceView)
                    return;
            }

            faces.addAll(element.linkedFaces);
        }

        // An empty result means nothing would remain, so the piece is left as it is.
        List<Geometry> geometries = RawGeometryPiece.toGeometries(pieceView, faces);

        if (geometries.isEmpty())
            return;

        Vector3 position = pieceView.viewMesh.position.clone();
        Quaternion quaternion = pieceView.viewMesh.quaternion.clone();
        ContentValues attributes = RawGeometryPiece.fromGeometries(geometries, null);

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        eraserTool.erase(pieceView);

        PieceHelper pieceHelper = activity.getPieceHelper();
        RawGeometryPiece piece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        // The rebuilt piece gets a single color entry of 0, while its materials come from the
        // attributes built by fromGeometries.
        PieceView newPieceView = new PieceView(piece, new int[]{0x0}, position, quaternion,
                attributes);
        activity.objects.add(newPieceView.colliderMesh);
        pieceHelper.addToScene(newPieceView);
        newPieceView.updateViewMeshTransform();
        newPieceView.piece.onCreate(newPieceView);

        reset();
        activity.historyManager.save(com.pelmerio.drawbricks.myg.R.string.face_select_tool);
        activity.render();
    }

    /**
     * Returns true only when all selected faces share one piece and toGeometries put some vertices
     * into filledArea. That area is then tagged with a "#" hex color, the same form read from
     * group[2], and added as an extra group before the piece is rebuilt in place.
     */
    private boolean setSelectedFacesColor(int color) {
        ArrayList<Triangle> faces = new ArrayList<>();

        PieceView pieceView = (PieceView) selectedElements.get(0).linkedFaces.get(0).getTag();

        for (SelectedElement element : selectedElements) {
            for (Triangle face : element.linkedFaces) {
                if (face.getTag() != pieceView)
                    return false;
            }

            faces.addAll(element.linkedFaces);
        }

        if (faces.isEmpty())
            return false;

        Geometry filledArea = new Geometry();
        List<Geometry> geometries = RawGeometryPiece.toGeometries(pieceView, faces, filledArea);

        if (filledArea.vertices.isEmpty())
            return false;

        filledArea.setTag("#" + ColorUtils.toHexString(color));
        geometries.add(filledArea);

        Vector3 position = pieceView.viewMesh.position.clone();
        Quaternion quaternion = pieceView.viewMesh.quaternion.clone();
        ContentValues attributes = RawGeometryPiece.fromGeometries(geometries, null);

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        eraserTool.erase(pieceView);

        PieceHelper pieceHelper = activity.getPieceHelper();
        RawGeometryPiece piece = (RawGeometryPiece) pieceHelper.getPieceById(10000);

        PieceView newPieceView = new PieceView(piece, new int[]{0x0}, position, quaternion,
                attributes);
        activity.objects.add(newPieceView.colliderMesh);
        pieceHelper.addToScene(newPieceView);
        newPieceView.updateViewMeshTransform();
        newPieceView.piece.onCreate(newPieceView);

        reset();
        activity.historyManager.save(com.pelmerio.drawbricks.myg.R.string.face_select_tool);
        activity.render();

        return true;
    }

    /**
     * Routes the four option buttons. Removal asks for confirmation first and is offered only when
     * something is selected.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.drawable.anythink_cm_head -> makePiece();
            case R.drawable.anythink_expressad_alertview_cancel_bg -> reset();
            case R.drawable.anythink_myoffer_bg_banner_ad_choice -> toggleWireframeMode();
            case R.drawable.anythink_expressad_alertview_bg -> {
                if (!selectedElements.isEmpty())
                    ContentDialog.show(activity, ContentDialog.Type.CONFIRM, "Remove the selected faces?", (result) -> {
                        removeSelectedFaces();
                        return true;
                    });
            }
        }
    }

    /**
     * One flood-filled selection: its faces in world space, the material that identifies it, and
     * the highlight mesh that shows it.
     */
    private class SelectedElement {
        /**
         * Set in onActionSelection after the flood fill; merge and destroy both use it.
         */
        protected Mesh mesh;
        /**
         * 0 means no color was resolved yet; onActionSelection replaces it with the piece color.
         */
        protected int color = 0;
        /**
         * Empty means untextured, so faces are matched by color instead.
         */
        protected String texId = "";
        /**
         * Normal of the seed face; every linked face must match it within the tolerance.
         */
        protected final Vector3 normal = new Vector3();
        /**
         * The first entry is the tapped seed face, and each face is tagged with its owning
         * PieceView.
         */
        protected final ArrayList<Triangle> linkedFaces = new ArrayList<>();

        /**
         * Writes the faces as a non-indexed triangle list of nine floats each; two faces give 18
         * floats, which are six vertices.
         */
        protected Geometry toGeometry() {
            FloatList vertices = new FloatList();

            for (Triangle face : linkedFaces) {
                vertices.addAll(
                        face.vA.x, face.vA.y, face.vA.z,
                        face.vB.x, face.vB.y, face.vB.z,
                        face.vC.x, face.vC.y, face.vC.z
                );
            }

            Geometry geometry = new Geometry();
            geometry.setVertices(vertices.toArray());
            geometry.computeVertexNormals();

            return geometry;
        }

        /**
         * The faces are copied before destroy clears the other element's list. The old geometry is
         * freed on the GL thread once the mesh holds the new one.
         */
        protected void merge(SelectedElement selectedElement) {
            linkedFaces.addAll(selectedElement.linkedFaces);
            selectedElement.destroy();
            Geometry oldGeometry = mesh.getGeometry();
            mesh.setGeometry(toGeometry());
            activity.getGLView().queueEvent(oldGeometry::onDestroy);
        }

        /**
         * Takes the mesh out of the scene and the outline pass and queues its geometry for release
         * on the GL thread.
         */
        protected void destroy() {
            mesh.remove();
            linkedFaces.clear();
            outlinePass.removeSelectedObject(mesh, 0xFFFF00);
            Geometry geometry = mesh.getGeometry();
            activity.getGLView().queueEvent(geometry::onDestroy);
        }
    }
}
