package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Typeface;

import com.pelmerio.bricks3dengine.extras.font.Font;

import java.util.HashMap;

/**
 * Fonts of assets/fonts, loaded once and shared. A name without an extension means
 * "fonts/&lt;name&gt;.ttf"; a name with one is taken as the file name.
 */
public class FontUtils {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static final HashMap<String, Font> fonts = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + (name.contains(".") ? name : name + ".ttf"));
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * The outline font of a typeface, for 3D text and the GL canvas.
     */
    public static synchronized Font getFont(Context context, String name) {
        Font font = fonts.get(name);
        if (font == null) {
            font = new Font(getTypeface(context, name));
            fonts.put(name, font);
        }
        return font;
    }
}
