/*
 * Builds a text sign piece whose text, style id and size are kept in the piece values and rendered
 * into a 256×128 texture on a board model loaded from an OBJ file. The dialog edits a copy of the
 * values and shows a live preview in its own GL view. Editing text, picking a style or changing
 * the size rebuilds the preview material and scale at the end of a draw frame. Confirming rejects
 * empty text and merges the edits back before running the callback. Width is size × 32 units and
 * height half that, used both for mesh scaling and for the reported dimensions.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.TextStyler;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.TextStyleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextBoardPiece extends ConfigurablePiece {
    public TextBoardPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        if (cachedGeometry == null) {
            // The board model is loaded once into the cache before the base getGeometry supplies
            // the result.
            cachedGeometry = OBJLoader.load(helper.context, "models/model/text_board.obj").getGeometry();
        }
        return super.getGeometry();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable runnable) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.text_board_piece_dialog);
        // The preview gets its own geometry and mesh, separate from the cached piece geometry; the
        // model's unscaled size drives the preview scaling.
        Geometry geometry = OBJLoader.load(helper.context, "models/model/text_board.obj").getGeometry();
        Vector3 originSize = geometry.computeBoundingBox().getSize();
        Mesh mesh = new Mesh(geometry, null);
        GLTextureView glTextureView = dialog.findViewById(R.id.text_board_render_view);
        GLRenderer renderer = glTextureView.getRenderer();
        renderer.getScene().addChild(mesh);
        JSONArray styleList = null;
        try {
            // On a parse error the list stays null and is still handed to the adapter.
            styleList = new JSONArray(FileUtils.readString(helper.context, R.raw.text_styles));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextStyleAdapter textStyleAdapter = new TextStyleAdapter(activity, styleList);
        EditText editText = dialog.findViewById(R.id.text_board_edit_text);
        // Edits go into this copy so cancelling leaves values untouched; they are merged back only
        // on confirm.
        ContentValues editValues = new ContentValues(values);
        ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                // Size 6 gives a 192-unit-wide board, and the scale below makes the height half
                // the width, matching the 2:1 texture.
                short width = (short) (editValues.getInt("size") * 32);
                String text = TextStyler.parseText(editText.getText().toString());
                int styleId = (int) textStyleAdapter.getItemId(textStyleAdapter.getSelectedPosition());
                // The material swap and rescale wait for the end of a draw frame, and the old
                // texture is destroyed in a further end-of-frame callback rather than at once.
                renderer.runOnEndDrawFrame(() -> {
                    Material material = mesh.getMaterial();
                    if (material != null) {
                        renderer.runOnEndDrawFrame(((MeshMaterial) material).getTexture()::onDestroy);
                    }
                    mesh.setMaterial(getMaterial(text, styleId, new int[]{0xffb7b7b7}));
                    mesh.scale.set(width / originSize.x, width * 0.5f / originSize.y, 1);
                    fitCameraToObject(mesh);
                });
                glTextureView.requestRender();
            }
        };
        GridView gridView = dialog.findViewById(R.id.text_board_grid_view);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            textStyleAdapter.setSelectedPosition(position);
            configurablePieceDisplay.update();
        });
        // The stored style id chooses the initial grid selection before the adapter is attached.
        textStyleAdapter.setSelectedPosition(textStyleAdapter.getItemPosition(values.getInt("id")));
        gridView.setAdapter(textStyleAdapter);
        // The text is set before the watcher is added, so it triggers no update; the explicit
        // update at the end draws the first preview.
        editText.setText(editValues.getString("text"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configurablePieceDisplay.update();
            }
        });
        NumberPicker numberPicker = dialog.findViewById(R.id.text_board_size_number_picker);
        numberPicker.setValue(editValues.getInt("size"));
        numberPicker.setOnValueChangeListener((numberPicker1, value) -> {
            // Only size is written into the copy while editing; text and style are read from the
            // widgets and saved on confirm.
            editValues.put("size", (int) value);
            configurablePieceDisplay.update();
        });
        dialog.setOnConfirmListener(e -> {
            String text = TextStyler.parseText(editText.getText().toString());
            // Text that is empty after parsing refuses confirmation by returning false.
            if (text.isEmpty()) {
                return false;
            }
            editValues.put("text", text);
            editValues.put("id", textStyleAdapter.getItemId(textStyleAdapter.getSelectedPosition()));
            // putAll copies the edited text, style id and size into the live values.
            values.putAll(editValues);
            if (runnable != null) {
                runnable.run();
            }
            return true;
        });
        configurablePieceDisplay.update();
        return dialog;
    }

    private JSONObject getTextStyleById(int styleId) {
        // The style file is read and parsed on every call and searched in order by "id"; null
        // comes back when nothing matches or parsing fails.
        JSONArray textStyles = null;
        try {
            textStyles = new JSONArray(FileUtils.readString(helper.context, R.raw.text_styles));
            for (int i = 0; i < textStyles.length(); i++) {
                JSONObject textStyle = textStyles.getJSONObject(i);
                if (textStyle.getInt("id") == styleId) return textStyle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Material getMaterial(String text, int id, int[] colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial();
        JSONObject style = getTextStyleById(id);
        // The text bitmap fills the upper 256×114 area of the 256×128 texture; the bottom 14 rows
        // hold two 14×14 swatches.
        Bitmap textMap = TextStyler.createBitmap(text, style, 256, 114, 4);
        Bitmap map = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(map);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors[0]);
        // The area behind the text and the first swatch at x 0–14 both take colors[0].
        canvas.drawRect(0, 0, 256, 114, paint);
        canvas.drawRect(0, 114, 14, 128, paint);
        // The second swatch at x 14–28 uses colors[1], or opaque white when only one color is
        // given; the rest of that bottom strip stays unpainted.
        paint.setColor(colors.length > 1 ? colors[1] : 0xffffffff);
        canvas.drawRect(14, 114, 28, 128, paint);
        // Text is drawn last over the background, and its bitmap is recycled once copied.
        canvas.drawBitmap(textMap, 0, 0, null);
        textMap.recycle();
        Texture texture = new Texture(map);
        texture.setFormat(Format.RGB8);
        texture.setFilter(Filter.NEAREST);
        material.setTexture(texture);
        return material;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Uses the stored text and style id; colors[0] must be present for the background.
        String text = values.getString("text");
        int materialId = values.getInt("id");
        return getMaterial(text, materialId, colors);
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults give empty text, style 1 and size 6, that is a 192×96 board.
        values.put("text", "");
        values.put("id", 1);
        values.put("size", 6);
    }

    @Override
    public Mesh createMesh(Material material) {
        Mesh mesh = super.createMesh(material);
        // Uses the same scaling as the preview, so the placed board matches what the dialog
        // showed.
        Vector3 originSize = getGeometry().getBoundingBox().getSize();
        short width = (short) (values.getInt("size") * 32);
        mesh.scale.set(width / originSize.x, width * 0.5f / originSize.y, 1);
        return mesh;
    }

    @Override
    public short getWidth() {
        return (short) (values.getInt("size") * 32);
    }

    @Override
    public short getHeight() {
        // Half the width, truncated through int; size 6 gives 96.
        return (short) (int) (values.getInt("size") * 32 * 0.5f);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        final GLView glView = helper.getGLView();
        if (glView == null) {
            return;
        }
        // Queued on the GL thread; without a GLView the material is not released here.
        glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
    }
}
