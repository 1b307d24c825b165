/*
 * Builds a 3D piece of extruded text from three stored values (text, size and depth) and lets the
 * user edit them in a dialog with a live preview. The dialog works on a copy of the piece's
 * values. Each change to the text box or to either number picker calls the preview's update, which
 * rebuilds the preview mesh on the renderer. Only a confirmed, non-empty text is copied back into
 * the piece. getGeometry, getWidth, getHeight and getDepth read the same values with the same
 * scales, size × 64 and depth × 32, so the preview matches the placed piece.
 */
package com.pelmerio.drawbricks.piece;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.TextStyler;
import com.pelmerio.drawbricks.myg.R;

public class TextPiece extends ConfigurablePiece {
    private static final String DEFAULT_FONT_NAME = "RobotoMonoMedium";

    public TextPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, PieceView pieceView, final Runnable onChange) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.text_piece_dialog);

        final GLTextureView glTextureView = dialog.findViewById(com.anythink.sdk.core.R.drawable.anythink_reward_shape_choice_rl);
        final GLRenderer renderer = glTextureView.getRenderer();
        final EditText editText = dialog.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_video_mute_icon);

        // The same named font is fetched again by every size and geometry method below, not kept
        // in a field.
        final Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);

        // Edits go into this copy, so the piece's own values change only inside the confirm
        // listener below.
        final ContentValues editValues = new ContentValues(values);

        // The preview mesh starts with no geometry, which is why update checks the old geometry
        // for null before destroying it.
        final Mesh mesh = new Mesh(null, super.createMaterial(0xB7B7B7));
        renderer.getScene().addChild(mesh);

        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                // Values are read when update is called and captured by the render task. For
                // example, size 2 gives a font size of 2 × 2 × 32 = 128, and depth 0.5 gives an
                // extrusion of 16.
                final short fontSize = (short) (editValues.getInt("size") * 2 * 32);
                final float depth = editValues.getFloat("depth") * 32f;
                final String parsedText = TextStyler.parseText(editText.getText().toString());

                // The swap is handed to the renderer's end-of-frame queue. The previous geometry
                // is destroyed first, so repeated edits do not keep old geometries alive.
                renderer.runOnEndDrawFrame(() -> {
                    Geometry oldGeometry = mesh.getGeometry();
                    if (oldGeometry != null) {
                        oldGeometry.onDestroy();
                    }
                    mesh.setGeometry(new ShapeGeometry(font.generateShapes(parsedText, fontSize), depth, 4).center());

                    // The camera is refitted on every update, because a change of text, size or
                    // depth changes the mesh bounds.
                    fitCameraToObject(mesh);
                });

                glTextureView.requestRender();
            }
        };

        // The text is set before the watcher is attached, so this does not trigger an update; the
        // first preview comes from the explicit update call at the end.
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

        final NumberPicker sizePicker = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_list_expand);
        sizePicker.setValue(editValues.getInt("size"));
        sizePicker.setOnValueChangeListener((numberPicker, value) -> {
            // The picker's numeric value is cast to int because size is always read back with
            // getInt.
            editValues.put("size", (int) value);
            configurablePieceDisplay.update();
        });

        final NumberPicker depthPicker = dialog.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_detection_left_normal_bg);
        depthPicker.setValue(editValues.getFloat("depth"));
        depthPicker.setOnValueChangeListener((numberPicker, value) -> {
            editValues.put("depth", value);
            configurablePieceDisplay.update();
        });

        dialog.setOnConfirmListener(view -> {
            // The two-argument parse is used here. Confirming is refused by returning false when
            // the result is empty, so this dialog never stores empty text.
            String text = TextStyler.parseText(editText.getText().toString(), "");
            if (text.isEmpty()) {
                return false;
            }

            // While editing, the text lives only in the EditText, so it is written into editValues
            // just before the merge.
            editValues.put("text", text);
            values.putAll(editValues);

            if (onChange != null) {
                onChange.run();
            }
            return true;
        });

        configurablePieceDisplay.update();

        return dialog;
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults: empty text, size 1 (font size 64) and depth 0.5 (extrusion 16).
        values.put("text", "");
        values.put("size", 1);
        values.put("depth", 0.5f);
    }

    @Override
    public Geometry getGeometry() {
        final short fontSize = (short) (values.getInt("size") * 2 * 32);
        final float depth = values.getFloat("depth") * 32f;

        final Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        final String parsedText = TextStyler.parseText(values.getString("text"));

        return new ShapeGeometry(font.generateShapes(parsedText, fontSize), depth, 4).center();
    }

    @Override
    public short getWidth() {
        Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        String parsedText = TextStyler.parseText(values.getString("text"));
        // The width is the measured width of the parsed text at font size size × 64, passed
        // through Mathf.roundTo with a step of 16.
        float width = font.measureText(parsedText, values.getInt("size") * 2 * 32);
        return (short) Mathf.roundTo(width, 16f);
    }

    @Override
    public short getHeight() {
        String parsedText = TextStyler.parseText(values.getString("text"));
        short fontSize = (short) (values.getInt("size") * 2 * 32);
        Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        // The height is the y extent of the text's bounding box at the same font size, passed
        // through Mathf.roundTo with a step of 16.
        return (short) Mathf.roundTo(font.computeBoundingBox(parsedText, fontSize).getSize().y, 16f);
    }

    @Override
    public short getDepth() {
        // Uses the same scale as the geometry: the default depth of 0.5 gives 16.
        return (short) (values.getFloat("depth") * 32f);
    }
}
