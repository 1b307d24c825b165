/*
 * Builds a configurable box: a flat rectangular slab, width and height from the "scl" values,
 * pierced by a grid of holes whose shape is chosen by "type" and whose count is chosen by
 * "holes_x"/"holes_y", then extruded to the "scl" depth. createShapes is the one geometry routine,
 * used both for the 64-pixel type icons in the settings dialog and for the real piece through
 * createGeometry. The dialog edits a copy of the values and rebuilds a preview mesh after each
 * change, writing the copy back only on confirm. getGeometry looks up built geometries by the
 * string from hashValue in an LRU cache.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.tool.PencilTool;

import java.util.ArrayList;
import java.util.Collections;

public class PerforatedBoxPiece extends ConfigurablePiece {
    /**
     * Holds up to 100 built geometries keyed by hashValue; when a key is missing, create builds
     * the geometry from the piece's current values field, not from the key text.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(values);
        }
    };

    public enum Type {
        RECT, ROUND_RECT, ELLIPSE, STAR, GRILLE_1, GRILLE_2
    }

    public PerforatedBoxPiece(PieceHelper helper) {
        super(helper);
        // Marks this piece as one configured through the settings tool.
        useSettingsTool = true;
    }

    @Override
    public ContentDialog createContentDialog(@NonNull MainActivity activity, @NonNull PieceView pieceView,
                                             Runnable onUpdateCallback) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.perforated_box_piece_dialog);
        GLTextureView glTextureView = contentDialog.findViewById(R.id.GLTextureView);
        GLRenderer renderer = glTextureView.getRenderer();
        SelectableButtonGroup selectableButtonGroup = contentDialog.findViewById(R.id.SelectableButtonGroup);
        // Adds one 44dp icon button per Type, in ordinal order, so the button index matches the
        // "type" ordinal.
        for (Type type : Type.values()) {
            AppCompatImageView imageView = new AppCompatImageView(new ContextThemeWrapper(activity,
                    R.style.SelectableButton));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) UnitUtils.dpToPx(44), (int) UnitUtils.dpToPx(44)));
            imageView.setImageBitmap(createBitmapByType(type));
            selectableButtonGroup.addView(imageView);
        }
        // The dialog works on a copy, so cancelling leaves the piece's own values untouched.
        ContentValues values = new ContentValues(this.values);
        // The preview mesh starts with an empty geometry; the change callback below fills it in
        // with geometry.copy, so the mesh object and its scene entry never need replacing.
        Geometry geometry = new Geometry();
        Mesh mesh = new Mesh(geometry, super.createMaterial(0xb7b7b7));
        renderer.getScene().addChild(mesh);
        ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                fitCameraToObject(mesh);
            }
        };
        setupConfigurableFields(contentDialog, new int[]{R.id.NumberPickerColumn, R.id.SelectableButtonGroup},
                values, () -> {
                    geometry.copy(createGeometry(values));
                    configurablePieceDisplay.update();
                });
        contentDialog.setOnConfirmListener(o -> {
            // Only on confirm are the edited values copied back into the piece before the caller
            // is told to refresh.
            this.values.putAll(values);
            if (onUpdateCallback != null)
                onUpdateCallback.run();
            return true;
        });
        // Frames the camera on the mesh once when the dialog opens.
        configurablePieceDisplay.update();
        return contentDialog;
    }

    @Override
    public ColliderType getColliderType() {
        int column = values.getInt("holes_x", 1);
        int row = values.getInt("holes_y", 1);
        // Each cell's area is taken inside a 4-unit border on each side; for example scl 2 gives
        // 64x64 with 1x1 holes, so 56*56 = 3136, below 128*128 = 16384, which gives BOX, while scl
        // 5 gives 160 and 152*152 = 23104, which gives TRIMESH.
        float holeArea = ((getWidth() - 8) / (float) column) * ((getHeight() - 8) / (float) row);
        return holeArea >= 128 * 128 ? ColliderType.TRIMESH : ColliderType.BOX;
    }

    /**
     * Returns the outer rectangle as the first shape, carrying every hole, followed by extra
     * stroke shapes for the grille types; grid is the solid margin at the edges and between holes.
     */
    private static ArrayList<Shape> createShapes(Type type, int width, int height, int columns, int rows, float grid) {
        ArrayList<Shape> shapes = new ArrayList<>();
        Shape shape = new Shape();
        shapes.add(shape.rect(0, 0, width, height));
        ArrayList<Shape> holes = new ArrayList<>();
        // lineWidth keeps the full grid value for the grille strokes, because STAR halves grid for
        // its placement only.
        float lineWidth = grid;
        if (type == Type.STAR)
            grid /= 2;
        float innerWidth = width - grid;
        float innerHeight = height - grid;
        // For example width 64, grid 8.5 and 5 columns gives 55.5 / 5 = 11.1; the loops below step
        // down to 4 (13.875) and then to 3 (18.5).
        float holeWidth = innerWidth / columns;
        float holeHeight = innerHeight / rows;
        // Reduce the hole count until each cell is at least 18 units wide and high
        while (holeWidth < 18) holeWidth = innerWidth / --columns;
        while (holeHeight < 18) holeHeight = innerHeight / --rows;
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                // Each hole starts grid units into its cell and spans holeWidth - grid, so with
                // width 64, grid 8.5 and one column the hole runs from 8.5 to 55.5, leaving 8.5 on
                // both sides.
                float minX = x * holeWidth + grid;
                float minY = y * holeHeight + grid;
                float maxX = minX + (holeWidth - grid);
                float maxY = minY + (holeHeight - grid);
                shape = new Shape();
                switch (type) {
                    case RECT:
                        shape.rect(minX, minY, maxX, maxY);
                        break;
                    case ROUND_RECT:
                        // The corner radius is an eighth of the smaller nominal cell size, using
                        // the column and row counts left after the loops above.
                        float radius = Math.min(width / columns, height / rows) * 0.125f;
                        shape.roundRect(minX, minY, maxX, maxY, radius);
                        break;
                    case ELLIPSE:
                        float holeRadiusX = (holeWidth - grid) / 2;
                        float holeRadiusY = (holeHeight - grid) / 2;
                        shape.ellipse(minX + holeRadiusX, minY + holeRadiusY, holeRadiusX, holeRadiusY);
                        break;
                    case STAR:
                        radius = (Math.min(holeWidth, holeHeight) - grid) / 2;
                        // The star is centred horizontally in the hole and shifted down by half
                        // the halved grid; its inner radius is half its outer radius.
                        shape.star(minX + (holeWidth - grid) / 2, (minY + (holeHeight - grid) / 2) + grid / 2,
                                5, radius, radius / 2);
                        break;
                    case GRILLE_1:
                        shape.rect(minX, minY, maxX, maxY);
                        // Both grille types keep a plain rectangular hole and lay crossing
                        // diagonal bars over it as separate shapes; GRILLE_2 adds a vertical bar
                        // through the middle.
                        shapes.add(new Shape().stroke(minX, minY, maxX, maxY, lineWidth));
                        shapes.add(new Shape().stroke(maxX, minY, minX, maxY, lineWidth));
                        break;
                    case GRILLE_2:
                        shape.rect(minX, minY, maxX, maxY);
                        float middleX = minX + (holeWidth - grid) / 2;
                        shapes.add(new Shape().stroke(minX, minY, maxX, maxY, lineWidth));
                        shapes.add(new Shape().stroke(maxX, minY, minX, maxY, lineWidth));
                        shapes.add(new Shape().stroke(middleX, minY, middleX, maxY, lineWidth));
                        break;
                }
                holes.add(shape);
            }
        }
        // Only the outer rectangle gets the holes list; the stroke shapes stay standalone.
        shapes.get(0).setHoles(holes);
        return shapes;
    }

    private static Bitmap createBitmapByType(Type type) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Icons use a 64x64 box with one hole and a grid of 6.
        ArrayList<Shape> shapes = createShapes(type, 64, 64, 1, 1, 6);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(240);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawColor(0xffd7d7d7);
        DataTexture pattern = DataTexture.createStripeTexture(12, 64, 0xff777777, 0xff838383);
        Bitmap patternBitmap = ImageUtils.createBitmap(pattern);
        for (Shape shape : shapes) {
            // Holes are filled with a clipped stripe pattern and standalone shapes (the grille
            // bars) are filled with the background colour, so bars show as solid across the
            // striped hole.
            ArrayList<ArrayList<Vector2>> holesPoints = shape.getHolesPoints(16);
            if (!holesPoints.isEmpty()) {
                for (ArrayList<Vector2> holePoint : holesPoints) {
                    // Puts each hole outline into the same winding direction before it becomes a
                    // Path.
                    if (ShapeUtils.isClockwise(holePoint)) {
                        Collections.reverse(holePoint);
                    }
                    Path path = new Path();
                    path.moveTo(holePoint.get(0).x, holePoint.get(0).y);
                    for (int i = 1; i < holePoint.size(); i++) {
                        path.lineTo(holePoint.get(i).x, holePoint.get(i).y);
                    }
                    canvas.drawBitmap(ImageUtils.clip(patternBitmap, path), 0, 0, null);
                }
            } else {
                ArrayList<Vector2> points = shape.getPoints(16);
                Path path = new Path();
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++) {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
                paint.setColor(0xffd7d7d7);
                canvas.drawPath(path, paint);
            }
        }
        return bitmap;
    }

    @Override
    public Geometry createGeometry() {
        return createGeometry(values);
    }

    private Geometry createGeometry(ContentValues values) {
        // "type" is read as a Type ordinal, defaulting to RECT.
        Type type = Type.values()[values.getInt("type", Type.RECT.ordinal())];
        float[] size = values.getFloatArray("scl");
        // Scale is in 32-unit steps, so scl 2 gives 64 units; the float is truncated before the
        // short cast.
        short width = (short) ((int) (size[0] * 32.0f));
        short height = (short) ((int) (size[1] * 32.0f));
        short depth = (short) ((int) (size[2] * 32.0f));
        int holesX = values.getInt("holes_x", 1);
        int holesY = values.getInt("holes_y", 1);
        // Ellipses get the full curve segment count and the other types get half.
        int segmentsHole = type == Type.ELLIPSE ? (int) helper.curveSegments : helper.curveSegments / 2;
        ArrayList<Shape> shapes = createShapes(type, width, height, holesX, holesY,
                (Math.min(width, height) > 32 ? 8 : 4) + .5f);
        Geometry geometry = new ShapeGeometry(shapes, depth, segmentsHole);
        geometry.uvs.clear();
        // The geometry is centred on its origin and then turned half a turn about X.
        return geometry.center().rotateX((float) Math.PI);
    }

    @Override
    public void reset() {
        super.reset();
        values.put("scl", new float[]{2f, 2f, 2f});
        values.put("holes_x", 1);
        values.put("holes_y", 1);
        // New pieces start as 64x64x64 with a single star hole.
        values.put("type", Type.STAR.ordinal());
    }

    @Override
    public short getWidth() {
        return (short) ((int) (values.getFloatArray("scl")[0] * 32.0f));
    }

    @Override
    public short getHeight() {
        return (short) ((int) (values.getFloatArray("scl")[1] * 32.0f));
    }

    @Override
    public short getDepth() {
        return (short) ((int) (values.getFloatArray("scl")[2] * 32.0f));
    }

    @Override
    public Geometry getGeometry() {
        // Equal configurations give equal keys, so they share one cached geometry.
        String hashValue = hashValue(values);
        return geometryCache.get(hashValue);
    }

    @Override
    public String hashValue(ContentValues values) {
        float[] size = values.getFloatArray("scl");
        // The key joins type, both hole counts and the three scale factors with dashes, for
        // example "3-1-1-2.0-2.0-2.0" for the reset defaults.
        return values.getInt("type", Type.RECT.ordinal()) + "-" + values.getInt("holes_x") + "-" +
                values.getInt("holes_y") + "-" + size[0] + "-" + size[1] + "-" + size[2];
    }

    @Override
    public void onConfigChanged(@NonNull PieceView pieceView) {
        // Applies the new configuration by having the pencil tool replace the placed piece with
        // one built from these values.
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, values, null);
    }

    @Override
    public void onDestroy(@NonNull PieceView pieceView) {

    }
}
