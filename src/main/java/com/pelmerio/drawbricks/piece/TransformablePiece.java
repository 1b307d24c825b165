/*
 * Defines a configurable box or cylinder piece. Its mesh is built by splitting base vertices at z
 * = 0 into a front and a back half, then scaling, shearing and deepening each half from the
 * per-side arrays in values. Finished geometries are cached in an LRU keyed by hashValue, unless
 * the piece qualifies for the instanced path, which uses the untransformed base geometry. The
 * settings dialog edits a copy of values and rebuilds a preview geometry in place on every change.
 * The copy goes back into values only when the dialog is confirmed. reset, load and onScaleChange
 * keep values in the array shapes that transformGeometry and hashValue read.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.TilemapAdapter;

import java.util.ArrayList;
import java.util.List;

public class TransformablePiece extends ConfigurablePiece {
    /**
     * Holds up to 100 built geometries. create ignores its key and builds from the current values
     * field, so an entry is only right because getGeometry always looks up hashValue of those same
     * values.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Nullable
        @Override
        protected Geometry create(@NonNull String key) {
            return transformGeometry(values, new Geometry());
        }
    };

    /**
     * Ids of the per-side input containers. The same ids are used as the sides ComboBox item ids,
     * so the selection listener can show the matching container by a plain id compare. The array
     * is also passed to setupConfigurableFields.
     */
    private final int[] containerResIds = new int[]{
            R.id.all_sides, R.id.front_side, R.id.back_side
    };

    /**
     * The piece scales to at most 48 on each axis and collides as a polyhedron rather than a box.
     */
    public TransformablePiece(@NonNull PieceHelper helper) {
        super(helper, false);

        this.maxScale = new Vector3(48f);
        this.colliderType = ColliderType.POLYHEDRON;
        this.useSettingsTool = true;
    }

    /**
     * Builds the settings dialog around editValues, a copy of values, so nothing reaches the piece
     * until confirm. Each widget listener writes editValues, rebuilds previewGeometry with
     * transformGeometry, then calls display.update to redraw the side highlight and refit the
     * camera.
     */
    @NonNull
    @Override
    public ContentDialog createContentDialog(MainActivity activity, final PieceView view, Runnable callback) {
        int layout = R.layout.transformable_piece_dialog;
        final ContentDialog dialog = new ContentDialog(activity, layout);
        determineViewsVisibility(dialog);

        final ContentValues editValues = new ContentValues(values);
        GLTextureView glTextureView = dialog.findViewById(R.id.glTextureView);
        Scene scene = glTextureView.getRenderer().getScene();

        // Create geometries and materials.
        final Geometry previewGeometry = new Geometry();
        // Grey material shown while tex_id is 0, meaning no tile is picked.
        Material previewMaterial = super.createMaterial(0xb7b7b7);
        MeshMaterial pieceMaterial = (MeshMaterial) super.createMaterial();

        // Separate texture for the preview, so shifting its offset never touches the helper's
        // shared tilemap texture.
        Texture pieceTexture = new Texture(activity, "textures/tilemap.png");
        pieceTexture.setWrapMode(WrapMode.REPEAT);
        pieceTexture.setFlipY(false);
        pieceTexture.setFilter(Filter.NEAREST);
        // Scales UVs to one 16-pixel tile of the atlas. For example, a 256-pixel-wide tilemap
        // gives 16/256 = 0.0625.
        pieceTexture.scale.set(16f / pieceTexture.getWidth(), 16f / pieceTexture.getHeight());
        pieceMaterial.setTexture(pieceTexture);
        pieceMaterial.setTileRepeat(true);

        // The mesh holds previewGeometry itself. transformGeometry rewrites that object's
        // vertices, so the mesh follows each rebuild without being recreated.
        final Mesh mesh = new Mesh(previewGeometry, previewMaterial);
        scene.addChild(mesh);

        // Create and setup sides ComboBox.
        ComboBox cbSides = dialog.findViewById(R.id.cbSides);
        // Item ids equal the entries of containerResIds, which both the selection listener and
        // display.update rely on.
        cbSides.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.all_sides), R.id.all_sides),
                new ComboBox.DropdownItem(activity.getString(R.string.front_side), R.id.front_side),
                new ComboBox.DropdownItem(activity.getString(R.string.back_side), R.id.back_side),
        });

        // Create side indicator.
        final int highlightColor = ContextCompat.getColor(activity, R.color.colorHighlight);
        // Translucent fill for the side indicator. A second helper drawn from the same color with
        // width 2 outlines it.
        final MeshMaterial boxHelperMaterial = new MeshMaterial(highlightColor);
        boxHelperMaterial.setOpacity(0.3f);
        final BoxHelper boxHelper = new BoxHelper();
        final Object3D sideIndicator = new Object3D();
        scene.addChild(sideIndicator);

        // update bounds the selected side of the preview. Vertices are split by the sign of their
        // coordinate on the front/back axis, and those exactly at 0 join neither list. The box is
        // rebuilt and the old helpers removed on every call.
        final ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                List<Vector3> frontPositions = new ArrayList<>();
                List<Vector3> backPositions = new ArrayList<>();

                // Y axis when rotated, Z axis otherwise.
                int axis = editValues.getBoolean("rotate")
                        ? 1
                        : 2;

                // Axis 1 is used when rotated because transformGeometry turns the mesh -90° about
                // X, which sends +z to +y. For example, a front vertex (0,0,5) ends at (0,5,0), so
                // front stays on the positive side.
                for (int i = 0; i < previewGeometry.vertices.count(); i++) {
                    Vector3 position = new Vector3(previewGeometry.vertices.getX(i),
                            previewGeometry.vertices.getY(i),
                            previewGeometry.vertices.getZ(i));

                    if (position.getValueAt(axis) > 0f) {
                        frontPositions.add(position);
                    } else if (position.getValueAt(axis) < 0f) {
                        backPositions.add(position);
                    }
                }

                Box3 box = new Box3();
                // all_sides combines both lists, so the midline vertices with coordinate 0 are the
                // only ones it leaves out.
                switch (cbSides.getSelectedItem().id) {
                    case R.id.all_sides:
                        List<Vector3> positions = new ArrayList<>();
                        positions.addAll(frontPositions);
                        positions.addAll(backPositions);
                        box.setFromPoints(positions.toArray(new Vector3[0]));
                        break;

                    case R.id.front_side:
                        box.setFromPoints(frontPositions.toArray(new Vector3[0]));
                        break;

                    case R.id.back_side:
                        box.setFromPoints(backPositions.toArray(new Vector3[0]));
                        break;
                }
                // Pads the box by 4 so the highlight surrounds the side's vertices instead of
                // lying on them.
                box.expand(4f);

                // Clears the previous indicator first, or each update would stack another pair of
                // box helpers.
                sideIndicator.removeAllChildren();
                sideIndicator.addChild(boxHelper.create(box, boxHelperMaterial));
                sideIndicator.addChild(boxHelper.create(box, boxHelperMaterial.getColor(), 2f));

                // Refits the camera each time, since shape changes can move the mesh's extent.
                fitCameraToObject(mesh);
            }
        };

        // Shows only the container whose id matches the chosen side, hides the rest, and moves the
        // highlight.
        cbSides.setOnItemSelectedListener(item -> {
            for (int containerResId : this.containerResIds) {
                dialog.findViewById(containerResId).setVisibility(item.id == containerResId ? View.VISIBLE : View.GONE);
            }
            display.update();
        });

        final View rotate = dialog.findViewById(R.id.rotateGeometry);
        // Syncs the toggle's selected state with the stored rotate flag before any click.
        rotate.setSelected(editValues.getBoolean("rotate"));
        // Flips the flag, stores it, and rebuilds at once, because rotation is applied inside
        // transformGeometry.
        rotate.setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            editValues.put("rotate", v.isSelected());
            transformGeometry(editValues, previewGeometry);
            display.update();
        });

        final TilemapAdapter adapter = new TilemapAdapter(activity);
        GridView gridView = dialog.findViewById(R.id.gridView);
        // Position 0 is the untextured choice and shows the grey preview material. Any higher
        // position copies that tile's offset into pieceTexture and switches the mesh to the
        // textured material. The position is stored as tex_id in both cases.
        gridView.setOnItemClickListener((parent, view1, position, id) -> {
            adapter.setSelectedPosition(position);

            if (position > 0) {
                PieceHelper.getTileOffset(helper.tilemapTexture, position, pieceTexture.offset);
                mesh.setMaterial(pieceMaterial);
            } else {
                mesh.setMaterial(previewMaterial);
            }

            glTextureView.requestRender();
            editValues.put("tex_id", position);
        });
        // Replays the saved tex_id through the click listener so the preview material matches it
        // before the adapter is attached.
        gridView.performItemClick(null, editValues.getInt("tex_id"), 0);
        gridView.setAdapter(adapter);

        // reset() writes defaults into the live values field. The saved copy lets those defaults
        // be taken into editValues and then the piece's own values put back, so a reset only takes
        // effect if the dialog is later confirmed. The widgets are then re-synced and the preview
        // rebuilt.
        dialog.findViewById(R.id.reset).setOnClickListener(btn -> ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.are_you_sure_you_want_to_reset_the_settings, result -> {
            ContentValues savedValues = new ContentValues(values);
            reset();
            editValues.copy(values);
            values.copy(savedValues);

            gridView.performItemClick(null, editValues.getInt("tex_id"), 0);

            rotate.setSelected(editValues.getBoolean("rotate"));

            setupConfigurableFields(dialog, containerResIds, editValues, null);
            transformGeometry(editValues, previewGeometry);
            display.update();
            return true;
        }));

        // Any configurable field change rebuilds the preview from editValues.
        setupConfigurableFields(dialog, containerResIds, editValues, () -> {
            transformGeometry(editValues, previewGeometry);
            display.update();
        });

        // Confirm is the only place editValues is copied into values. The optional callback then
        // runs.
        dialog.setOnConfirmListener(result -> {
            this.values.copy(editValues);
            if (callback != null) callback.run();
            return true;
        });

        // The dialog opens with the front side selected.
        cbSides.setSelectedItem(R.id.front_side);
        return dialog;
    }

    /**
     * Builds the untransformed base shape in piece units. A box gets UVs mapped with flipY. A
     * cylinder uses half the larger of width and depth as its radius, with integer division, so
     * width 33 and depth 16 give 16. It is turned a quarter turn about X. Any other type returns
     * null.
     */
    @Override
    public Geometry createGeometry() {
        if (this.type.equals("transformable-box")) {
            UVMapping.Options options = new UVMapping.Options();
            options.flipY = true;

            Geometry geometry = new BoxGeometry(this.width, this.height, this.depth);
            return UVMapping.transform(geometry, options);
        } else if (this.type.equals("transformable-cylinder")) {
            int size = Math.max(this.width, this.depth) / 2;
            Geometry geometry = new CylinderGeometry(size, size, this.height, this.helper.curveSegments);
            geometry.rotateX((float) Math.PI / 2f);
            return geometry;
        }
        return null;
    }

    /**
     * Picks the base geometry for a set of values. A cylinder with a custom segs count needs a
     * one-off geometry, built by swapping helper.curveSegments, calling createGeometry and
     * restoring it. The restore must follow immediately because the helper is shared. A box gets
     * an extruded rounded rectangle only if a corner radius is positive and more than 6 curve
     * segments are set; otherwise it uses the inherited geometry. Other types return null.
     */
    private Geometry getBaseGeometry(ContentValues values) {
        Geometry geometry = null;
        if (this.type.equals("transformable-cylinder")) {
            // Adjust the number of segments.
            short segmentsValue = (short) values.getInt("segs", this.helper.curveSegments);
            if (segmentsValue == this.helper.curveSegments) {
                geometry = super.getGeometry();
            } else {
                short prevCurveSegments = this.helper.curveSegments;

                this.helper.curveSegments = segmentsValue;
                geometry = createGeometry();
                this.helper.curveSegments = prevCurveSegments;
            }
        } else if (this.type.equals("transformable-box")) {
            float[] width = values.getFloatArray("width");
            float[] height = values.getFloatArray("height");
            int[] cornerRadius = values.getIntArray("corner_radius", new int[2]);

            if (cornerRadius[0] <= 0 && cornerRadius[1] <= 0 || this.helper.curveSegments <= 6) {
                geometry = super.getGeometry();
            } else {
                // The radius base is capped by the smallest side size at 32 units each and by the
                // piece's own width and height. For example, sizes all 2 with width and height 32
                // give min(64, 32, 32) = 32. A corner_radius of 50 then yields 50/100·32·0.5 − 0.5
                // = 7.5.
                float size = Mathf.min(32f * Mathf.min(width[0], width[1], height[0], height[1]), this.width, this.height);
                float radius1 = Math.max((cornerRadius[0] / 100f * size) * 0.5f - 0.5f, 0f);
                float radius2 = Math.max((cornerRadius[1] / 100f * size) * 0.5f - 0.5f, 0f);

                // The first two entries take radius1 and the last two take radius2, in the order
                // Shape.roundRect reads them.
                float[] radius = new float[]{radius1, radius1, radius2, radius2};

                Shape shape = new Shape();
                shape.roundRect(0, 0, this.width, this.height, radius);

                // Extruded by the piece depth with half the curve segments, flipped about X and
                // centred so its halves straddle z = 0 for the front/back split.
                geometry = new ShapeGeometry(shape, this.depth, this.helper.curveSegments / 2);
                geometry.rotateX((float) Math.PI);
                geometry.center();
            }
        }
        return geometry;
    }

    /**
     * Instanced pieces use the shared base shape, because isUseInstancedMesh only allows
     * configurations with no shear, equal sides and default texturing. All others get a fully
     * transformed geometry from the cache.
     */
    @Override
    public Geometry getGeometry() {
        if (isUseInstancedMesh()) {
            return getBaseGeometry(this.values);
        } else {
            return this.geometryCache.get(hashValue(this.values));
        }
    }

    /**
     * Fills defaults after the inherited reset. Front and back sizes of 2 give a scale factor of 1
     * in makeTransformationMatrix. Only cylinders start rotated.
     */
    @Override
    public void reset() {
        super.reset();

        if (this.scaleMode == ScaleMode.VERTICAL_UNIFORM) {
            this.values.put("size", new float[]{2f, 2f});
        } else if (this.scaleMode == ScaleMode.NON_UNIFORM) {
            this.values.put("width", new float[]{2f, 2f});
            this.values.put("height", new float[]{2f, 2f});
        }

        this.values.put("tex_id", 0);
        this.values.put("shear_x", new float[]{0f, 0f});
        this.values.put("shear_y", new float[]{0f, 0f});
        this.values.put("depth", 2);
        this.values.put("rotate", this.type.equals("transformable-cylinder"));
    }

    /**
     * Serialises every value that changes transformGeometry's output into a cache key, so equal
     * strings share one geometry. tex_id is left out because the texture lives in the material.
     * For NON_UNIFORM with reset values the key begins "2.0-2.0-2.0-2.0-0.0-0.0-0.0-0.0-". Segment
     * count enters the key only in VERTICAL_UNIFORM mode. In any other mode the size part is
     * empty.
     */
    @Override
    public String hashValue(ContentValues values) {
        float[] shearX = values.getFloatArray("shear_x");
        float[] shearY = values.getFloatArray("shear_y");
        int[] cornerRadius = values.getIntArray("corner_radius", new int[2]);

        float depth = values.getFloat("depth");
        boolean rotated = values.getBoolean("rotate");

        String sizeStr = "";
        if (this.scaleMode == ScaleMode.VERTICAL_UNIFORM) {
            int segmentsValue = values.getInt("segs", this.helper.curveSegments);
            float[] size = values.getFloatArray("size");
            sizeStr = size[0] + "-" + size[1] + "-" + shearX[0] + "-" + shearX[1] + "-" + shearY[0] + "-" + shearY[1] + "-" + depth + "-" + (!rotated ? "f" : "t") + "-" + segmentsValue;
        } else if (this.scaleMode == ScaleMode.NON_UNIFORM) {
            float[] width = values.getFloatArray("width");
            float[] height = values.getFloatArray("height");
            sizeStr = width[0] + "-" + width[1] + "-" + height[0] + "-" + height[1] + "-" + shearX[0] + "-" + shearX[1] + "-" + shearY[0] + "-" + shearY[1] + "-" + depth + "-" + (!rotated ? "f" : "t");
        }

        float[] scl = values.getFloatArray("tex_scl", new float[]{2f, 2f});

        return sizeStr + "-" + values.getInt("tex_proj", 0) + "-" + scl[0] + "-" + scl[1] + "-" + values.getInt("shading", 1) + "-" + cornerRadius[0] + "-" + cornerRadius[1];
    }

    /**
     * side 0 reads the front entries and side 1 the back. Sizes are halved, so size 2 gives scale
     * 1 and width 3 gives 1.5. Taking the nine arguments as rows, the result maps (x,y,z) to (sx·x
     * + shearX·z, sy·y + shearY·z, sz·z). Shear therefore slides a side by an amount proportional
     * to its depth.
     */
    private static float[] makeTransformationMatrix(ContentValues values, boolean useSize, int side) {
        float sx = (useSize ? values.getFloatArray("size")[side] : values.getFloatArray("width")[side]) * 0.5f;
        float sy = (useSize ? values.getFloatArray("size")[side] : values.getFloatArray("height")[side]) * 0.5f;
        float shearX = values.getFloatArray("shear_x")[side];
        float shearY = values.getFloatArray("shear_y")[side];
        float sz = values.getFloat("depth") * 0.5f;

        return Matrix3.set(Matrix3.getInstance(), sx, 0f, shearX, 0f, sy, shearY, 0f, 0f, sz);
    }

    /**
     * Writes the transformed shape into the given geometry and returns it. The base is made
     * non-indexed so each triangle has its own vertices, and the target's vertex buffer is resized
     * to match. Each vertex is edited by which side of z = 0 it lies on; vertices at exactly 0 are
     * left in place. Rotation, centering, shading and UVs follow in that order.
     */
    private Geometry transformGeometry(ContentValues values, Geometry geometry) {
        Geometry baseGeometry = getBaseGeometry(values).toNonIndexed();

        geometry.vertices.put(new float[baseGeometry.vertices.length()]);

        Vector3 position = new Vector3();

        int[] cornerRadius = values.getIntArray("corner_radius", new int[2]);

        // Scale-and-shear path. Rounded corners would be stretched by scaling, so they use the
        // offset path below instead.
        if (this.type.equals("transformable-cylinder") || cornerRadius[0] == 0 && cornerRadius[1] == 0) {
            float[] frontTransform = makeTransformationMatrix(values, this.scaleMode != ScaleMode.NON_UNIFORM, 0);
            float[] backTransform = makeTransformationMatrix(values, this.scaleMode != ScaleMode.NON_UNIFORM, 1);

            for (int i = 0; i < baseGeometry.vertices.count(); i++) {
                position.fromArrayBuffer(baseGeometry.vertices, i);

                if (position.z > 0f) {
                    position.applyMatrix3(frontTransform);
                } else if (position.z < 0f) {
                    position.applyMatrix3(backTransform);
                }

                geometry.vertices.set(i, position.x, position.y, position.z);
            }
        } else {
            float[] widths = values.getFloatArray("width");
            float[] heights = values.getFloatArray("height");

            // Offsets are half of each side's growth, at 32 units per size step. For example,
            // widths[0] = 3 and a piece width of 64 give (96 − 64)/2 = 16. A front vertex at x =
            // 32 moves to 48 while x = −32 moves to −48, so corner arcs keep their radius.
            float depthToAdd = (values.getFloat("depth") * 32f - this.depth) / 2f;
            float frontXToAdd = (widths[0] * 32f - this.width) / 2f;
            float backXToAdd = (widths[1] * 32f - this.width) / 2f;
            float frontYToAdd = (heights[0] * 32f - this.height) / 2f;
            float backYToAdd = (heights[1] * 32f - this.height) / 2f;

            // Shear here is a plain translation of the whole side, 32 units per step, not a
            // z-proportional slant.
            float shearXFront = values.getFloatArray("shear_x")[0] * 32f;
            float shearYFront = values.getFloatArray("shear_y")[0] * 32f;

            float shearXBack = values.getFloatArray("shear_x")[1] * 32f;
            float shearYBack = values.getFloatArray("shear_y")[1] * 32f;

            for (int i = 0; i < baseGeometry.vertices.count(); i++) {
                position.fromArrayBuffer(baseGeometry.vertices, i);

                if (position.z > 0) {
                    position.x = position.x > 0f ? position.x + frontXToAdd : position.x < 0f ? position.x - frontXToAdd : position.x;
                    position.y = position.y > 0f ? position.y + frontYToAdd : position.y < 0f ? position.y - frontYToAdd : position.y;

                    position.x += shearXFront;
                    position.y += shearYFront;
                    position.z += depthToAdd;
                } else if (position.z < 0) {
                    position.x = position.x > 0f ? position.x + backXToAdd : position.x < 0f ? position.x - backXToAdd : position.x;
                    position.y = position.y > 0f ? position.y + backYToAdd : position.y < 0f ? position.y - backYToAdd : position.y;

                    position.x += shearXBack;
                    position.y += shearYBack;
                    position.z -= depthToAdd;
                }

                geometry.vertices.set(i, position.x, position.y, position.z);
            }
        }

        // Rotation comes after the per-side edits so the front/back split is always made in
        // unrotated z.
        if (values.getBoolean("rotate")) {
            geometry.rotateX(-(float) Math.PI / 2f);
        }

        geometry.center();

        // 1 = flat shading, 2 = smooth shading.
        int shading = values.getInt("shading", 1);
        // Rounded corners always get smooth shading, whatever is stored.
        if (cornerRadius[0] > 0 || cornerRadius[1] > 0) {
            shading = 2;
        }

        // Flat: the non-indexed vertices get per-face normals. Smooth: UVs are cleared, nearby
        // vertices are merged through an indexed copy, and the merged vertices and normals are
        // copied back non-indexed. UVs are rebuilt by generateUVs either way.
        if (shading == 1) {
            geometry.vertices.setNeedsUpdate(true);
            geometry.computeVertexNormals();
        } else if (shading == 2) {
            geometry.uvs.clear();

            IndexedGeometry indexedGeometry = (IndexedGeometry) geometry.toIndexed();
            indexedGeometry.mergeVertices(35f);

            Geometry nonIndexedGeometry = indexedGeometry.toNonIndexed();
            geometry.setVertices(nonIndexedGeometry.vertices.array());
            geometry.setNormals(nonIndexedGeometry.normals.array());
        }

        generateUVs(geometry, values);
        return geometry;
    }

    /**
     * Projects UVs from tex_proj. With 0 (cube), each tile spans tex_scl × 32 units, so the
     * default 2 gives 64. With 1 (cylinder), only the x scale is used. With 2 (sphere), both
     * scales are used. Any other value leaves the existing UVs untouched.
     */
    public static Geometry generateUVs(Geometry geometry, ContentValues values) {
        UVMapping.Options options = new UVMapping.Options();
        options.flipY = true;

        float[] scl = values.getFloatArray("tex_scl", new float[]{2f, 2f});
        int texProj = values.getInt("tex_proj", 0);

        if (texProj == 0) {
            options.tileWidth = scl[0] * 32f;
            options.tileHeight = scl[1] * 32f;
            UVMapping.cubeProjection(geometry, options);
        } else if (texProj == 1) {
            options.scale.x = scl[0];
            UVMapping.cylinderProjection(geometry, options);
        } else if (texProj == 2) {
            options.scale.set(scl[0], scl[1]);
            UVMapping.sphereProjection(geometry, options);
        }
        return geometry;
    }

    /**
     * Estimates bounds by running the inherited geometry through the same per-side matrices, then
     * rotating the box if rotate is set. The offset path used for rounded corners is not applied
     * here.
     */
    public Box3 getBoundingBox() {
        float[] frontTransform = makeTransformationMatrix(this.values, this.scaleMode != ScaleMode.NON_UNIFORM, 0);
        float[] backTransform = makeTransformationMatrix(this.values, this.scaleMode != ScaleMode.NON_UNIFORM, 1);

        Geometry geometry = super.getGeometry();

        Vector3[] positions = new Vector3[geometry.vertices.count()];

        for (int i = 0; i < geometry.vertices.count(); i++) {
            Vector3 position = positions[i] = new Vector3(geometry.vertices.getX(i),
                    geometry.vertices.getY(i),
                    geometry.vertices.getZ(i));

            if (position.z > 0f) {
                position.applyMatrix3(frontTransform);
            } else if (position.z < 0f) {
                position.applyMatrix3(backTransform);
            }
        }

        Box3 boundingBox = new Box3().setFromPoints(positions);
        if (this.values.getBoolean("rotate")) {
            boundingBox.applyMatrix4(Matrix4.makeRotationX(Matrix4.getInstance(), -(float) Math.PI / 2));
        }
        return boundingBox;
    }

    /**
     * args[0] is the base color, so at least one argument is required. A positive tex_id gives the
     * material its own clone of the tilemap, offset to that tile, with the color set to white in
     * place of args[0].
     */
    @NonNull
    @Override
    public Material createMaterial(int... args) {
        Material material = super.createMaterial(args[0]);
        material.setColor(args[0]);

        int textureId = this.values.getInt("tex_id");
        if (textureId > 0) {
            Texture clone = this.helper.tilemapTexture.clone();
            PieceHelper.getTileOffset(this.helper.tilemapTexture, textureId, clone.offset);

            MeshMaterial meshMaterial = (MeshMaterial) material;
            meshMaterial.setTexture(clone);
            meshMaterial.setTileRepeat(true);
            meshMaterial.setColor(0xffffff);
        }
        return material;
    }

    /**
     * Bounding size truncated to short with a floor of 16. For example, 23.7 gives 23 and 10 gives
     * 16. getHeight and getDepth do the same on y and z.
     */
    @Override
    public short getWidth() {
        return (short) Math.max(16f, getBoundingBox().getSize().x);
    }

    @Override
    public short getHeight() {
        return (short) Math.max(16f, getBoundingBox().getSize().y);
    }

    @Override
    public short getDepth() {
        return (short) Math.max(16f, getBoundingBox().getSize().z);
    }

    /**
     * Takes the larger of front and back for each axis, then halves the result. With rotate, the
     * quarter turn sends y to z and z to −y, so abs is needed. For example, width {2,3}, height
     * {2,2}, depth 4 and rotate give (3,4,2)·0.5 = (1.5,2,1).
     */
    protected void getScale(ContentValues values, Vector3 out) {
        float[] width = values.getFloatArray("width");
        float[] height = values.getFloatArray("height");

        out.x = Math.max(width[0], width[1]);
        out.y = Math.max(height[0], height[1]);
        out.z = values.getFloat("depth");

        if (values.getBoolean("rotate")) {
            float[] transform = Matrix4.makeRotationX(Matrix4.getInstance(), -(float) Math.PI / 2);
            out.applyMatrix4(transform).abs();
        }
        out.multiply(0.5f);
    }

    /**
     * True only for NON_UNIFORM pieces the helper allows to instance. They must have zero shear,
     * matching front and back sizes, tex_scl {2,2}, cube projection and no corner radius, so the
     * shape is the base geometry under a uniform scale.
     */
    @Override
    public boolean isUseInstancedMesh() {
        if (this.scaleMode != ScaleMode.NON_UNIFORM) {
            return false;
        }

        float[] shearX = this.values.getFloatArray("shear_x");
        float[] shearY = this.values.getFloatArray("shear_y");
        float[] width = this.values.getFloatArray("width");
        float[] height = this.values.getFloatArray("height");
        float[] scl = this.values.getFloatArray("tex_scl", new float[]{2f, 2f});
        int texProj = this.values.getInt("tex_proj", 0);
        int[] cornerRadius = this.values.getIntArray("corner_radius", new int[2]);

        return this.helper.isUseInstancedMesh() &&
                shearX[0] == 0f && shearX[1] == 0f &&
                shearY[0] == 0f && shearY[1] == 0f &&
                width[0] == width[1] && height[0] == height[1] &&
                scl[0] == 2f && scl[1] == 2f &&
                texProj == 0 &&
                cornerRadius[0] == 0 && cornerRadius[1] == 0;
    }

    /**
     * Reveals the controls that apply to the piece type. The cylinder shading items use the values
     * 1 and 2 that transformGeometry reads as flat and smooth.
     */
    private void determineViewsVisibility(ContentDialog dialog) {
        if (this.type.equals("transformable-cylinder")) {
            dialog.findViewById(R.id.segmentsContainer).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.curves).setVisibility(View.VISIBLE);

            NumberPicker curves = dialog.findViewById(R.id.npCurves);
            curves.setValue(this.helper.curveSegments);
            curves.setVisibility(View.VISIBLE);

            Context context = dialog.getContext();

            ComboBox shading = dialog.findViewById(R.id.cbShading);
            shading.setItems(new ComboBox.DropdownItem[]{
                    new ComboBox.DropdownItem(context.getString(R.string.flat), 1),
                    new ComboBox.DropdownItem(context.getString(R.string.smooth), 2),
            });
            shading.setVisibility(View.VISIBLE);
        } else if (this.type.equals("transformable-box")) {
            dialog.findViewById(R.id.textureProjection).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.shading).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.corner).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.cornerRadiusWrapper).setVisibility(View.VISIBLE);
        }

        // NON_UNIFORM keeps the layout's width/height/shear inputs. The other modes fold them into
        // a single size pair below.
        if (this.scaleMode == ScaleMode.NON_UNIFORM) {
            return;
        }

        ((TextView) dialog.findViewById(R.id.size)).setText(R.string.size);
        ((TextView) dialog.findViewById(R.id.TVWidth1)).setText(R.string.size);

        // Tags are given in key-index form, matching the "size" array that reset and
        // makeTransformationMatrix use for this mode.
        dialog.findViewById(R.id.input2Wrapper).setTag("size-0");
        dialog.findViewById(R.id.input3Wrapper).setTag("size-1");

        dialog.findViewById(R.id.shearWrapper).setVisibility(View.GONE);
        dialog.findViewById(R.id.shearWrapper2).setVisibility(View.GONE);
        dialog.findViewById(R.id.sizeWrapper).setVisibility(View.GONE);
        dialog.findViewById(R.id.input4Wrapper).setVisibility(View.GONE);
    }

    /**
     * Redraws the placed piece by having the pencil tool replace the view using the current
     * values.
     */
    @Override
    public void onConfigChanged(PieceView pieceView) {
        PencilTool pencilTool = (PencilTool) this.helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, this.values, null);
    }

    /**
     * A null config is ignored without calling super. A scalar tex_scl is widened to {scl, scl}
     * before the inherited load, because hashValue, generateUVs and isUseInstancedMesh index it as
     * an array.
     */
    @Override
    public void load(ContentValues values) {
        if (values == null) {
            return;
        }

        if (values.containsKey("tex_scl") && !ArrayUtils.isArray(values.get("tex_scl"))) {
            float scl = values.getFloat("tex_scl");
            values.put("tex_scl", new float[]{scl, scl});
        }
        super.load(values);
    }

    /**
     * Folds a world-space scale into the stored sizes, rounding each to a step of 0.5. A quarter
     * turn only swaps y and z, so applying it and taking abs converts the scale either way.
     * VERTICAL_UNIFORM applies the larger of x and y to both size entries. For example, size 2
     * times 1.3 gives 2.6, which rounds to a 0.5 step.
     */
    @Override
    public ContentValues onScaleChange(ContentValues values, Vector3 scale) {
        if (values.getBoolean("rotate")) {
            float[] transform = Matrix4.makeRotationX(Matrix4.getInstance(), -(float) Math.PI / 2);
            scale = scale.clone().applyMatrix4(transform).abs();
        }

        if (this.scaleMode == ScaleMode.VERTICAL_UNIFORM) {
            float maxScale = Math.max(scale.x, scale.y);
            float[] size = values.getFloatArray("size");
            size[0] = Mathf.roundTo(size[0] * maxScale, 0.5f);
            size[1] = Mathf.roundTo(size[1] * maxScale, 0.5f);
            values.put("size", size);
        } else if (this.scaleMode == ScaleMode.NON_UNIFORM) {
            float[] width = values.getFloatArray("width");
            float[] height = values.getFloatArray("height");

            width[0] = Mathf.roundTo(width[0] * scale.x, 0.5f);
            width[1] = Mathf.roundTo(width[1] * scale.x, 0.5f);

            height[0] = Mathf.roundTo(height[0] * scale.y, 0.5f);
            height[1] = Mathf.roundTo(height[1] * scale.y, 0.5f);

            values.put("width", width);
            values.put("height", height);
        }

        values.put("depth", Mathf.roundTo(values.getFloat("depth") * scale.z, 0.5f));
        return values;
    }

    @Override
    public void onDestroy(PieceView pieceView) {

    }

    /**
     * Only the x shear changes sign, on both sides, and only when one of them is nonzero. The view
     * is then rebuilt with the edited config and its stored scale if it has one.
     */
    @Override
    public void onMirror(PieceView pieceView, Vector3 axis, Vector3 coordinates, Vector3 oldAxis) {
        ContentValues config = (ContentValues) pieceView.getAttribute("config");

        float[] shearX = config.getFloatArray("shear_x");
        if (shearX[0] != 0 || shearX[1] != 0) {
            shearX[0] *= -1f;
            shearX[1] *= -1f;

            config.put("shear_x", shearX);

            Vector3 oldScale = null;
            if (pieceView.hasAttribute("scale")) {
                oldScale = (Vector3) pieceView.getAttribute("scale");
            }
            pieceView.update(this, null, null, oldScale, config);

        }
    }
}
