/*
 * Defines a configurable ball piece whose settings live in `values`: a size, a dynamic flag and a
 * tilemap tile index (`tex_id`). getGeometry takes a scaled, centred sphere with generated UVs
 * from an LRU cache keyed by hashValue. createMaterial textures the ball with one tile of the
 * shared tilemap when `tex_id` is above zero. The dialog edits a copy of the values and previews
 * it in its own GL view, then copies the edits back on confirm. onConfigChanged passes the current
 * values to the pencil tool's replace.
 */
package com.pelmerio.drawbricks.piece;

import android.annotation.SuppressLint;
import android.widget.GridView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.TilemapAdapter;

public class BallPiece extends ConfigurablePiece {
    /**
     * Holds up to 100 geometries keyed by hashValue. On a miss, create builds from the piece's
     * current `values`, not from the key. A key is therefore only right when it was computed from
     * those same values, as getGeometry does.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(values, new Geometry());
        }
    };

    public BallPiece(@NonNull PieceHelper helper) {
        super(helper, false);

        // Uniform scaling keeps the sphere round, and onScaleChange reads only `scale.x`.
        this.scaleMode = ScaleMode.ALL_UNIFORM;
        this.maxScale = new Vector3(8);
        this.colliderType = ColliderType.SPHERE;

        // reset must run before any geometry or material is built, because both read `size` and
        // `tex_id` from `values`.
        reset();

        useSettingsTool = true;
    }

    @Override
    public void reset() {
        super.reset();

        // A `tex_id` of 0 means an untextured ball in createMaterial and the dialog. With `size`
        // 2, getWidth gives 64.
        values.put("tex_id", 0);
        values.put("size", 2);
        values.put("dynamic", true);
    }

    @Override
    @SuppressLint("WrongViewCast")
    public ContentDialog createContentDialog(@NonNull MainActivity activity, @NonNull PieceView pieceView, Runnable onConfirmAction) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.ball_piece_dialog);
        // The dialog works on this copy, so closing it without confirming leaves `values`
        // unchanged.
        ContentValues config = new ContentValues(values);

        GLTextureView glView = contentDialog.findViewById(R.id.gl_view);

        Scene scene = glView.getRenderer().getScene();
        Geometry geometry = new Geometry();
        Material solidMaterial = super.createMaterial(0xb7b7b7);
        MeshMaterial textureMaterial = (MeshMaterial) super.createMaterial();

        Texture texture = new Texture(activity, "textures/tilemap.png");
        texture.setWrapMode(WrapMode.REPEAT);
        texture.setFlipY(false);
        texture.setFilter(Filter.NEAREST);
        // Scales the repeat so one UV unit covers 16 texels. For example, a 256-pixel-wide sheet
        // gives 16/256 = 0.0625.
        texture.scale.set(16.0f / texture.getWidth(), 16.0f / texture.getHeight());
        textureMaterial.setTexture(texture);
        textureMaterial.setTileRepeat(true);

        Mesh mesh = new Mesh(geometry, solidMaterial);

        // Add ball to scene.
        scene.addChild(mesh);

        ConfigurablePieceDisplay cpd = new ConfigurablePieceDisplay(glView) {
            @Override
            public void update() {
                fitCameraToObject(mesh);
            }
        };

        TilemapAdapter adapter = new TilemapAdapter(activity);
        GridView texGridView = contentDialog.findViewById(R.id.gvTexture);
        // Position 0 switches the preview to the solid grey material. Any other position copies
        // that tile's offset into the preview texture and applies the textured material. Either
        // way the position is stored as `tex_id` in the copy.
        texGridView.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setSelectedPosition(position);

            if (position > 0) {
                PieceHelper.getTileOffset(helper.tilemapTexture, position, texture.offset);
                mesh.setMaterial(textureMaterial);
            } else {
                mesh.setMaterial(solidMaterial);
            }

            glView.requestRender();

            config.put("tex_id", position);
        });
        // Replays the stored `tex_id` through the listener, so the preview opens with the saved
        // material and that tile is marked selected.
        texGridView.performItemClick(null, config.getInt("tex_id"), 0);
        texGridView.setAdapter(adapter);

        // Configurable fields.
        setupConfigurableFields(contentDialog, new int[]{R.id.et_size, R.id.cbx_dynamic}, config, () -> {
            createGeometry(config, geometry);

            cpd.update();
        });

        contentDialog.setOnConfirmListener(dialog -> {
            // Confirming copies every edited key back into the piece's values before the caller's
            // action runs.
            values.putAll(config);

            if (onConfirmAction != null) {
                onConfirmAction.run();
            }

            return true;
        });

        return contentDialog;
    }

    /**
     * Creates (or updates) a sphere geometry.
     *
     * @param values   The values of this piece.
     * @param geometry The geometry to be updated.
     */
    @NonNull
    private Geometry createGeometry(@NonNull ContentValues values, @NonNull Geometry geometry) {
        // Starts from a fresh unscaled sphere whose radius is half the largest of width, height
        // and depth.
        Geometry sourceGeometry = createGeometry();

        // Cloning the arrays keeps the later scale from altering the source sphere's buffers.
        geometry.setVertices(sourceGeometry.vertices.array().clone());
        geometry.setNormals(sourceGeometry.normals.array().clone());

        // The target diameter is `size` × 32, divided by the largest dimension the source sphere
        // was built from. For example, size 2 with a largest dimension of 32 gives scl = 2.
        float scl = values.getFloat("size") * 32.0f / Mathf.max(width, height, depth);

        // Scaling is skipped when the factor is within tolerance of 1.
        if (!Mathf.isAlmostEquals(scl, 1.0f)) {
            geometry.scale(scl, scl, scl);
        }

        geometry.center();

        // UVs are generated last, from the final vertex positions, using the projection and scale
        // keys in `values`.
        TransformablePiece.generateUVs(geometry, values);

        return geometry;
    }

    @NonNull
    @Override
    public Geometry createGeometry() {
        // Integer division: a largest dimension of 64 gives radius 32, and 33 gives 16.
        int radius = Mathf.max(width, height, depth) / 2;

        // Non-indexed sphere without UVs; UVs are generated from the piece values.
        Geometry geometry = new SphereGeometry(radius, 24, 12).toNonIndexed();
        geometry.uvs.clear();
        return geometry;
    }

    @NonNull
    @Override
    public Geometry getGeometry() {
        // The key covers only settings that change the shape or the UVs.
        return geometryCache.get(hashValue(values));
    }

    @Override
    public String hashValue(@NonNull ContentValues values) {
        // Defaults to {2, 2} when `tex_scl` is absent. load widens a single number to a pair.
        float[] texScl = values.getFloatArray("tex_scl", new float[]{2, 2});

        // Produces keys such as "2.0-0-2.0-2.0". `tex_id` and `dynamic` are left out because they
        // do not change the vertices or the UVs.
        return values.getFloat("size") + "-" + values.getInt("tex_proj", 0) + "-" + texScl[0] + "-" + texScl[1];
    }

    @Override
    public void onConfigChanged(@NonNull PieceView pieceView) {
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");

        pencilTool.replace(pieceView, values, null);
    }

    @NonNull
    @Override
    public Material createMaterial(@ColorInt int... colors) {
        // Only the first colour is used.
        MeshMaterial material = (MeshMaterial) super.createMaterial(colors[0]);

        int texId = values.getInt("tex_id");

        if (texId > 0) {
            // The clone receives its own tile offset, so the shared `tilemapTexture`'s offset
            // stays unchanged.
            Texture texture = helper.tilemapTexture.clone();
            PieceHelper.getTileOffset(helper.tilemapTexture, texId, texture.offset);

            material.setTexture(texture);
            material.setTileRepeat(true);
            material.setColor(0xffffff);
        }

        return material;
    }

    @Override
    public short getWidth() {
        // The result is at least 16 and is truncated to a short. Size 0.25 gives 8, which is
        // raised to 16; size 2 gives 64.
        return (short) Math.max(16, values.getFloat("size") * 32);
    }

    @Override
    public short getHeight() {
        return (short) Math.max(16, values.getFloat("size") * 32);
    }

    @Override
    public short getDepth() {
        return (short) Math.max(16, values.getFloat("size") * 32);
    }

    @Override
    public void load(ContentValues values) {
        if (values == null) {
            return;
        }

        // A scalar `tex_scl` is turned into a pair in the passed map, for example 3 → {3, 3},
        // matching the array that hashValue reads.
        if (values.containsKey("tex_scl") && !ArrayUtils.isArray(values.get("tex_scl"))) {
            float texScl = values.getFloat("tex_scl");
            values.put("tex_scl", new float[]{texScl, texScl});
        }

        super.load(values);
    }

    @Override
    public void onDestroy(@NonNull PieceView pieceView) {

    }

    @NonNull
    @Override
    public ContentValues onScaleChange(@NonNull ContentValues values, Vector3 scale) {
        // Multiplies `size` in place and returns the same map. For example, size 2 at scale 1.5
        // becomes 3.
        values.put("size", values.getFloat("size") * scale.x);
        return values;
    }

}
