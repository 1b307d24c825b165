/*
 * Builds a digital timer display: an angled frame extruded to the piece's size, plus a face made
 * from SVG shapes for the background, the separator dots and four seven-segment digits. Each face
 * part gets a geometry group whose number is also its pixel in a 32-entry palette texture. Groups
 * 0–27 are digit segments, 28 the dots, 29 the background and 30 the frame. createMaterial gives
 * the base material and the segments material that same palette, and setTime, resetColors and
 * onPaint recolor parts by writing pixels through the second material.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.loaders.SVGShapeLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

import java.util.Arrays;
import java.util.regex.Pattern;

public class TimerDisplayPiece extends ConfigurablePiece {
    /**
     * The row index is a digit 0–9, and each row lists that digit's segment numbers 0–6. setTime
     * adds 7 × the digit's position to each number, so segment 3 of the second digit becomes
     * palette pixel 10.
     */
    private static final byte[][] charIndices = new byte[][] {
            new byte[]{0, 1, 2, 3, 4, 5},       // 0
            new byte[]{1, 2},                   // 1
            new byte[]{0, 1, 3, 4, 6},          // 2
            new byte[]{0, 1, 2, 3, 6},          // 3
            new byte[]{1, 2, 5, 6},             // 4
            new byte[]{0, 2, 3, 5, 6},          // 5
            new byte[]{0, 2, 3, 4, 5, 6},       // 6
            new byte[]{0, 1, 2},                // 7
            new byte[]{0, 1, 2, 3, 4, 5, 6},    // 8
            new byte[]{0, 1, 2, 3, 5, 6}        // 9
    };

    public TimerDisplayPiece(PieceHelper helper) {
        super(helper);

        // Selecting the piece does not open the dialog; configuration goes through the settings
        // tool instead.
        this.showContentDialogOnPieceSelection = false;
        this.useSettingsTool = true;
    }

    @Override
    public Geometry createGeometry() {
        final ArrayAssoc<Shape> map = SVGShapeLoader.load(helper.context, "shapes/timer_display.svg");
        final Geometry digitsGeometry = new Geometry();
        final Geometry segmentsGeometry = new Geometry();
        // Digit segment shapes are named by a letter and a number. The letter gives the digit
        // position (A = 0 to D = 3) and the number gives the segment, so "C4" gets group 4 + 2 × 7
        // = 18.
        final Pattern pattern = Pattern.compile("^[A-D][0-9]$");
        final Geometry geometry;

        final ShapeGeometry.Options options = new ShapeGeometry.Options(0, 1);
        // UVs from the shape are not generated, because UVMapping assigns palette UVs to each part
        // by its group.
        options.useUVs = false;

        Geometry shapeGeometry = null;
        for (int i = 0; i < map.size(); i++) {
            final Shape shape = map.valueAt(i);
            // A trailing "-N" suffix is removed, so that, for example, "Seg0-2" is treated as
            // "Seg0".
            String name = map.keyAt(i).replaceAll("\\-[0-9]+$", "");

            if (name.equals("Background")) {
                shapeGeometry = new ShapeGeometry(shape.toShapes(), options);
                shapeGeometry.setGroups(29);
                UVMapping.mapToPaletteTexture(shapeGeometry, 32, 29);
            } else if (name.equals("Seg0") || name.equals("Seg1")) {
                ShapeGeometry segmentGeometry = new ShapeGeometry(shape.toShapes(), options);
                segmentGeometry.setGroups(28);
                UVMapping.mapToPaletteTexture(segmentGeometry, 32, 28);
                segmentsGeometry.merge(segmentGeometry);
            } else {
                if (pattern.matcher(name).matches()) {
                    final byte segIndex = (byte) (name.charAt(0) - 65);
                    final byte charIndex = Byte.parseByte(name.substring(1));   // 0 - 9
                    final byte groupIndex = (byte) (charIndex + segIndex * 7);

                    ShapeGeometry digitGeometry = new ShapeGeometry(shape.toShapes(), options);
                    UVMapping.mapToPaletteTexture(digitGeometry, 32, groupIndex);
                    digitGeometry.setGroups(groupIndex);

                    digitsGeometry.merge(digitGeometry);
                }
            }
        }

        // The frame profile lies in the depth/height plane, with 16-unit bevels on the two corners
        // at zero depth. It is extruded across the width and turned by π/2 about Y.
        Shape frameShape = new Shape();
        frameShape.moveTo(0f, 16f);
        frameShape.lineTo(16f, 0f);
        frameShape.lineTo(depth, 0f);
        frameShape.lineTo(depth, height);
        frameShape.lineTo(16f, height);
        frameShape.lineTo(0f, height - 16);
        frameShape.lineTo(0f, 16f);

        geometry = new ShapeGeometry(frameShape, width, 1).rotateY(1.5707964f).center();

        final FloatList vertices = new FloatList();
        final Vector3 normal = new Vector3();

        // Only vertices whose normal is not almost the forward vector are kept, which removes the
        // frame's forward-facing cap. Normals are then recomputed for the shorter vertex list.
        for (int i = 0; i < geometry.vertices.count(); i++) {
            normal.fromArrayBuffer(geometry.normals, i);

            if (!normal.isAlmostEquals(Vector3.forward)) {
                vertices.add(geometry.vertices.getX(i));
                vertices.add(geometry.vertices.getY(i));
                vertices.add(geometry.vertices.getZ(i));
            }
        }

        geometry.setVertices(vertices.toArray());
        geometry.computeVertexNormals();

        UVMapping.mapToPaletteTexture(geometry, 32, 30);
        geometry.setGroups(30);

        // The face parts are merged in the order background, dots, digits, flipped by rotateX(-π),
        // centered, and moved depth / 2 along z to sit against the frame.
        shapeGeometry.merge(segmentsGeometry).merge(digitsGeometry).rotateX((float) -Math.PI);
        shapeGeometry.center().translateZ(depth / 2);

        return geometry.merge(shapeGeometry);
    }

    public static void setTime(PieceView pieceView, String timeText) {
        Material viewMaterial = pieceView.viewMesh.getMaterial();
        MultiMaterial multiMaterial = (MultiMaterial) viewMaterial;
        MeshMaterial segmentsMaterial = (MeshMaterial) multiMaterial.get(1);
        DataTexture dataTexture = (DataTexture) segmentsMaterial.getTexture();
        // Reseta todos os segmentos antes de configurar o tempo novamente
        resetColors(pieceView);
        // Leading zeros stay dark until the first nonzero digit. For "00:05", only the last
        // digit's segments 0, 2, 3, 5 and 6 are lit, as pixels 21, 23, 24, 26 and 27.
        boolean ignoreZero = true;
        byte digitsCount = 0;
        for (byte i = 0, s = (byte) timeText.length(); i < s; i++) {
            final char c = timeText.charAt(i);
            // The start index is taken before the count goes up, and non-digit characters such as
            // ':' do not advance the position.
            final int startIndex = digitsCount * 7;
            if (Character.isDigit(c)) {
                digitsCount++;
                if (c > '0') {
                    ignoreZero = false;
                }
                if (!ignoreZero) {
                    for (byte j = 0, js = (byte) charIndices[c - '0'].length; j < js; j++) {
                        dataTexture.setPixel(charIndices[c - '0'][j] + startIndex, 0, 0xFF0000);
                    }
                }
            }
        }
        // Liga o led da bolinha dos marcadores de tempo
        dataTexture.setPixel(28, 0, 0xFF0000);
        dataTexture.invalidate();
    }

    public static void resetColors(PieceView pieceView) {
        Material viewMaterial = pieceView.viewMesh.getMaterial();
        MultiMaterial multiMaterial = (MultiMaterial) viewMaterial;
        MeshMaterial segmentsMaterial = (MeshMaterial) multiMaterial.get(1);
        DataTexture dataTexture = (DataTexture) segmentsMaterial.getTexture();
        // Reseta todos os segmentos
        for (byte i = 0; i < 29; i++) {
            // Pixels 0–28 cover every digit segment and the dots, and all are set back to the same
            // unlit gray the palette starts with.
            dataTexture.setPixel(i, 0, 0x373737);
        }

        dataTexture.invalidate();
    }

    @Override
    public void reset() {
        super.reset();
        values.put("delay", 0);
    }

    @Override
    public Material createMaterial(int... disabledColors) {
        // Called for its effect on cachedGeometry, which the group scan below reads.
        getGeometry();
        int[] palette = new int[32];

        // Palette: entries 0–28 are unlit segments, 29 is the dark background, and 30 is the frame
        // color, taken from the first color argument, so at least one must be passed.
        Arrays.fill(palette, 0, 29, 0x373737);
        palette[29] = 0x262626; // Dark
        palette[30] = disabledColors[0];

        // Encontra o índice inicial e a quantidade dos grupos dos segmentos
        int begin = -1;
        // begin is the index of the first group entry below 29, and end counts such entries. The
        // segments material is later given begin as its start and end as its count, so those
        // entries are expected to be consecutive.
        int end = 0;
        for (int i = 0; i < cachedGeometry.groups.count(); i++) {
            float groupIndex = cachedGeometry.groups.get(i);
            if (groupIndex < 29) {
                if (begin == -1) {
                    begin = i;
                }
                end++;
            }
        }

        DataTexture paletteTexture = DataTexture.fromColors(palette);
        MeshGouraudMaterial baseMaterial = (MeshGouraudMaterial) super.createMaterial();
        baseMaterial.setTexture(paletteTexture);

        MeshMaterial segmentsMaterial = new MeshMaterial();
        // Segments are drawn without face culling, so they show whichever way their faces point
        // after the flip.
        segmentsMaterial.setFaceCulling(Material.FaceCulling.NONE);
        segmentsMaterial.setTexture(paletteTexture);

        MultiMaterial multiMaterial = new MultiMaterial();
        // The base material covers the group entries before begin (frame and background), and the
        // segments material covers the next end entries.
        multiMaterial.add(baseMaterial, 0, 0, begin);
        multiMaterial.add(segmentsMaterial, 1, begin, end);

        return multiMaterial;
    }

    @Override
    public boolean onPaint(PieceView pieceView, float snapX, int... params) {
        // Painting changes only the frame color, pixel 30 of the shared palette; the segment
        // pixels are left as they are.
        Material viewMaterial = pieceView.viewMesh.getMaterial();
        MultiMaterial multiMaterial = (MultiMaterial) viewMaterial;

        MeshMaterial dataMaterial = (MeshMaterial) multiMaterial.get(1);
        DataTexture paletteTexture = (DataTexture) dataMaterial.getTexture();
        // Atualiza a cor da moldura
        paletteTexture.setPixel(30, 0, params[0]);

        paletteTexture.invalidate();

        return false;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // Each createMaterial call builds a new palette texture and multi-material, so the view's
        // material is destroyed along with the view.
        pieceView.viewMesh.getMaterial().onDestroy();
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, PieceView pieceView, final Runnable onChange) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.timer_display_piece_dialog);

        final ComboBox delayBox = dialog.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_bg_feedback_submit);
        ComboBox.DropdownItem[] items = new ComboBox.DropdownItem[11];
        String secondsText = activity.getString(R.string.seconds);
        // Eleven choices, 0 to 10 seconds. The item id equals the number of seconds, which is what
        // gets stored as "delay".
        for (int i = 0; i < items.length; i++) {
            items[i] = new ComboBox.DropdownItem(i + " " + secondsText, i);
        }
        delayBox.setItems(items);
        delayBox.setSelectedItem(values.getInt("delay"));

        dialog.setOnConfirmListener(view -> {
            values.put("delay", delayBox.getSelectedItem().id);
            if (onChange != null) {
                onChange.run();
            }
            return true;
        });

        return dialog;
    }
}
