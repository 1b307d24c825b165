/*
 * Extends the base visual grid with three decorations, each added as a child of the grid mesh.
 * They are a side stripe with an icon and the vehicle-creator label, a front banner with a striped
 * pattern and the vehicle-front label, and a thin grey frame of four strokes. Each label is
 * painted into a bitmap with Canvas, wrapped in a NEAREST-filtered texture on a plane laid flat,
 * and placed from the inherited size field. Full-width items use size * 2, so size acts as the
 * half-width of the grid. The grid itself uses a repeating mask texture and reports a fixed size.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.myg.R;

public class VehicleCreatorVisualGrid extends VisualGrid {
    public VehicleCreatorVisualGrid(MainActivity activity) {
        super(activity);
        createVehicleCreatorText();
        createVehicleFrontText();
        createSideStrokes();
    }

    private void createVehicleCreatorText() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The icon is decoded for density 240, matching the canvas density set below, so its pixel
        // size is what the layout math measures.
        options.inTargetDensity = 240;
        Bitmap icBricks = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_vehicle_creator, options);
        final String text = activity.getString(R.string.vehicle_creator);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        // Labels longer than 24 characters are drawn at half the text size, keeping the stripe's
        // length in check.
        textPaint.setTextSize(text.length() <= 24 ? 48F : 24F);
        textPaint.setTypeface(FontUtils.getTypeface(activity, "BebasNeue"));
        textPaint.setColor(Color.WHITE);

        // Width is a 24-pixel margin before the icon, between icon and text and after the text,
        // plus the text width rounded up; height adds 24 above and below the icon. With a 96-pixel
        // icon and text measuring 200.3, the width is 96 + 72 + 201 = 369.
        int stripeWidth = icBricks.getWidth() + 24 * 3 + (int) Math.ceil(textPaint.measureText(text));
        int stripeHeight = icBricks.getHeight() + 24 * 2;

        Bitmap image = Bitmap.createBitmap(stripeWidth, stripeHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        canvas.setDensity(240);
        canvas.drawColor(0xFF545454);

        float x = 24F;

        float y = (stripeHeight - icBricks.getHeight()) / 2F;
        canvas.drawBitmap(icBricks, x, y, null);

        x += 24 + icBricks.getWidth();

        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // exactCenterY is negative for text above the baseline, so subtracting it puts the text's
        // visual centre on the stripe's centre. With a height of 144 and bounds from -34 to 0, y =
        // 72 + 17 = 89.
        y = stripeHeight / 2F - textBounds.exactCenterY();
        canvas.drawText(text, x, y, textPaint);

        // Only the icon is recycled; the composed image is still needed by the texture created
        // below.
        icBricks.recycle();

        Geometry stripeGeo = new PlaneGeometry(image.getWidth(), image.getHeight());
        // Rotating by -π/2 about X lays the plane flat, and the extra π/2 about Y turns its long
        // side to run along z beside the grid.
        stripeGeo.rotateX(-1.5707964F).rotateY(1.5707964F);
        Texture stripeTex = new Texture(image);
        stripeTex.setFilter(Filter.NEAREST);

        Mesh stripeMesh = new Mesh(stripeGeo, new MeshMaterial(stripeTex));
        // z = size - stripeWidth / 2 lines the stripe's far end up with the grid edge at z = size.
        // The x value puts it outside the edge on the negative x side, with a 36-unit gap.
        stripeMesh.position.z = size - stripeWidth / 2F;
        stripeMesh.position.x = -(size + image.getHeight() / 2F + 36);

        mesh.addChild(stripeMesh);
    }

    private void createVehicleFrontText() {
        Bitmap image = Bitmap.createBitmap(size * 2, 96, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        canvas.setDensity(240);
        canvas.drawColor(Color.WHITE);

        // Tiles are square (96 × 96), and the count is rounded up so the pattern reaches the right
        // edge. For size 320 the width is 640, 640 / 96 ≈ 6.67, so 7 tiles are drawn and the last
        // is clipped.
        int patternCount = (int) Math.ceil(image.getWidth() / (float) image.getHeight());
        Bitmap stripe = ImageUtils.createBitmap(DataTexture.createStripeTexture(6, image.getHeight(), -1, 0xFFE75351));
        for (int i = 0; i < patternCount; i++) {
            canvas.drawBitmap(stripe, i * image.getHeight(), 0, null);
        }
        stripe.recycle();

        final String text = activity.getString(R.string.vehicle_front);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(FontUtils.getTypeface(activity, "BebasNeue"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(text.length() <= 24 ? 64F : 34F);
        textPaint.setColor(0xFFE75351);
        // The solid band behind the label is the text width plus 16 on each side and spans the
        // full height, covering the pattern under the text.
        float textBackgroundWidth = textPaint.measureText(text) + 32F;

        float centerX = image.getWidth() / 2F;
        canvas.drawRect(centerX - textBackgroundWidth / 2F, 0F, centerX + textBackgroundWidth / 2F, image.getHeight(), textPaint);

        textPaint.setColor(Color.WHITE);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Subtracting the bounds' exact centre from the image centre centres the text on both
        // axes.
        canvas.drawText(text, image.getWidth() / 2F - textBounds.exactCenterX(), image.getHeight() / 2F - textBounds.exactCenterY(), textPaint);

        Geometry stripeGeo = new PlaneGeometry(image.getWidth(), image.getHeight());
        stripeGeo.rotateX(-1.5707964F);
        Texture stripeTex = new Texture(image);
        stripeTex.setFilter(Filter.NEAREST);

        Mesh stripeMesh = new Mesh(stripeGeo, new MeshMaterial(stripeTex));
        // With height 96, the integer half is 48, so the banner's centre lies 64 beyond the grid
        // edge and the banner spans z = size + 16 to size + 112.
        stripeMesh.position.z = size + image.getHeight() / 2 + 16;

        mesh.addChild(stripeMesh);
    }

    private void createSideStrokes() {
        // The local size shadows the field and is the full grid width; z is the half-width plus
        // 32.
        final int size = this.size * 2;
        final float z = this.size + 32;
        final float y = 112 / 2F;

        // The side strokes are centred at 56 along z (the y value passed as translate's third
        // argument) and reach from -(half + 28) to half + 140. That is exactly between the inner
        // edges of the top stroke at -(half + 32) and the bottom one at half + 144. The bottom
        // stroke sits past the front banner.
        final float height = size + 96 + 64 + 8;
        Geometry leftStrokeGeo = new PlaneGeometry(8F, height).rotateX(-1.5707964F).translate(z, 0F, y);
        Geometry rightStrokeGeo = new PlaneGeometry(8F, height).rotateX(-1.5707964F).translate(-z, 0F, y);

        // Width 2·half + 72 makes the horizontal strokes reach x = ±(half + 36), covering the
        // outer edges of the 8-wide side strokes centred at ±(half + 32).
        final float width = size + 64 + 8;
        Geometry topStrokeGeo = new PlaneGeometry(width, 8F).rotateX(-1.5707964F).translateZ(-z);
        Geometry bottomStrokeGeo = new PlaneGeometry(width, 8F).rotateX(-1.5707964F).translateZ(z + 96 + 16);

        // The four strokes are merged into one geometry so a single grey mesh draws the whole
        // frame.
        Geometry geometry = new Geometry();
        geometry.merge(leftStrokeGeo);
        geometry.merge(rightStrokeGeo);
        geometry.merge(topStrokeGeo);
        geometry.merge(bottomStrokeGeo);
        mesh.addChild(new Mesh(geometry, new MeshMaterial(0x545454)));
    }

    @Override
    protected Texture createTexture() {
        // The mask tiles across the grid with REPEAT, and NEAREST keeps its cell edges sharp.
        Texture texture = new Texture(activity, R.drawable.visual_grid_mask);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    @Override
    public boolean isFixedSize() {
        return true;
    }

    @Override
    protected boolean useTextureAsMask() {
        return true;
    }
}
