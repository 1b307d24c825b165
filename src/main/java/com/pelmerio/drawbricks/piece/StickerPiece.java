/*
 * Builds stickered bricks, slopes and flags, painting the chosen decal image over the piece color
 * into a 132×128 texture. Brick and slope geometry is built once and cached. Their UVs are set so
 * decal faces sample the middle 128 columns, and every other face samples a two-column strip at
 * the right edge that normally holds just the background. The dialog picks a decal id from a grid.
 * onConfigChanged then swaps in a material with the new texture and destroys the old one on the GL
 * thread.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.ImageAdapter;

public class StickerPiece extends ConfigurablePiece {
    public final static String IMAGE_DIR = "textures/sticker/";

    public StickerPiece(PieceHelper helper) {
        super(helper);
        useSettingsTool = true;
    }

    @Override
    public Geometry getGeometry() {
        switch (type) {
            case "sticker-brick":
                if (cachedGeometry == null) {
                    BoxGeometry geometry = new BoxGeometry(width, height, depth);
                    UVMapping.Options options = new UVMapping.Options();
                    Vector3[] axes = new Vector3[]
                            {Vector3.right, Vector3.left, Vector3.up, Vector3.down, Vector3.forward, Vector3.back};
                    for (Vector3 axis : axes) {
                        // Left and right faces map to columns 2–130 of the 132-wide texture
                        // (offset 2/132, scale 128/132) and so carry the decal; the other four
                        // faces are squeezed into columns 130–132.
                        options.offset.x = (axis == Vector3.right || axis == Vector3.left) ? 2f / 132f : 130f / 132f;
                        options.scale.x = (axis == Vector3.right || axis == Vector3.left) ? 128f / 132f : 2f / 132f;
                        UVMapping.transform(geometry, axis, options);
                    }
                    // Studs appended after this point start at the recorded vertex count, so the
                    // final mapping moves only their UVs into the background strip at 130/132.
                    options.reset();
                    options.vertexStart = geometry.vertices.count();
                    options.offset.x = 130f / 132f;
                    helper.mergeStudGeometry(geometry, width, height, depth);
                    UVMapping.transform(geometry, options);
                    cachedGeometry = geometry;
                }
                break;
            case "sticker-slope":
                if (cachedGeometry == null) {
                    Shape shape = new Shape();
                    // Side profile: a 32-unit bottom edge rises to height - 8 at the far side,
                    // goes up to the full height and returns along the top; it is then extruded by
                    // depth.
                    shape.moveTo(0, 0);
                    shape.lineTo(32f, 0);
                    shape.lineTo(width, height - 8);
                    shape.lineTo(width, height);
                    shape.lineTo(0, height);
                    shape.lineTo(0, 0);
                    Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
                    geometry.center().rotateX((float) Math.PI);
                    // Studs use a 32-wide footprint shifted by -(32 - width) / 2 to line up with
                    // the centered profile; for a width of 64 the shift is 16.
                    helper.mergeStudGeometry(geometry, (short) 32, height, depth, -(32 - width) / 2);
                    Vector3 normalVector = new Vector3();
                    int count = geometry.normals.count();
                    // Stops at the first normal lying 34 to 38 degrees from up, leaving it in
                    // normalVector as the projection direction for the sloped face; if none
                    // qualifies, the last normal examined remains.
                    for (int i = 0; i < count; i++) {
                        normalVector.fromArrayBuffer(geometry.normals, i);
                        float angle = Mathf.toDegrees(normalVector.angleTo(Vector3.up));
                        if (angle >= 34 && angle <= 38) {
                            break;
                        }
                    }
                    UVMapping.Options options = new UVMapping.Options();
                    options.offset.x = 2f / 132f;
                    options.scale.x = 128f / 132f;
                    UVMapping.planeProjection(geometry, normalVector, options);
                    // Every vertex whose normal falls outside the 34–38 degree band gets u =
                    // 130/132, so only the sloped face shows the decal.
                    for (int i = 0, len = geometry.normals.count(); i < len; i++) {
                        normalVector.fromArrayBuffer(geometry.normals, i);
                        float angle = Mathf.toDegrees(normalVector.angleTo(Vector3.up));
                        if (angle < 34 || angle > 38) {
                            geometry.uvs.setX(i, 130f / 132f);
                        }
                    }
                    cachedGeometry = geometry;
                }
                break;
            case "sticker-flag":
                // Flags use the stored model; the value returned below is whatever cachedGeometry
                // holds after this call.
                PieceHelper.loadModelGeometry(this);
                break;
        }
        return cachedGeometry;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable runnable) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.sticker_piece_dialog);
        ImageAdapter imageAdapter = new ImageAdapter(helper.context, DecalUtils.getStickers(activity), IMAGE_DIR);
        GridView gridView = dialog.findViewById(R.id.store_sticker_grid_view);
        // Picking an item stores it as the new id, closes the dialog and runs the callback at
        // once, with no separate confirm step.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            imageAdapter.setSelectedPosition(position);
            values.put("id", imageAdapter.getItem(position));
            dialog.dismiss();
            if (runnable != null) {
                runnable.run();
            }
        });
        // Highlights the current sticker before the adapter is attached.
        imageAdapter.setSelectedPosition(imageAdapter.getItemPosition(values.getString("id")));
        gridView.setAdapter(imageAdapter);
        return dialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Premultiplied alpha is turned on, and the first color becomes the texture background, so
        // at least one color must be passed.
        MeshMaterial material = (MeshMaterial) super.createMaterial();
        material.setPremultipliedAlpha(true);
        material.setTexture(getTexture(colors[0], values));
        return material;
    }

    public Texture getTexture(int backgroundColor, ContentValues values) {
        final int width = 132;
        final int height = 128;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(false);
        Canvas canvas = new Canvas(bitmap);
        // The alpha byte is forced to 0xff, so the background is opaque whatever alpha the piece
        // color carries.
        canvas.drawColor(0xff000000 | backgroundColor);
        final String filename = IMAGE_DIR + values.getString("id") + ".png";
        Bitmap decalmap = ImageUtils.getBitmapFromAsset(helper.context, filename);
        // The decal is centered horizontally and aligned to the top. A 128-pixel-wide image lands
        // at x = 2, filling exactly the columns the UV mapping gives to decal faces.
        canvas.drawBitmap(decalmap, (width - decalmap.getWidth()) / 2f, 0, null);
        decalmap.recycle();
        Texture texture = new Texture(bitmap);
        texture.setFormat(Format.RGB8);
        // Nearest sampling avoids blending the narrow background strip with neighbouring decal
        // pixels.
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        final Material oldMaterial = pieceView.viewMesh.getMaterial();
        // The new material is attached before the old one is queued for destruction on the GL
        // thread, so the mesh is not left holding a material being destroyed; with no GLView the
        // old material is not explicitly released.
        pieceView.viewMesh.setMaterial(createMaterial(pieceView.colors));
        final GLView glView = helper.getGLView();
        if (glView != null && oldMaterial != null) {
            glView.queueEvent(oldMaterial::onDestroy);
        }
        super.onConfigChanged(pieceView);
    }

    @Override
    public void reset() {
        super.reset();
        values.put("id", "default");
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        final GLView glView = helper.getGLView();
        if (glView == null) {
            return;
        }
        // Material cleanup is queued onto the GL thread; without a GLView nothing is released
        // here.
        glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
    }
}
