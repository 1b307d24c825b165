/*
 * Lets the user pick several floor, raw-geometry and transformable pieces, shows them highlighted
 * through an outline pass, and fuses them into one raw-geometry piece. Pieces are picked either by
 * tapping (onActionSelection) or from a by-type popup (selectAllByType, then selectPiece). Both
 * paths toggle a piece in selectedPieces and in the outline pass together, so the two stay in
 * step. makePiece bakes each selected piece's world transform into a non-indexed copy of its
 * geometry and tags each part with a texture or colour key. It then erases the originals through
 * the eraser tool, builds the new piece from the collected parts and saves a history step.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;
import android.widget.ListPopupWindow;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MergeTool extends Tool {
    /**
     * Pieces in the order they were picked; reset and makePiece clear it together with the outline
     * pass's own selection.
     */
    private final ArrayList<PieceView> selectedPieces = new ArrayList<>();
    private final OutlinePass outlinePass = new OutlinePass(false);

    public MergeTool(MainActivity activity) {
        super(activity);
        outlinePass.setLineWidth(6f);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldValue, Tool newValue) {
        GLRenderer renderer = activity.getRenderer();
        // The pass is added and the option buttons are wired on every activation. On deactivation
        // the selection is cleared before the pass is removed, so no outline is left behind.
        if (newValue == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            View.OnClickListener mergeAction = view -> makePiece();
            View mergeBtn;
            mergeBtn = toolOptionsView.findViewById(R.drawable.anythink_cm_head);
            mergeBtn.setOnClickListener(mergeAction);

            View.OnClickListener resetAction = view -> reset();
            View resetBtn;
            resetBtn = toolOptionsView.findViewById(R.drawable.anythink_expressad_alertview_cancel_bg);
            resetBtn.setOnClickListener(resetAction);

            View selectByTypeBtn = toolOptionsView.findViewById(R.drawable.anythink_expressad_alertview_confirm_bg_pressed);
            selectByTypeBtn.setOnClickListener(this::selectAllByType);

        } else if (oldValue == this) {
            reset();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object))
            return;

        PieceView pieceView = (PieceView) hit.object.getTag();
        // Only these three piece kinds can be merged; any other piece is ignored.
        if (!(pieceView.piece instanceof FloorPiece)
                && !(pieceView.piece instanceof RawGeometryPiece)
                && !(pieceView.piece instanceof TransformablePiece))
            return;

        boolean selected;
        // A piece with its own view mesh is outlined by that mesh, while a piece drawn from a
        // shared instanced mesh is identified by the mesh plus its sub-mesh id.
        if (pieceView.viewMesh != null) {
            selected = outlinePass.addSelectedObject(pieceView.viewMesh, 16776960);
        } else {
            selected = outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 16776960);
        }

        // A false result from addSelectedObject is handled as a second tap, so the piece is
        // dropped from the list and its outline is removed, making a tap toggle the selection.
        if (selected) {
            selectedPieces.add(pieceView);
        } else {
            selectedPieces.remove(pieceView);
            if (pieceView.viewMesh != null) {
                outlinePass.removeSelectedObject(pieceView.viewMesh, 16776960);
            } else {
                outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 16776960);
            }
        }
    }

    private void reset() {
        outlinePass.removeAllSelectedObjects();
        selectedPieces.clear();

        activity.render();
    }

    /**
     * Same toggle as onActionSelection, used by the by-type popup. It also skips floor pieces
     * whose config "shape" is not 1, a check the tap path does not make.
     */
    private void selectPiece(PieceView pieceView) {
        if (!(pieceView.piece instanceof FloorPiece)
                && !(pieceView.piece instanceof RawGeometryPiece)
                && !(pieceView.piece instanceof TransformablePiece))
            return;

        if (pieceView.piece instanceof FloorPiece) {
            if (((ContentValues) pieceView.getAttribute("config")).getInt("shape") != 1) {
                return;
            }
        }

        boolean selected;
        if (pieceView.viewMesh != null) {
            selected = outlinePass.addSelectedObject(pieceView.viewMesh, 16776960);
        } else {
            selected = outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 16776960);
        }

        if (selected) {
            selectedPieces.add(pieceView);
        } else {
            selectedPieces.remove(pieceView);
            if (pieceView.viewMesh != null) {
                outlinePass.removeSelectedObject(pieceView.viewMesh, 16776960);
            } else {
                outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 16776960);
            }
        }
    }

    private void makePiece() {
        // With nothing selected, no piece is erased and no history step is saved.
        if (selectedPieces.isEmpty())
            return;

        // Outlines are cleared first because every selected piece is erased inside the loop below.
        outlinePass.removeAllSelectedObjects();

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        ArrayList<Geometry> geometries = new ArrayList<>();
        // Scratch object reused for every instanced piece: the sub-mesh's position, rotation and
        // scale are copied into it, and updateMatrix turns them into the matrix applied to the
        // cloned base geometry.
        Object3D object3D = new Object3D();

        for (PieceView pieceView : selectedPieces) {
            Geometry clonedGeometry;
            float[] matrix;
            if (pieceView.useInstancedMesh) {
                pieceView.instancedMesh.getSubMeshTransform(pieceView.subMeshId,
                        object3D.position, object3D.quaternion, object3D.scale);
                object3D.updateMatrix();
                InstancedGeometry instGeom = (InstancedGeometry) pieceView.instancedMesh.getGeometry();
                clonedGeometry = instGeom.getBaseGeometry().clone();
                matrix = object3D.matrix;
            } else {
                pieceView.viewMesh.updateMatrix();
                Geometry geometry = pieceView.viewMesh.getGeometry();
                if (pieceView.piece instanceof RawGeometryPiece) {
                    ContentValues config = (ContentValues) pieceView.getAttribute("config");
                    // A multi-group raw piece is rebuilt from its packed "geo" string rather than
                    // cloned from the view mesh, because the group ranges read below index into
                    // that geometry.
                    if (config.containsKey("groups")) {
                        clonedGeometry = RawGeometryPiece.unpackGeometry(config.getString("geo"));
                    } else {
                        clonedGeometry = geometry.clone();
                    }
                } else {
                    clonedGeometry = geometry.clone();
                }
                matrix = pieceView.viewMesh.matrix;
            }

            // After this line every part is in world space and non-indexed, so parts taken from
            // different pieces can be combined directly.
            Geometry geometry = clonedGeometry.toNonIndexed().applyMatrix4(matrix);

            if (pieceView.piece instanceof FloorPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                // The tag tells the merged piece where each part's look comes from: "floor-<id>",
                // "tilemap-<texId>" or "#" plus the piece's first colour in hex.
                geometry.setTag("floor-" + config.getString("id"));
                geometries.add(geometry);

            } else if (pieceView.piece instanceof TransformablePiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                int texId = config.getInt("tex_id");
                geometry.setTag(texId > 0 ? "tilemap-" + texId : "#" + ColorUtils.toHexString(pieceView.colors[0]));
                // Untextured parts get constant UVs so that every part carries a UV attribute.
                // Instanced transformable pieces then get UVs generated from their config, which
                // runs after the fill.
                if (texId == 0) {
                    fillGeometryUVs(geometry);
                }
                if (pieceView.useInstancedMesh) {
                    TransformablePiece.generateUVs(geometry, config);
                }
                geometries.add(geometry);

            } else if (pieceView.piece instanceof RawGeometryPiece) {
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                if (config.containsKey("groups")) {
                    // multi-groups
                    String[] groups = config.getStringArray("groups");
                    for (int i = 0; i < groups.length; i++) {
                        // Each group entry reads "start,count,tag". For "30,12,tilemap-3", start
                        // is 30 and end is 42, so that vertex and normal range is copied. A tag
                        // starting with "#" is a colour and gets constant UVs; any other tag keeps
                        // the stored UVs for the range.
                        String[] split = groups[i].split(",");
                        int start = Integer.parseInt(split[0]);
                        int end = start + Integer.parseInt(split[1]);
                        Geometry clonedGeom = new Geometry();
                        clonedGeom.setVertices(geometry.vertices.array(start, end));
                        clonedGeom.setNormals(geometry.normals.array(start, end));
                        if (split[2].startsWith("#")) {
                            // a color id
                            fillGeometryUVs(clonedGeom);
                        } else {
                            // a texture id
                            clonedGeom.setUVs(geometry.uvs.array(start, end));
                        }
                        clonedGeom.setTag(split[2]);
                        geometries.add(clonedGeom);
                    }
                } else {
                    fillGeometryUVs(geometry);
                    geometry.setTag("#" + ColorUtils.toHexString(pieceView.colors[0]));
                    geometries.add(geometry);
                }
            }

            // Each original is erased as soon as its geometry has been captured.
            eraserTool.erase(pieceView);
        }

        PieceHelper pieceHelper = activity.getPieceHelper();
        // The merged piece is built on the piece registered under id 10000. The dimensions vector
        // is handed to fromGeometries and then to the new PieceView.
        RawGeometryPiece rawGeometryPiece = (RawGeometryPiece) pieceHelper.getPieceById(10000);
        Vector3 dimensions = new Vector3();
        ContentValues config = RawGeometryPiece.fromGeometries(geometries, dimensions);
        PieceView pieceView = new PieceView(rawGeometryPiece, new int[]{0}, dimensions, null, config);

        // The collider goes into activity.objects so the new piece can be raycast and selected
        // like the others; it is then added to the scene, its view mesh is placed and onCreate
        // runs.
        activity.objects.add(pieceView.colliderMesh);
        pieceHelper.addToScene(pieceView);
        pieceView.updateViewMeshTransform();
        pieceView.piece.onCreate(pieceView);

        // The list still holds the erased pieces, so it is cleared before the history step is
        // saved.
        reset();

        activity.historyManager.save(com.pelmerio.drawbricks.myg.R.string.merge_tool);
        activity.render();
    }

    private static void fillGeometryUVs(Geometry geometry) {
        // Two UV floats per vertex, each set to 0.5: 36 vertices give 72 floats, and every vertex
        // samples the middle of the texture.
        float[] uvs = new float[geometry.vertices.count() * 2];
        Arrays.fill(uvs, 0.5f);
        geometry.setUVs(uvs);
    }

    /**
     * Collects one menu item per distinct piece type in the scene, in order of first appearance,
     * by scanning the items gathered so far. No popup is shown when the scene has no pieces.
     */
    private void selectAllByType(View anchorView) {
        final List<MenuAdapter.MenuItem> menuItems = new ArrayList<>();
        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D))
                continue;
            PieceView pieceView = (PieceView) object3D.getTag();
            String pieceType = pieceView.piece.getType();
            boolean alreadyExists = false;
            for (MenuAdapter.MenuItem menuItem : menuItems) {
                if (menuItem.text.equals(pieceType)) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                menuItems.add(new MenuAdapter.MenuItem(pieceType));
            }
        }
        if (menuItems.isEmpty())
            return;

        MenuAdapter menuAdapter = new MenuAdapter(
                activity, menuItems.toArray(new MenuAdapter.MenuItem[0]));
        ListPopupWindow popupWindow = new ListPopupWindow(activity);
        popupWindow.setAnchorView(anchorView);
        popupWindow.setContentWidth((int) UnitUtils.dpToPx(180));
        popupWindow.setAdapter(menuAdapter);
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The selection is cleared first so that the toggle in selectPiece only adds pieces of
            // the chosen type.
            reset();
            MenuAdapter.MenuItem menuItem = menuItems.get(position);
            for (Object3D object3D : activity.objects) {
                if (!PieceHelper.isPiece(object3D))
                    continue;
                PieceView pieceView = (PieceView) object3D.getTag();
                if (menuItem.text.equals(pieceView.piece.getType())) {
                    selectPiece(pieceView);
                }
                activity.render();
                popupWindow.dismiss();
            }
        });
        popupWindow.show();
    }
}
