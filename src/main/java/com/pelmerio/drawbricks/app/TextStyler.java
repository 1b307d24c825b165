/*
 * Renders a short text into a bitmap styled by a JSON description. The object's "layers" array
 * gives outline passes, each drawn with a stroke of the layer's size plus an optional offset and
 * colour or gradient, and the object's own colour or gradient then fills the text on top. Sizes
 * and offsets are given for a 160-pixel-wide bitmap and scaled to the requested width, and the
 * text size is chosen so the text plus the widest outline fits the bitmap.
 */
package com.pelmerio.drawbricks.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextStyler {

    public static String parseText(String text) {
        return parseText(text, "ABC");
    }

    public static String parseText(String text, String defaultValue) {
        // Runs of spaces collapse to one before trimming, so input made only of spaces falls back
        // to defaultValue.
        text = text.replaceAll(" +", " ").trim();
        if (text.isEmpty()) {
            text = defaultValue;
        }

        return text;
    }

    public static Bitmap createBitmap(String text, JSONObject jsonObject) {
        return createBitmap(text, jsonObject, 256, 128, 0);
    }

    public static Bitmap createBitmap(String text, JSONObject jsonObject, int width, int height, int margin) {
        if (text == null || text.equals("")) {
            text = "ABC";
        }

        Bitmap bitmap = null;

        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            JSONArray layers = jsonObject.getJSONArray("layers");
            // At the default width of 256 the ratio is 1.6.
            float sizeRatio = (float) width / 160f;

            int maxOutstroke = 0;
            for (int i = layers.length() - 1; i >= 0; i--) {
                JSONObject paintSettings = layers.getJSONObject(i);
                // Outline reach of a layer: for size 5 and offsetX 2 at ratio 1.6, ceil(3.2 + 8) =
                // 12 pixels; offsetY is not included.
                int outstroke = (int) Math.ceil(Math.abs(paintSettings.optInt("offsetX", 0)) * sizeRatio + paintSettings.getInt("size") * sizeRatio);
                if (outstroke > maxOutstroke) {
                    maxOutstroke = outstroke;
                }
            }

            // The reach is subtracted once from each dimension, plus the margin on both sides;
            // with the defaults and a reach of 12 the text must fit 244 by 116.
            setTextSizeForWidth(paint, text, width - maxOutstroke - margin * 2, height - maxOutstroke - margin * 2);

            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Shifts so the centre of the measured text bounds falls on the bitmap centre.
            float translateX = width / 2f - rect.exactCenterX();
            float translateY = height / 2f - rect.exactCenterY();

            layers = jsonObject.getJSONArray("layers");
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Layers are drawn from the last to the first, so layer 0 ends up nearest the fill.
            for (int i = layers.length() - 1; i >= 0; i--) {
                JSONObject paintSettings = layers.getJSONObject(i);
                float distanceX = paintSettings.optInt("offsetX", 0) * sizeRatio;
                float distanceY = paintSettings.optInt("offsetY", 0) * sizeRatio;
                paint.setStrokeWidth(paintSettings.getInt("size") * sizeRatio);
                assignPaintColor(paint, paintSettings, rect, translateX, translateY);
                canvas.drawText(text, +translateX + distanceX, +translateY + distanceY, paint);
            }

            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            assignPaintColor(paint, jsonObject, rect, translateX, translateY);
            canvas.drawText(text, +translateX, +translateY, paint);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return bitmap;
    }

    private static void setTextSizeForWidth(Paint paint, String text, float desiredWidth, float desiredHeight) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Text extent scales linearly with size, so one measurement at 48 gives the size for both
        // limits and the smaller wins: bounds of 100 by 40 and a 244 by 116 target give min(117.1,
        // 139.2) = 117.1.
        float desiredTextSize = Math.min(
                testTextSize * desiredWidth / bounds.width(),
                testTextSize * desiredHeight / bounds.height());

        paint.setTextSize(desiredTextSize);
    }

    private static void assignPaintColor(Paint paint, JSONObject paintSettings, Rect rect, float translateX, float translateY) {
        try {
            // Cleared first so a gradient from the previous layer does not carry over; a missing
            // colour keeps the paint's previous colour.
            paint.setShader(null);

            String color = paintSettings.optString("color", null);
            if (color != null) {
                paint.setColor(Color.parseColor(color));
            }

            JSONObject gradient = paintSettings.optJSONObject("gradient");
            if (gradient != null) {
                GradientDirection direction = GradientDirection.valueOf(gradient.optString("direction", "VERTICAL"));
                // The gradient spans the text bounds in canvas coordinates along the chosen axis
                // only, and CLAMP extends its end colours beyond them.
                float x0 = direction == GradientDirection.HORIZONTAL ? rect.left + translateX : 0;
                float y0 = direction == GradientDirection.VERTICAL ? rect.top + translateY : 0;
                float x1 = direction == GradientDirection.HORIZONTAL ? translateX + rect.right : 0;
                float y1 = direction == GradientDirection.VERTICAL ? translateY + rect.bottom : 0;

                Shader shader;

                // A colors list takes precedence over startColor and endColor and is spread
                // evenly, since no positions are given.
                if (gradient.has("colors")) {
                    JSONArray colorsJsonArray = gradient.getJSONArray("colors");
                    int[] colors = new int[colorsJsonArray.length()];
                    for (int i = 0; i < colorsJsonArray.length(); i++) {
                        colors[i] = Color.parseColor(colorsJsonArray.getString(i));
                    }
                    shader = new LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP);
                } else {
                    int startColor = Color.parseColor(gradient.getString("startColor"));
                    int endColor = Color.parseColor(gradient.getString("endColor"));
                    shader = new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP);
                }

                paint.setShader(shader);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public enum GradientDirection {
        HORIZONTAL, VERTICAL
    }
}
