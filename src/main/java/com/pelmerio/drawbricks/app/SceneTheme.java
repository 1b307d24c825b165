/*
 * Holds one scene theme parsed from a JSON object: its type, base colour or gradient, line
 * colours, light settings, optional material properties and precipitation. Absent fields fall back
 * to SceneUtils defaults or to values derived from the base colour.
 */
package com.pelmerio.drawbricks.app;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.PrecipitationManager;

import java.util.Locale;

import org.json.JSONObject;

public class SceneTheme {
    public final String id;
    public final Type type;
    public final int lineColor1;
    public final int lineColor2;
    public final int[] colors;
    public final float[] colorStops;
    public final int color;
    public final int lightColor;
    public final Vector3 lightPosition;
    public final JSONObject materialProperties;
    public final PrecipitationManager.Type precipitation;

    public SceneTheme(JSONObject object) {
        id = object.optString("id");
        // The type comes from the id: "sky-2" loses its "-2" suffix and becomes SKY, while an id
        // with no matching constant gives UNKNOWN.
        type = parseType(id);
        // A gradient needs both colors and colorStops; with only one of them the theme is treated
        // as solid. getInterpolatedColor is called only after both arrays are assigned, because it
        // reads them.
        if (object.has("colors") && object.has("colorStops")) {
            colors = JSONUtils.jsonArrayToColorArray(object.optJSONArray("colors"));
            colorStops = JSONUtils.jsonArrayToFloatArray(object.optJSONArray("colorStops"));
            color = object.has("color") ? Color.parseColor(object.optString("color")) : getInterpolatedColor();
        } else {
            colors = null;
            colorStops = null;
            // A solid theme without a colour defaults to white.
            color = Color.parseColor(object.optString("color", "#ffffff"));
        }
        lightColor = object.has("lightColor") ? Color.parseColor(object.optString("lightColor")) : SceneUtils.LIGHT_COLOR;
        // Without lightPosition this field refers to the SceneUtils.lightPosition object itself.
        lightPosition = object.has("lightPosition") ? new Vector3().fromJSONArray(object.optJSONArray("lightPosition")) : SceneUtils.lightPosition;
        // By default the line colours are the base colour passed through ColorUtils.setBrightness
        // with -0.175 and -0.280.
        lineColor1 = object.has("lineColor1") ? Color.parseColor(object.optString("lineColor1")) : ColorUtils.setBrightness(color, -0.175f);
        lineColor2 = object.has("lineColor2") ? Color.parseColor(object.optString("lineColor2")) : ColorUtils.setBrightness(color, -0.280f);
        materialProperties = object.has("materialProperties") ? object.optJSONObject("materialProperties") : null;
        // An unknown precipitation name makes valueOf throw, as does a malformed colour string in
        // Color.parseColor; neither exception is caught in this constructor.
        precipitation = object.has("precipitation") ? PrecipitationManager.Type.valueOf(object.optString("precipitation")) : null;
    }

    private static Type parseType(String id) {
        try {
            return Type.valueOf(id.replaceAll("-[0-9]+$", "").toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            return Type.UNKNOWN;
        }
    }

    /**
     * Without gradient arrays this returns the solid colour.
     */
    public int getInterpolatedColor() {
        return (colors != null || colorStops != null) ? ColorUtils.interpolate(colors, colorStops) : color;
    }

    public enum Type {
        UNKNOWN,
        COLOR,
        TEXTURE,
        CUBEMAP,
        SKY,
        STARFIELD
    }
}
