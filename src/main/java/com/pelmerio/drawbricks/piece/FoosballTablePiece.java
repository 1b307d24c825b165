/*
 * Makes the foosball table material. A field background bitmap is copied, the table colours are
 * written into its first pixels, and the result is used as a nearest-filtered RGB565 texture on
 * the material that ModelPiece creates.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;

public class FoosballTablePiece extends ModelPiece {
    /**
     * Loaded once on first use and reused as the source for each material's bitmap.
     */
    private Bitmap fieldBitmap;

    public FoosballTablePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Material createMaterial(int... colors) {
        // Defaults, including two fixed hex colours, are filled in around the given colors. When
        // exactly one colour is given, the second slot becomes "invert".
        colors = PieceHelper.parseColors(new Object[]{0, colors.length == 1 ? "invert" : 1, "#b7b7b7", "#474747"}, colors);
        if (fieldBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = true;
            fieldBitmap = ImageUtils.getBitmapFromAsset(helper.context, "minigames/foosball/field_background.png", options);
        }
        Bitmap bitmap = Bitmap.createBitmap(fieldBitmap);
        // Colour i goes to pixel (i, 0), so the palette occupies the start of the top row. NEAREST
        // filtering keeps these texels from blending with their neighbours.
        for (int i = 0; i < colors.length; i++) bitmap.setPixel(i, 0, colors[i]);
        Texture texture = new Texture(bitmap);
        texture.setFormat(Format.RGB565);
        texture.setFilter(Filter.NEAREST);
        // The superclass material is created with white and then given this texture in place of
        // its own.
        MeshMaterial meshMaterial = (MeshMaterial) super.createMaterial(0xffffff);
        meshMaterial.setTexture(texture);
        return meshMaterial;
    }
}
