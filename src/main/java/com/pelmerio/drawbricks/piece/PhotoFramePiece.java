/*
 * Builds a picture-frame piece whose texture is a user photo laid under a frame image, with both
 * chosen in a dialog. The photo is kept in values as base64 WebP text under "photo" (or the marker
 * "default" for a bundled image) and the frame by its numeric "id", which matches entries in the
 * frames JSON resource. createMaterial reads both, composes them with createBitmap and draws a
 * strip in the frame's colour before making the texture. The mesh comes from a bundled OBJ model
 * loaded once and held in cachedGeometry.
 */
package com.pelmerio.drawbricks.piece;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.ImageGalleryLayout;
import com.pelmerio.drawbricks.widget.PhotoFrameAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFramePiece extends ConfigurablePiece {
    public PhotoFramePiece(PieceHelper helper) {
        super(helper);
    }

    private Bitmap getPhotoBitmap() {
        String photo = values.getString("photo");
        // A null photo or the "default" marker both fall back to the bundled default image.
        if ((photo != null && !photo.equals("default"))) {
            return ImageUtils.base64Decode(photo);
        } else {
            return BitmapFactory.decodeResource(helper.context.getResources(), R.drawable.default_photo);
        }
    }

    @Override
    public Geometry getGeometry() {
        // The OBJ model is parsed only on first use; later calls reuse cachedGeometry before
        // deferring to the superclass.
        if (cachedGeometry == null) {
            cachedGeometry = OBJLoader.load(helper.context, "models/model/photo_frame.obj").getGeometry();
        }
        return super.getGeometry();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public ContentDialog createContentDialog(@NonNull MainActivity activity, @NonNull PieceView pieceView,
                                             Runnable onUpdateCallback) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.photo_frame_piece_dialog);
        ImageGalleryLayout imageGalleryLayout = contentDialog.findViewById(R.id.ImageGalleryLayout);
        ViewPager viewPager = contentDialog.findViewById(R.id.ViewPager);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(FileUtils.readString(helper.context, R.raw.frames));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Adds one 128-pixel gallery thumbnail per frame entry, in the same order the adapter
        // receives the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity,
                        "photo_frames/" + jsonArray.getJSONObject(i).getString("id") + ".png", 128);
                imageGalleryLayout.addImage(bitmap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PhotoFrameAdapter photoFrameAdapter = new PhotoFrameAdapter(activity, jsonArray);
        View buttonAddPhoto = contentDialog.findViewById(R.id.ButtonAddPhoto);
        buttonAddPhoto.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Returning false ends the pick with no change when nothing was chosen or the image
            // can't be decoded.
            AppUtils.startActivityForResult(activity, "SELECT_PHOTO", intent, activityResult -> {
                if (activityResult == null)
                    return false;
                Bitmap selectedPhotoBitmap = ImageUtils.getBitmapFromUri(helper.context,
                        activityResult.getData(), 320);
                if (selectedPhotoBitmap == null)
                    return false;
                // The picked photo, at most 320 pixels, is written to values straight away as WebP
                // at quality 75, so it is stored even if the dialog is not confirmed.
                values.put("photo", ImageUtils.base64Encode(selectedPhotoBitmap,
                        Bitmap.CompressFormat.WEBP, 75));
                photoFrameAdapter.setPhotoBitmap(selectedPhotoBitmap);
                int currentItem = viewPager.getCurrentItem();
                // Setting the adapter again rebuilds the pages with the new photo; the saved index
                // keeps the same frame shown.
                viewPager.setAdapter(photoFrameAdapter);
                viewPager.setCurrentItem(currentItem);
                return true;
            });
        });
        photoFrameAdapter.setPhotoBitmap(getPhotoBitmap());
        imageGalleryLayout.setViewPager(viewPager);
        viewPager.setAdapter(photoFrameAdapter);
        // Opens the pager on the frame whose id is stored in values.
        viewPager.setCurrentItem(photoFrameAdapter.getItemPosition(values.getInt("id")));
        contentDialog.setOnConfirmListener(o -> {
            // Confirm stores the id of the page on display as the chosen frame.
            values.put("id", photoFrameAdapter.getItemId(viewPager.getCurrentItem()));
            if (onUpdateCallback != null)
                onUpdateCallback.run();
            return true;
        });
        return contentDialog;
    }

    public static Bitmap createBitmap(Context context, JSONObject frame, Bitmap photoBitmap) {
        if (photoBitmap == null) {
            return null;
        }
        // If the JSON lacks a field the error is logged and padding and id stay 0.
        int padding = 0;
        int id = 0;
        try {
            padding = frame.getInt("padding");
            id = frame.getInt("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap frameBitmap = ImageUtils.getBitmapFromAsset(context, "photo_frames/" + id + ".png");
        int frameWidth = frameBitmap.getWidth();
        int frameHeight = frameBitmap.getHeight();
        // The photo opening is the frame image less padding on every side.
        int photoWidth = frameWidth - padding * 2;
        int photoHeight = frameHeight - padding * 2;
        Bitmap scaledPhotoBitmap;
        int[] sizeWidth = ImageUtils.getScaledSize(photoBitmap.getWidth(), photoBitmap.getHeight(), photoWidth, 0f);
        // The photo is scaled to the opening width unless that leaves it shorter than the opening,
        // then to the opening height, so it covers the whole opening; for example a 256x256 frame
        // with padding 16 gives a 224x224 opening, and a 400x200 photo that comes out 224x112 at
        // full width is instead scaled to height 224, about 448 wide, and drawn at left -96.
        if (sizeWidth[1] < photoHeight) {
            scaledPhotoBitmap = ImageUtils.createScaledBitmap(photoBitmap, 0, photoHeight);
        } else {
            scaledPhotoBitmap = ImageUtils.createScaledBitmap(photoBitmap, photoWidth, 0);
        }
        Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
        if (bitmap == null)
            return null;
        Canvas canvas = new Canvas(bitmap);
        float photoLeft = (frameWidth - scaledPhotoBitmap.getWidth()) / 2f;
        float photoTop = (frameHeight - scaledPhotoBitmap.getHeight()) / 2f;
        canvas.drawBitmap(scaledPhotoBitmap, photoLeft, photoTop, null);
        // The frame is drawn after the centred photo so it covers the photo's edges.
        canvas.drawBitmap(frameBitmap, 0, 0, null);

        // Both intermediate bitmaps are created here and freed once drawn; only the composed
        // bitmap is returned.
        frameBitmap.recycle();
        scaledPhotoBitmap.recycle();

        return bitmap;
    }

    private JSONObject getPhotoFrameById(int id) {
        try {
            // The frames resource is read and parsed again on every lookup; null is returned when
            // no entry has the id.
            JSONArray jsonArray = new JSONArray(FileUtils.readString(helper.context, R.raw.frames));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject photoFrame = jsonArray.getJSONObject(i);
                if (photoFrame.getInt("id") == id)
                    return photoFrame;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Material createMaterial(int... color) {
        MeshMaterial meshMaterial = (MeshMaterial) super.createMaterial();
        Bitmap photo = getPhotoBitmap();
        JSONObject photoFrame = getPhotoFrameById(values.getInt("id"));
        Bitmap frameBitmap = createBitmap(helper.context, photoFrame, photo);
        // The composed frame is drawn at the top-left of a fixed 320x320 texture.
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(frameBitmap, 0, 0, null);
        frameBitmap.recycle();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        try {
            // The frame's "color" value replaces the first colour passed in.
            color[0] = Color.parseColor(photoFrame.getString("color"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paint.setColor(color[0]);
        int top = bitmap.getHeight() - 64;
        // Fills a 128x64 block at the bottom-left of the texture with that colour.
        canvas.drawRect(0, top, 128, bitmap.getHeight(), paint);
        Texture texture = new Texture(bitmap);
        // NEAREST filtering samples texels without blending neighbours.
        texture.setFilter(Filter.NEAREST);
        meshMaterial.setTexture(texture);
        return meshMaterial;
    }

    @Override
    public void reset() {
        super.reset();
        values.put("photo", "default");
        values.put("id", 1);
    }

    @Override
    public void onDestroy(@NonNull PieceView pieceView) {
        GLView glView = helper.getGLView();
        if (glView == null) return;
        // The material is destroyed on the GL thread through the view's event queue; nothing is
        // done when there is no GL view.
        glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
    }
}
