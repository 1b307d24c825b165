package com.pelmerio.bricks3dengine.widget;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.Objects;

/**
 * A class that contains the subset of the visual properties of a GUI object
 * widget like color, background, border and so on.
 */
public class WidgetStyle implements Cloneable<WidgetStyle> {
    /**
     * All style values live in this one map under fixed string keys. Each setter replaces its
     * entry, and copy() walks the whole map.
     */
    private final ArrayAssoc<Object> properties = new ArrayAssoc<>();

    /**
     * Returns the color of the foreground object.
     *
     * @return The color of the foreground object.
     */
    public int getColor() {
        Object color = properties.get("color");
        // An unset color reads as 0.
        return (color != null) ? (int) color : 0;
    }

    /**
     * Sets the color of the foreground object.
     *
     * @param color Any of the {@link Color} constants.
     */
    public void setColor(int color) {
        properties.put("color", color);
    }

    /**
     * Returns the parameters of the background of the widget.
     *
     * @return The parameters of the background of the widget.
     */
    protected Background getBackground() {
        return (Background) properties.get("background");
    }

    /**
     * Sets the background color of the widget.
     *
     * @param color Any of the {@link Color} constants.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundColor(int color) {
        return setBackgroundColor(color, 1.0f);
    }

    /**
     * Sets the background color of the widget.
     *
     * @param color Any of the {@link Color} constants.
     * @param alpha The alpha value (0 to 1).
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundColor(int color, float alpha) {
        // An alpha of zero or below removes the background entry, so getBackground() then returns
        // null rather than a transparent fill.
        if (alpha > 0) {
            properties.put("background", new ColorBackground(color, alpha));
        } else {
            properties.remove("background");
        }
        return this;
    }

    /**
     * Sets the background fill of the widget with a image.
     *
     * @param texture The texture of the image.
     * @param repeatX If true, the image will be repeated on the x-axis.
     * @param repeatY If true, the image will be repeated on the y-axis.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundImage(Texture texture, boolean repeatX, boolean repeatY) {
        properties.put("background", new ImageBackground(texture, repeatX, repeatY));
        return this;
    }

    /**
     * Sets the background fill of the widget with a linear gradient.
     *
     * @param angleInDegrees The angle of the gradient.
     * @param color1 The first color of the gradient.
     * @param color2 The second color of the gradient.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundLinearGradient(int angleInDegrees, int color1, int color2) {
        return setBackgroundLinearGradient(angleInDegrees, color1, color2, 1, 1);
    }

    /**
     * Sets the background fill of the widget with a linear gradient.
     *
     * @param angleInDegrees The angle of the gradient.
     * @param color1 The first color of the gradient.
     * @param color2 The second color of the gradient.
     * @param alpha1 The opacity of the first color.
     * @param alpha2 The opacity of the second color.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundLinearGradient(int angleInDegrees, int color1, int color2,
                                                   float alpha1, float alpha2) {
        // The angle is narrowed to short, so values outside -32768 to 32767 wrap.
        Background background = new LinearGradientBackground((short) angleInDegrees,
                color1, color2, alpha1, alpha2);
        properties.put("background", background);
        return this;
    }

    /**
     * Sets the background fill of the widget with a radial gradient.
     *
     * @param smoothness The smoothness of the gradient (from 0 to 1).
     * @param color1 The first color of the gradient.
     * @param color2 The second color of the gradient.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundRadialGradient(float smoothness, int color1, int color2) {
        return setBackgroundRadialGradient(smoothness, color1, color2, 1, 1);
    }

    /**
     * Sets the background fill of the widget with a radial gradient.
     *
     * @param smoothness The smoothness of the gradient (from 0 to 1).
     * @param color1 The first color of the gradient.
     * @param color2 The second color of the gradient.
     * @param alpha1 The opacity of the first color.
     * @param alpha2 The opacity of the second color.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBackgroundRadialGradient(float smoothness, int color1, int color2,
                                                   float alpha1, float alpha2) {
        Background background = new RadialGradientBackground(smoothness, color1, color2, alpha1, alpha2);
        properties.put("background", background);
        return this;
    }

    /**
     * Sets the graphic strip image to fill the borders (box border).
     *
     * @param texture The texture with the graphics strip.
     * @param x The horizontal slice positions, in texture pixels.
     * @param y The vertical slice positions, in texture pixels.
     */
    public void setBorderImage(Texture texture, short[] x, short[] y) {
        setBorderImage(texture, x, y, 1);
    }

    /**
     * Sets the graphic strip image to fill the borders (box border).
     *
     * @param texture The texture with the graphics strip.
     * @param x The horizontal slice positions, in texture pixels.
     * @param y The vertical slice positions, in texture pixels.
     * @param scale The proportion of the image regarding of the box size.
     */
    public void setBorderImage(Texture texture, short[] x, short[] y, float scale) {
        // The strip defaults to 0xFFFFFF at full alpha, passed on as separate color and alpha
        // arguments.
        setBorderImage(texture, x, y, scale, 0xFFFFFF);
    }

    /**
     * Sets the graphic strip image to fill the borders (box border).
     *
     * @param texture The texture with the graphics strip.
     * @param x The horizontal slice positions, in texture pixels.
     * @param y The vertical slice positions, in texture pixels.
     * @param scale The proportion of the image regarding of the box size.
     * @param color Any of the {@link Color} constants.
     */
    public void setBorderImage(Texture texture, short[] x, short[] y, float scale, int color) {
        setBorderImage(texture, x, y, scale, color, 1);
    }

    /**
     * Sets the graphic strip image to fill the borders (box border).
     *
     * @param texture The texture with the graphics strip.
     * @param x The horizontal slice positions, in texture pixels.
     * @param y The vertical slice positions, in texture pixels.
     * @param scale The proportion of the image regarding of the box size.
     * @param color Any of the {@link Color} constants.
     * @param alpha The alpha value (0 to 1).
     */
    public void setBorderImage(Texture texture, short[] x, short[] y, float scale, int color, float alpha) {
        properties.put("borderImage", new BorderImage(texture, x, y, scale, color, alpha));
    }

    /**
     * Returns the graphic strip image parameters used to fill th borders.
     *
     * @return The graphic strip image parameters used to fill th borders.
     */
    public BorderImage getBorderImage() {
        return (BorderImage) properties.get("borderImage");
    }

    /**
     * Returns the color of the widget's borders.
     *
     * @return The color of the widget's borders.
     */
    public int getBorderColor() {
        Object color = properties.get("borderColor");
        // An unset border color reads as Color.TRANSPARENT.
        return (color != null) ? (int) color : Color.TRANSPARENT;
    }

    /**
     * Sets the color of the widget's borders.
     *
     * @param color Any of the {@link Color} constants.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBorderColor(int color) {
        return setBorderColor(color, 1);
    }

    /**
     * Sets the color of the widget's borders.
     *
     * @param color Any of the {@link Color} constants.
     * @param alpha The alpha value (0 to 1).
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBorderColor(int color, float alpha) {
        properties.put("borderColor", ColorUtils.setAlpha(color, alpha));
        return this;
    }

    /**
     * Returns the radius value for the curvature of the corners of the background and border.
     *
     * @return The radius value (0 to less) for the curvature of the corners of the background and border.
     */
    public float getBorderRadius() {
        Object color = properties.get("borderRadius");
        // An unset radius reads as 0. The stored value must be the Float that setBorderRadius
        // puts, or the cast throws.
        return (color != null) ? (float) color : 0;
    }

    /**
     * Sets the radius value for the curvature of the corners of the background and border.
     *
     * @param radius The radius value (0 to less) for the curvature of the corners of the background and border.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBorderRadius(float radius) {
        properties.put("borderRadius", radius);
        return this;
    }

    /**
     * Returns the parameters that handles with the box shadow style of the widget.
     *
     * @return The parameters that handles with the box shadow style of the widget.
     */
    protected BoxShadow getBoxShadow() {
        return (BoxShadow) properties.get("boxShadow");
    }

    /**
     * Sets the box shadow style of the widget.
     *
     * @param offsetX The relative x-coordinates of the shadow.
     * @param offsetY The relative y-coordinates of the shadow.
     * @param blurRadius The distance the shadow extends from the element.
     * @param color Any of the {@link Color} constants.
     * @param alpha The alpha value (0 to 1).
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setBoxShadow(float offsetX, float offsetY, float blurRadius, int color, float alpha) {
        properties.put("boxShadow", new BoxShadow(offsetX, offsetY, blurRadius, color, alpha));
        return this;
    }

    /**
     * Returns the parameters that handles with the tint style of the widget.
     *
     * @return The parameters that handles with the tint style of the widget.
     */
    public Tint getTint() {
        return (Tint) properties.get("tint");
    }

    /**
     * Sets the tint of the widget.
     *
     * @param color Any of the {@link Color} constants.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setTint(int color) {
        return setTint(color, GLCanvas.TintMode.MULTIPLY);
    }

    /**
     * Sets the tint of the widget.
     *
     * @param color Any of the {@link Color} constants.
     * @param mode The blending mode used to draw the source object.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setTint(int color, GLCanvas.TintMode mode) {
        properties.put("tint", new Tint(color, mode));
        return this;
    }

    /**
     * Returns the parameters used in the transition interpolation of the style of the object.
     *
     * @return The effect parameters used in the transition interpolation of the style of the object.
     */
    public Transition getTransition() {
        return (Transition) properties.get("transition");
    }

    /**
     * Sets the transition between different styles of the widget.
     *
     * @param duration The duration of the transition.
     * @param easing The easing function used by the transition.
     * @param range This is an optional value with the start and end values of the transition.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setTransition(int duration, Easing easing, float[] range) {
        properties.put("transition", new Transition(duration, easing, range));
        return this;
    }

    /**
     * Returns the opacity level of the object.
     *
     * @return The opacity level of the object.
     */
    public float getOpacity() {
        // Opacity defaults to 1 (opaque) when never set.
        return (float) properties.get("opacity", 1f);
    }

    /**
     * Sets the opacity of the main content of the object from 0 (fully transparent) to 1 (opaque).
     *
     * @param opacity The opacity value.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setOpacity(float opacity) {
        properties.put("opacity", opacity);
        return this;
    }

    /**
     * Returns the transformation to be applied to the object.
     *
     * @return The transformation to be applied to the object.
     */
    public Transform getTransform() {
        // The Transform is created on first use and stored, so setScale, setTranslation and
        // setRotation all write into the same instance.
        Transform transform = (Transform) properties.get("transform");
        if (transform == null) {
            properties.put("transform", (transform = new Transform()));
        }
        return transform;
    }

    /**
     * Sets the an scale of the object that will be applied to the drawing canvas,
     * affecting the children of the object.
     *
     * @param x The factor for the x-axis.
     * @param y The factor for the y-axis.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setScale(float x, float y) {
        // Each setter replaces only its own array, leaving the other transform parts as they were
        // set.
        getTransform().scale = new float[]{x, y};
        return this;
    }

    /**
     * Sets an offset of the object that will be applied to the drawing canvas affecting all the children.
     *
     * @param precentageX The factor for the x-axis.
     * @param percentageY The factor for the y-axis.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setTranslation(float precentageX, float percentageY) {
        getTransform().offset = new float[]{precentageX, percentageY};
        return this;
    }

    /**
     * Sets the rotation of the drawing canvas.
     *
     * @param angleInDegrees The angle in degrees (0 to 359).
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    public WidgetStyle setRotation(int angleInDegrees) {
        // Rotation is stored as a short, so fractional angles are lost and values beyond short
        // range wrap.
        getTransform().rotation = new short[]{(short) angleInDegrees};
        return this;
    }

    /**
     * Copies the parameters of a WidgetStyle to the current object.
     *
     * @param source The WidgetStyle that will be copied.
     * @return The current WidgetStyle object, allowing chained calls of setter methods.
     */
    @Override
    public WidgetStyle copy(WidgetStyle source) {
        // Clearing first makes this style match source exactly, dropping keys that only this style
        // had.
        properties.clear();
        for (int i = 0; i < source.properties.size(); i++) {
            Object value = source.properties.valueAt(i);
            // Cloneable here is the engine's interface. Values that implement it (Tint and the
            // backgrounds) are duplicated. Boxed numbers, Transform, BorderImage, BoxShadow and
            // Transition are shared with source, so changing a shared Transform through one style
            // changes the other too.
            if (value instanceof Cloneable) {
                value = ((Cloneable) value).clone();
            }
            properties.put(source.properties.keyAt(i), value);
        }
        return this;
    }

    /**
     * Clones the WidgetStyle object.
     *
     * @return The WidgetStyle clone.
     */
    @Override
    public WidgetStyle clone() {
        // A fresh style is filled through copy(), so clone() follows the same duplicate-or-share
        // rules.
        return new WidgetStyle().copy(this);
    }

    /**
     * Parameters that handles with the image style of the border.
     */
    protected static class BorderImage {
        private final Texture texture;
        private final short[] sliceX;
        private final short[] sliceY;
        private final float scale;
        private final int color;

        /**
         * Holds the hash of the rectangle last passed to updateVertices. It starts at 0, and
         * vertices stays null until the first rebuild.
         */
        private int hashCache;
        private float[] vertices;

        public BorderImage(Texture texture, short[] x, short[] y, float scale, int color, float alpha) {
            this.texture = texture;
            sliceX = x;
            sliceY = y;
            this.scale = scale;
            this.color = ColorUtils.setAlpha(color, alpha);
        }

        /**
         * Rebuilds the triangle list for the box. There are sliceX.length + 1 columns, and each
         * odd column gets an equal share of the space left after the texture's natural width, so
         * the last edge always lands on width. Example: sliceX {10, 20}, texture width 30, scale
         * 1, width 100: cs starts {10, 20, 30}, the increment is 70, and cs ends {10, 90, 100},
         * giving a fixed 10, a stretched 80 and a fixed 10.
         */
        private void updateVertices(float x, float y, float width, float height) {
            short textureWidth = texture.getWidth();
            short textureHeight = texture.getHeight();

            // A null slice array gives a single column or row.
            int columns = (sliceX != null ? sliceX.length : 0) + 1;
            int rows = (sliceY != null ? sliceY.length : 0) + 1;

            float[] cs = new float[columns];
            // This equals the number of odd indices below columns, which is the number of
            // stretched columns the increment is shared between.
            int screenCenterX = columns / 2;

            float[] rs = new float[rows];
            int screenCenterY = rows / 2;

            if (sliceX != null) {
                for (int i = 0; i < columns; i++) {
                    cs[i] = ((i < sliceX.length) ? sliceX[i] : textureWidth) * scale;
                }
                // This is the width left after the natural widths. It is negative when the box is
                // narrower than the texture, which shrinks the stretched columns.
                float increment = (width - cs[columns - 1]) / screenCenterX;
                for (int i = 0; i < columns; i++) {
                    // Odd columns stretch. Adding the increment to every later edge as well keeps
                    // the columns after them at their own size.
                    if (i % 2 > 0) {
                        for (int j = i; j < columns; j++) {
                            cs[j] += increment;
                        }
                    }
                }
            } else {
                // With no slices, the single column spans the full box width.
                cs[0] = width;
            }

            if (sliceY != null) {
                for (int i = 0; i < rows; i++) {
                    rs[i] = ((i < sliceY.length) ? sliceY[i] : textureHeight) * scale;
                }
                float increment = (height - rs[rows - 1]) / screenCenterY;
                for (int i = 0; i < rows; i++) {
                    if (i % 2 > 0) {
                        for (int j = i; j < rows; j++) {
                            rs[j] += increment;
                        }
                    }
                }
            } else {
                rs[0] = height;
            }

            FloatList vertices = new FloatList();
            for (int i = 0; i < rows; i++) {
                // Texture coordinates use the unscaled slice positions divided by the texture
                // size, so they stay in 0 to 1 whatever the scale.
                float v1 = (i > 0 && sliceY != null) ? sliceY[i - 1] : 0;
                float v2 = sliceY != null && i < sliceY.length ? sliceY[i] : textureHeight;
                v1 /= textureHeight;
                v2 /= textureHeight;
                float y1 = (i > 0) ? rs[i - 1] : 0;
                float y2 = rs[i];

                // Each cell emits two triangles as six add calls of x, y, u and v, with the box
                // origin added here. A 3 by 3 grid gives 54 vertices.
                for (int j = 0; j < columns; j++) {
                    float u1 = (j > 0 && sliceX != null) ? sliceX[j - 1] : 0;
                    float u2 = sliceX != null && j < sliceX.length ? sliceX[j] : textureWidth;
                    u1 /= textureWidth;
                    u2 /= textureWidth;
                    float x1 = (j > 0) ? cs[j - 1] : 0;
                    float x2 = cs[j];

                    // add tris
                    // first tri
                    vertices.add(x1 + x, y1 + y, u1, v1);
                    vertices.add(x1 + x, y2 + y, u1, v2);
                    vertices.add(x2 + x, y1 + y, u2, v1);

                    // second tri
                    vertices.add(x2 + x, y1 + y, u2, v1);
                    vertices.add(x1 + x, y2 + y, u1, v2);
                    vertices.add(x2 + x, y2 + y, u2, v2);
                }
            }

            this.vertices = vertices.toArray();
        }

        /**
         * Draws the box image border.
         *
         * @param canvas The object will be drawn to this canvas.
         * @param x The x-coordinate.
         * @param y The y-coordinate.
         * @param width The width of the image.
         * @param height The height of the image.
         */
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // The rectangle is truncated to whole units and narrowed to short before hashing.
            // Sub-unit moves therefore reuse the cached mesh, and values beyond short range wrap.
            int hashCode = Objects.hash((short) (int) x, (short) (int) y, (short) (int) width, (short) (int) height);
            if (hashCode != hashCache) {
                updateVertices(x, y, width, height);
                hashCache = hashCode;
            }

            // color already carries the alpha combined in the constructor.
            canvas.drawMesh(vertices, texture, color);
        }
    }

    /**
     * Parameters that handles with the shadow style of the box.
     */
    protected static class BoxShadow {
        private final float offsetX;
        private final float offsetY;
        private final float blurRadius;
        private final int color;

        public BoxShadow(float offsetX, float offsetY, float blurRadius, int color, float alpha) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.blurRadius = blurRadius;
            this.color = ColorUtils.setAlpha(color, alpha);
        }

        /**
         * Draws the box shadow.
         *
         * @param canvas The object will be drawn to this canvas.
         * @param x The x-coordinate.
         * @param y The y-coordinate.
         * @param width The width of the box.
         * @param height The height of the box.
         * @param cornerRadius The radius value for the curvature of the corners of the box.
         */
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height, float cornerRadius) {
            // The shadow rectangle grows by blurRadius in each dimension, half on each side, and
            // is then shifted by the offset. Example: x 0, width 100, offsetX 4 and blurRadius 10
            // give x -1 and width 110.
            x += offsetX - blurRadius * 0.5f;
            y += offsetY - blurRadius * 0.5f;
            width += blurRadius;
            height += blurRadius;

            canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
            // 0.003921569 is 1/255 and turns the color's 0 to 255 alpha into 0 to 1. The other
            // alpha passed is 0.
            canvas.setBoxGradient(x, y, width, height, cornerRadius, blurRadius,
                    color, color, Color.alpha(color) * 0.003921569f, 0);
            canvas.drawRect(x, y, width, height);
        }
    }

    /**
     * Parameters that handles with the transform of the object.
     */
    protected static class Transform {
        private float[] offset;
        private float[] scale;
        private short[] rotation;

        /**
         * Must be paired with onEndDraw, which restores the canvas state saved here. Scale and
         * rotation sit between the two opposite center translations, so they act about the
         * widget's center instead of the canvas origin.
         */
        public void onBeginDraw(GLCanvas canvas, float x, float y, float width, float height) {
            float centerX = x + width * 0.5f;
            float centerY = y + height * 0.5f;

            canvas.save();

            // Translates canvas to widget center
            canvas.translate(-centerX, -centerY);

            // Translate the widget
            if (offset != null)
                canvas.translate(offset[0], offset[1]);

            // Parts that were never set are null and skipped, leaving the canvas unchanged for
            // them.
            if (scale != null)
                canvas.scale(scale[0], scale[1]);

            if (rotation != null)
                canvas.rotate(rotation[0]);

            canvas.translate(centerX, centerY);
        }

        public void onEndDraw(GLCanvas canvas) {
            canvas.restore();
        }
    }

    /**
     * Parameters that handles with the transition interpolation of the style.
     */
    protected static class Transition {
        public final int duration;
        public final Easing easing;
        private final float[] range;

        private WidgetStyle from, to;

        /**
         * Gets the current result of the style after each update call.
         */
        protected WidgetStyle result;

        /**
         * This is non-null exactly while a transition runs, and isStarted() relies on that.
         */
        private ValueAnimation<Float> animation;

        public Transition(int duration, Easing easing, float[] range) {
            this.duration = duration;
            this.easing = easing;
            this.range = range;
        }

        /**
         * true if the transition has been started and is still running, false otherwise.
         */
        public boolean isStarted() {
            return animation != null;
        }

        protected void start(WidgetStyle from, WidgetStyle to) {
            // A transition between the same style instance does nothing, and any running animation
            // is left in place.
            if (from == to) return;

            this.from = from;
            this.to = to;

            // result starts as a full copy of from, so values that cannot be interpolated keep
            // from's value until the transition ends.
            result = from.clone();

            animation = new ValueAnimation<>();
            // When range is given it must hold at least two values: the start and end of the value
            // passed to interpolate. Without it that value runs from 0 to 1.
            animation.setStartValue(range != null ? range[0] : 0);
            animation.setEndValue(range != null ? range[1] : 1);
            animation.setDuration(duration);
            animation.setEasing(easing);
            animation.play();
        }

        protected void update(float deltaTime) {
            // Valid only while isStarted() is true. Once the transition ends, animation is null
            // and this call throws NullPointerException.
            animation.update(deltaTime);

            if (!animation.isPlaying()) {
                // The update that finishes drops result along with from and to, so callers must
                // read result before then.
                from = to = result = null;
                animation = null;
            } else {
                float time = animation.getCurrentValue();
                Object o1, o2;
                // Only keys present in from are visited, and both sides must hold Interpolable
                // values of the same kind. Boxed values such as color, border color, radius and
                // opacity, and also images and transforms, do not blend. The output goes into
                // result's own copy, so from and to stay unchanged.
                for (String key : from.properties) {
                    o1 = from.properties.get(key);
                    o2 = to.properties.get(key);
                    if (o1 instanceof Interpolable && o2 != null && o1.getClass() == o2.getClass()) {
                        ((Interpolable) o1).interpolate(time, o2, result.properties.get(key));
                    }
                }
            }
        }
    }

    /**
     * The no-argument constructor gives 0xFFFFFF with MULTIPLY, which copy() then overwrites.
     */
    protected static class Tint implements Interpolable<Tint>, Cloneable<Tint> {
        protected int color = 0xFFFFFF;
        protected GLCanvas.TintMode mode = GLCanvas.TintMode.MULTIPLY;

        public Tint() {
        }

        public Tint(int color, GLCanvas.TintMode mode) {
            this.color = color;
            this.mode = mode;
        }

        @Override
        public Tint copy(Tint source) {
            this.color = source.color;
            this.mode = source.mode;
            return this;
        }

        @Override
        public Tint clone() {
            return new Tint().copy(this);
        }

        @Override
        public void interpolate(float progress, Tint b, Tint temp) {
            // When both colors match, temp's color is left as it was. The mode switches to the
            // target's at any progress.
            if (color != b.color) {
                temp.color = ColorUtils.interpolate(color, b.color, progress);
            }
            temp.mode = b.mode;
        }
    }

    /**
     * Implementations write the blend of this and b at the given progress into temp, leaving this
     * and b unchanged.
     */
    interface Interpolable<T> {
        void interpolate(float progress, T b, T temp);
    }

    interface Background {
        void onDraw(GLCanvas canvas, float x, float y, float width, float height);
    }

    private static class ColorBackground implements Background, Interpolable<ColorBackground>, Cloneable<ColorBackground> {
        private int color;

        private ColorBackground() {
        }

        private ColorBackground(int color, float alpha) {
            this.color = ColorUtils.setAlpha(color, alpha);
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // This only sets the paint color; the alpha byte is scaled by 1/255 into the 0 to 1
            // range.
            canvas.setColor(color, Color.alpha(color) * 0.003921569f);
        }

        @Override
        public void interpolate(float value, ColorBackground b, ColorBackground temp) {
            temp.color = ColorUtils.interpolate(color, b.color, value);
        }

        @Override
        public ColorBackground copy(ColorBackground source) {
            this.color = source.color;
            return this;
        }

        @Override
        public ColorBackground clone() {
            return new ColorBackground().copy(this);
        }
    }

    private static class LinearGradientBackground implements Background, Interpolable<LinearGradientBackground>, Cloneable<LinearGradientBackground> {
        private short angleInDegrees;
        private int color1, color2;

        private LinearGradientBackground() {
        }

        private LinearGradientBackground(short angle, int color1, int color2, float alpha1, float alpha2) {
            this.angleInDegrees = angle;
            this.color1 = ColorUtils.setAlpha(color1, alpha1);
            this.color2 = ColorUtils.setAlpha(color2, alpha2);
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            double angleInRadians = Mathf.toRadians(angleInDegrees);
            float distance = 10000;

            // The end point starts at (x, y), goes far along the angle and is then clamped to the
            // box, so it lands on the box edge. Example: on a 100 by 50 box at the origin, angle 0
            // gives end (100, 0) and angle 45 gives (100, 50). Directions pointing left or up
            // clamp to x or y.
            float endX = Mathf.clamp(x + (float) (Math.cos(angleInRadians) * distance), x, x + width);
            float endY = Mathf.clamp(y + (float) (Math.sin(angleInRadians) * distance), y, y + height);

            canvas.setLinearGradient(x, y, endX, endY, color1, color2,
                    Color.alpha(color1) * 0.003921569f,
                    Color.alpha(color2) * 0.003921569f);
        }

        @Override
        public void interpolate(float value, LinearGradientBackground b, LinearGradientBackground temp) {
            // The blended angle is truncated to a whole degree.
            temp.angleInDegrees = (short) Mathf.lerp(angleInDegrees, b.angleInDegrees, value);
            temp.color1 = ColorUtils.interpolate(color1, b.color1, value);
            temp.color2 = ColorUtils.interpolate(color2, b.color2, value);
        }

        @Override
        public LinearGradientBackground copy(LinearGradientBackground source) {
            angleInDegrees = source.angleInDegrees;
            color1 = source.color1;
            color2 = source.color2;
            return this;
        }

        @Override
        public LinearGradientBackground clone() {
            return new LinearGradientBackground().copy(this);
        }
    }

    private static class RadialGradientBackground implements Background, Interpolable<RadialGradientBackground>, Cloneable<RadialGradientBackground> {
        private float smoothness;
        private int color1, color2;

        private RadialGradientBackground() {
        }

        private RadialGradientBackground(float smoothness, int color1, int color2, float alpha1, float alpha2) {
            this.smoothness = smoothness;
            this.color1 = ColorUtils.setAlpha(color1, alpha1);
            this.color2 = ColorUtils.setAlpha(color2, alpha2);
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // r1 is half the shorter side, and smoothness, clamped to 0 to 1, pulls r0 inward.
            // Example: a 200 by 100 box with smoothness 0.25 gives r1 50 and r0 37.5.
            float r1 = Math.min(width, height) * 0.5f;
            float r0 = r1 * (1 - Mathf.clamp01(smoothness));

            canvas.setRadialGradient(x + width * 0.5f, y + height * 0.5f, r0, r1, color1, color2,
                    Color.alpha(color1) * 0.003921569f,
                    Color.alpha(color2) * 0.003921569f);
        }

        @Override
        public void interpolate(float value, RadialGradientBackground b, RadialGradientBackground temp) {
            temp.smoothness = Mathf.lerp(smoothness, b.smoothness, value);
            temp.color1 = ColorUtils.interpolate(color1, b.color1, value);
            temp.color2 = ColorUtils.interpolate(color2, b.color2, value);
        }

        @Override
        public RadialGradientBackground copy(RadialGradientBackground source) {
            smoothness = source.smoothness;
            color1 = source.color1;
            color2 = source.color2;
            return this;
        }

        @Override
        public RadialGradientBackground clone() {
            return new RadialGradientBackground().copy(this);
        }
    }

    private static class ImageBackground implements Background, Cloneable<ImageBackground> {
        private Texture texture;
        private boolean repeatX, repeatY;

        private float invScaleX;
        private float invScaleY;
        private float offsetX;
        private float offsetY;

        private ImageBackground() {
        }

        private ImageBackground(Texture texture, boolean repeatX, boolean repeatY) {
            this.texture = texture;
            this.repeatX = repeatX;
            this.repeatY = repeatY;
            // Texture scale and offset are read once here, so later changes to them do not reach
            // this background. A zero scale gives an infinite inverse.
            invScaleX = 1f / texture.scale.x;
            invScaleY = 1f / texture.scale.y;
            offsetX = texture.offset.x;
            offsetY = texture.offset.y;
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // The pattern origin moves back by offset times the box size divided by scale. With
            // repeat on, the tile is the texture's own pixel size; otherwise it is the box size
            // divided by scale.
            canvas.setImagePattern(texture, x - (offsetX * width * invScaleX), y - (offsetY * height * invScaleY),
                    repeatX ? texture.getWidth() : width * invScaleX,
                    repeatY ? texture.getHeight() : height * invScaleY);
        }

        @Override
        public ImageBackground copy(ImageBackground source) {
            // The texture is shared, not duplicated.
            texture = source.texture;
            repeatX = source.repeatX;
            repeatY = source.repeatY;
            invScaleX = source.invScaleX;
            invScaleY = source.invScaleY;
            offsetX = source.offsetX;
            offsetY = source.offsetY;
            return this;
        }

        @Override
        public ImageBackground clone() {
            return new ImageBackground().copy(this);
        }
    }
}
