/*
 * Implements a configurable floor tile whose settings live in values: a texture id, a shape (1
 * square, 2 octagon, 3 circle), and an scl array holding a width multiplier, a height switch and a
 * depth multiplier. getGeometry turns shape and scl into a key and lets geometryCache build and
 * keep the mesh, while createMaterial fetches the texture from textureCache by id.
 * createContentDialog edits a copy of values with a live 3D preview and copies it back only on
 * confirmation, then runs the callback. load converts a single stored scl number into the array
 * form before the superclass reads it.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.ImageAdapter;
import com.jbstudio.dndroid.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FloorPiece extends ConfigurablePiece {
    public static final String IMAGE_DIR = "textures/floor/";

    /**
     * Holds up to 100 geometries, keyed as in getGeometry.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Override
        protected Geometry create(String key) {
            // create ignores the key and reads the current values. It matches the key only because
            // getGeometry derives that key from the same values just before the lookup.
            int shape = values.getInt("shape", 1);
            return createGeometry(shape, values.getIntArray("scl"));
        }
    };

    /**
     * Textures are keyed by preset id and loaded from IMAGE_DIR on first use. REPEAT wrapping lets
     * UVs scaled above 1 in createGeometry tile the image.
     */
    private final LruCache<String, Texture> textureCache = new LruCache<String, Texture>(100) {
        @Override
        protected Texture create(String id) {
            Texture texture = new Texture(helper.context, IMAGE_DIR + id + ".png");
            texture.setFilter(Filter.NEAREST);
            texture.setWrapMode(WrapMode.REPEAT);
            return texture;
        }
    };

    public FloorPiece(PieceHelper helper) {
        super(helper);
        this.colliderType = ColliderType.POLYHEDRON;
        this.useSettingsTool = true;
        this.canBeUsedInVehicle = false;
        this.scaleMode = ScaleMode.NON_UNIFORM;
        this.minScale = new Vector3(16, 0, 16);
        this.maxScale = new Vector3(384, 1, 384);
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, final PieceView pieceView, final Runnable callback) {
        // If the preset list fails to parse, filenameArray stays null and is passed to
        // ImageAdapter as is.
        String[] filenameArray = null;
        // Load the preset list.
        try {
            String json = FileUtils.readString(activity, R.style.TextAppearance_Compat_Notification_Title);
            filenameArray = JSONUtils.jsonArrayToStringArray(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Configure the dialog.
        final ContentDialog dialog = new ContentDialog(activity, com.pelmerio.drawbricks.myg.R.layout.floor_piece_dialog);
        // Create a mesh in the scene to use as a preview.
        final GLTextureView glTextureView = dialog.findViewById(R.id.glTexture);
        Scene scene = glTextureView.getRenderer().getScene();
        CubeMaterial material = new CubeMaterial(Side.UP);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setBaseColor(0x575757);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-8);
        // The preview starts as a 1×1×1 square. The update call at the end of setup replaces it
        // with the piece's current settings.
        final Mesh mesh = new Mesh(createGeometry(1, new int[]{1, 1, 1}), material);
        mesh.position.y = 16;
        scene.addChild(mesh);
        // Work on a copy of the piece settings so the changes only apply on confirmation.
        final ContentValues editValues = new ContentValues(values);
        // Create a display for the preview updates.
        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView, 2048) {
            @Override
            public void update() {
                int shape = editValues.getInt("shape");
                boolean isPlane = shape == 1;
                int[] scl = editValues.getIntArray("scl");
                // Only the square shape has a separate depth.
                if (!isPlane) scl[2] = scl[0];

                mesh.setGeometry(FloorPiece.this.createGeometry(shape, scl));

                CubeMaterial material = (CubeMaterial) mesh.getMaterial();
                material.setColor(0x979797);
                // Updates the texture.
                String id = editValues.getString("id");
                // The preview builds a fresh Texture on each update rather than using
                // textureCache.
                Texture texture = new Texture(FloorPiece.this.helper.context, IMAGE_DIR + id + ".png");
                texture.setFilter(Filter.NEAREST);
                texture.setWrapMode(WrapMode.REPEAT);
                material.setTexture(texture);
                // Updates the dimension label and pickers.
                TextView depthTextView = dialog.findViewById(R.id.sizeTextView);
                // For the square shape the first picker is labelled width and the depth row and
                // height picker are shown. Other shapes keep only a single size picker.
                depthTextView.setText(isPlane ? com.pelmerio.drawbricks.myg.R.string.width : com.pelmerio.drawbricks.myg.R.string.size);
                dialog.findViewById(R.id.depthLinearLayout).setVisibility(isPlane ? View.VISIBLE : View.GONE);
                dialog.findViewById(R.id.heightNumberPicker).setVisibility(isPlane ? View.VISIBLE : View.GONE);
                // Adjust camera.
                camera.fitToObject(mesh, 0.68f, 30);
                // Redraw the preview.
                glTextureView.requestRender();
            }
        };
        // Configure the presets.
        final ImageAdapter imageAdapter = new ImageAdapter(helper.context, filenameArray, IMAGE_DIR);
        imageAdapter.setBackgroundColor(0xFF979797);

        GridView gridView = dialog.findViewById(R.id.assetGridView);
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            // Picking a preset stores its item as the id in the edit copy and refreshes the
            // preview; values stays untouched until confirmation.
            imageAdapter.setSelectedPosition(position);
            editValues.put("id", imageAdapter.getItem(position));
            configurablePieceDisplay.update();
        });
        // Set the selected preset.
        String id = values.getString("id");
        imageAdapter.setSelectedPosition(imageAdapter.getItemPosition(id));
        gridView.setAdapter(imageAdapter);
        // Action on confirmation.
        dialog.setOnConfirmListener(o -> {
            // Edits reach the piece only here. The callback runs after the copy, so it sees the
            // new values.
            FloorPiece.this.values.putAll(editValues);
            if (callback != null) callback.run();
            return true;
        });
        // Configure width, depth and height setting.
        int[] pickerIds = new int[]{R.id.widthNumberPicker, R.id.heightNumberPicker, R.id.depthNumberPicker};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            final NumberPicker numberPicker = dialog.findViewById(pickerIds[i]);
            numberPicker.setOnValueChangeListener((picker, newValue) -> {
                int[] scl = editValues.getIntArray("scl");
                // The picker value is truncated to int and written at this index, so a depth
                // picker value of 4 sets scl[2] = 4.
                scl[index] = (int) newValue;
                editValues.put("scl", scl);
                configurablePieceDisplay.update();
            });
            // Seeds each picker from the edit copy so the dialog opens at the piece's current
            // sizes.
            numberPicker.setValue(editValues.getIntArray("scl")[i]);
        }
        // Set the selected shape.
        final SelectableButtonGroup buttonGroup = dialog.findViewById(R.id.floorShapeButtonGroup);
        String shape = editValues.getString("shape");
        buttonGroup.selectViewWithTag(shape);
        buttonGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reset all floor dimensions when changing shape.
                int[] scl = editValues.getIntArray("scl");
                for (int i = 0; i < pickerIds.length; i++) {
                    NumberPicker numberPicker = dialog.findViewById(pickerIds[i]);
                    numberPicker.setValue(scl[i] = 1);
                }
                // The new shape is parsed from the chosen button's tag; a tag of "3" selects the
                // circle.
                editValues.put("shape", Integer.parseInt(view.getTag().toString()));
                // Update values in the display.
                configurablePieceDisplay.update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Runs once so the preview, labels and camera match the starting settings before the
        // dialog is returned.
        configurablePieceDisplay.update();
        return dialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // colors needs at least one entry, since colors[0] is read unconditionally. The optional
        // second colour becomes the base colour; otherwise 0x535353 is used.
        CubeMaterial material = new CubeMaterial(Side.UP);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setTexture(textureCache.get(values.getString("id")));
        material.setBaseColor(colors.length > 1 ? colors[1] : 0x535353);
        material.setColor(colors[0]);
        // A flat floor (height switch 0) gets a negative polygon offset, so it draws over a
        // coplanar surface instead of depth-fighting with it.
        if (values.getIntArray("scl")[1] == 0) {
            material.setPolygonOffset(true);
            material.setPolygonOffsetUnits(-1);
            material.setPolygonOffsetFactor(-4);
        }
        return material;
    }

    /**
     * Builds one unit of the shape at max(width, depth), projects UVs from above, and then
     * stretches x and z by the scl multipliers.
     */
    private Geometry createGeometry(int shape, int[] scl) {
        // In order for the texture to be uniform when the floor is resized,
        // we can only use one square unit for width and depth.
        int size = Math.max(width, depth);
        int radius = size / 2;

        Geometry geometry = null;
        switch (shape) {
            case 1:
                // A height switch above 0 makes a solid box as tall as height. A value of 0 makes
                // a plane turned a quarter turn about X to lie flat.
                geometry = scl[1] > 0 ? new BoxGeometry((float) size, height, (float) size) : new PlaneGeometry((float) size, (float) size).rotateX(-1.5707964f);
                break;
            case 2:
                // Octagon
                if (scl[1] > 0) {
                    geometry = new CylinderGeometry((float) radius, (float) radius, height, 8);
                } else {
                    geometry = new CircleGeometry(radius, 8).rotateX(-1.5707964f);
                }
                // Normals are dropped and the mesh is made non-indexed before reshaping; the
                // normals are recomputed at the end of this case.
                geometry.normals.clear();
                geometry = geometry.toNonIndexed();
                // Adjust the width and depth.
                float[] vertices = geometry.vertices.array();
                Box3 boundingBox = new Box3();
                Vector3 dimension = boundingBox.setFromArray(vertices).getSize();
                // A 22.5° turn, half of the 45° step between octagon corners, lays flat edges
                // along the axes. Because the turn changes the bounding size, the scale below
                // stretches the shape back to the size measured before the turn.
                geometry.rotateY(Mathf.toRadians(22.5f));
                boundingBox.setFromArray(vertices);
                Vector3 adjust = dimension.divide(boundingBox.getSize());
                geometry.scale(adjust.x, adjust.y, adjust.z).computeVertexNormals();
                break;
            case 3:
                // Circle
                geometry = scl[1] > 0 ? new CylinderGeometry((float) radius, (float) radius, height, 24) : new CircleGeometry(radius, 24).rotateX(-1.5707964f);
                break;
        }
        UVMapping.Options options = new UVMapping.Options();
        // UVs are stretched along the longer multiplier to match the stretch applied below. For
        // example, scl {3, 1, 1} sets options.scale.x to 3 for the threefold width.
        if (scl[2] > scl[0]) {
            options.scale.y = (float) scl[2] / (float) scl[0];
        } else if (scl[0] > scl[2]) {
            options.scale.x = (float) scl[0] / (float) scl[2];
        }
        UVMapping.projectFromView(geometry, Vector3.up, options);
        // Only x and z are multiplied; scl[1] acts as a switch, not a factor.
        geometry.scale(scl[0], 1, scl[2]);
        // A flat floor is moved down to 0.1 above the bottom of the piece's height range.
        if (scl[1] == 0) geometry.translateY(-height / 2 + 0.1f);
        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        Geometry geometry = null;
        int shape = values.getInt("shape", 1);
        int[] scl = values.getIntArray("scl");
        // Uses the same format as hashValue, such as "2-3-1-3" for an octagon three units across.
        String key = shape + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];
        geometry = geometryCache.get(key);
        return geometry;
    }

    @Override
    public void load(ContentValues values) {
        // A null argument returns early and keeps the current values, without calling the
        // superclass.
        if (values == null) return;
        // A single stored scl number n becomes {n, 1, n}, so 2 becomes {2, 1, 2}.
        if (!ArrayUtils.isArray(values.get("scl"))) {
            int scl = values.getInt("scl");
            values.put("scl", new int[]{scl, 1, scl});
        }
        super.load(values);
    }

    @Override
    public void reset() {
        super.reset();
        values.put("id", "road-1");
        values.put("scl", new int[]{1, 1, 1});
        values.put("shape", 1);
    }

    @Override
    public short getWidth() {
        // The footprint is the base width times the width multiplier, cast to short: 16 × 3 gives
        // 48.
        return (short) (width * values.getIntArray("scl")[0]);
    }

    @Override
    public short getDepth() {
        return (short) (depth * values.getIntArray("scl")[2]);
    }

    @Override
    public String hashValue(ContentValues values) {
        int[] scl = values.getIntArray("scl");
        // Reads shape without the default of 1 that getGeometry uses.
        return values.getInt("shape") + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        // Applies the new configuration by passing the placed pieceView and the current values to
        // the pencil tool's replace.
        pencilTool.replace(pieceView, values, null);
    }

    @Override
    public ContentValues onScaleChange(ContentValues params, Vector3 oldScale) {
        int[] scl = params.getIntArray("scl");
        // Folds the scale into the multipliers: scl 2 with oldScale.x 1.5 becomes 3, and the
        // compound assignment truncates the result to int.
        scl[0] *= oldScale.x;
        scl[2] *= oldScale.z;
        params.put("scl", scl);
        return params;
    }

    @Override
    public float getScaleStep() {
        return 16f;
    }

    @Override
    public void onDestroy(PieceView pieceView) {

    }
}
