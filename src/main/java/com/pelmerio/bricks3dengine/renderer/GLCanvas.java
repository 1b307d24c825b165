package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A 2D canvas in pixels, y down, whose drawing lands in a render target that materials can use
 * as a texture. Shapes, paths, text and images are painted with Android's canvas into a bitmap,
 * uploaded to the target's GL texture the next time it is bound (or at render). The paint is the
 * colour, or a gradient or image pattern set since; fill or stroke by the paint style. The
 * bitmap keeps its rows bottom-up like GL, so pixels read back come in GL order unless flipped.
 */
public class GLCanvas implements EventListeners.OnDestroyListener {

    public enum HorizontalAlign {LEFT, CENTER, RIGHT}

    public enum VerticalAlign {TOP, MIDDLE, BOTTOM}

    public enum PaintStyle {FILL, STROKE}

    /**
     * How a tint colour is laid over what is drawn.
     */
    public enum TintMode {MULTIPLY}

    private final int width;
    private final int height;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix inverseBaseMatrix = new Matrix();
    private final Matrix transform = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final CanvasTexture texture;
    private final boolean useRenderTarget;
    private BoxGradient boxGradient;
    private PathStroke.CapStyle strokeCapStyle = PathStroke.CapStyle.BUTT;
    private int clearColor;
    private ShaderMaterial screenMaterial;

    /**
     * The GL texture of the bitmap, refreshed from it when stale.
     */
    private class CanvasTexture extends RenderTarget {
        private ByteBuffer pixels;
        private volatile boolean stale = true;

        private CanvasTexture() {
            super(GLCanvas.this.width, GLCanvas.this.height);
            // Rows are packed tightly in every format.
            setUnpackAlignment(1);
        }

        @Override
        public Buffer getData() {
            if (stale) {
                stale = false;
                int bytesPerPixel = getFormat().bytesPerPixel();
                if (pixels == null || pixels.capacity() != width * height * bytesPerPixel) {
                    pixels = ByteBuffer.allocateDirect(width * height * bytesPerPixel).order(ByteOrder.nativeOrder());
                }
                if (getFormat() == Format.RGBA8) {
                    ((Buffer) pixels).rewind();
                    bitmap.copyPixelsToBuffer(pixels);
                } else {
                    ImageUtils.getPixels(bitmap, pixels, bytesPerPixel);
                }
            }
            return ((Buffer) pixels).rewind();
        }

        @Override
        public void onBindTexture(int unit) {
            if (stale && textureId != 0) {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GLTextures.updateTexture(this, unit);
            }
        }
    }

    /**
     * A rounded rectangle shaded from an inner colour to an outer one across the feather.
     */
    private static class BoxGradient {
        private final RectF box;
        private final float radius;
        private final float feather;
        private final int innerColor;
        private final int outerColor;

        private BoxGradient(RectF box, float radius, float feather, int innerColor, int outerColor) {
            this.box = box;
            this.radius = radius;
            this.feather = feather;
            this.innerColor = innerColor;
            this.outerColor = outerColor;
        }
    }

    public GLCanvas(int width, int height) {
        this(width, height, true);
    }

    /**
     * @param useRenderTarget Without a render target the canvas is only shown by render, over
     *                        the screen.
     */
    public GLCanvas(int width, int height, boolean useRenderTarget) {
        this.width = width;
        this.height = height;
        this.useRenderTarget = useRenderTarget;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // Bottom-up rows: canvas y 0 is the last bitmap row, as GL stores textures.
        baseMatrix.setScale(1, -1);
        baseMatrix.postTranslate(0, height);
        baseMatrix.invert(inverseBaseMatrix);
        canvas.setMatrix(baseMatrix);
        paint.setStrokeJoin(Paint.Join.ROUND);
        texture = new CanvasTexture();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The texture showing the canvas, or null for a canvas made without a render target.
     */
    public RenderTarget getRenderTarget() {
        return useRenderTarget ? texture : null;
    }

    private void changed() {
        texture.stale = true;
    }

    /**
     * Fills the whole canvas with an ARGB colour, whatever the clip and transform. clearRect uses
     * the same colour.
     */
    public void clear(int color) {
        clearColor = color;
        bitmap.eraseColor(color);
        changed();
    }

    /**
     * Sets the area to the colour of the last clear.
     */
    public void clearRect(float x, float y, float width, float height) {
        Paint clearPaint = new Paint();
        clearPaint.setColor(clearColor);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawRect(x, y, x + width, y + height, clearPaint);
        changed();
    }

    public void setAntialias(boolean antialias) {
        paint.setAntiAlias(antialias);
    }

    /**
     * A solid 0xRRGGBB paint; the alpha byte is ignored.
     */
    public void setColor(int color) {
        setColor(color, 1f);
    }

    public void setColor(int color, float alpha) {
        paint.setShader(null);
        boxGradient = null;
        paint.setColor((color & 0xFFFFFF) | (Math.round(alpha * 255) << 24));
    }

    public void setPaintStyle(PaintStyle paintStyle) {
        paint.setStyle(paintStyle == PaintStyle.FILL ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    public PathStroke.CapStyle getStrokeCapStyle() {
        return strokeCapStyle;
    }

    public void setStrokeCapStyle(PathStroke.CapStyle capStyle) {
        strokeCapStyle = capStyle;
        paint.setStrokeCap(capStyle == PathStroke.CapStyle.ROUND ? Paint.Cap.ROUND
                : capStyle == PathStroke.CapStyle.SQUARE ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
    }

    private static int argb(int color, float alpha) {
        return (color & 0xFFFFFF) | (Math.round(alpha * 255) << 24);
    }

    private void setShader(Shader shader) {
        boxGradient = null;
        paint.setColor(0xFFFFFFFF);
        paint.setShader(shader);
    }

    /**
     * A paint going from one colour at (startX, startY) to the other at (endX, endY).
     */
    public void setLinearGradient(float startX, float startY, float endX, float endY, int startColor, int endColor,
                                  float startAlpha, float endAlpha) {
        setShader(new LinearGradient(startX, startY, endX, endY, argb(startColor, startAlpha), argb(endColor, endAlpha), Shader.TileMode.CLAMP));
    }

    /**
     * A paint of the inner colour within the inner radius of the centre, going to the outer colour
     * at the outer radius.
     */
    public void setRadialGradient(float centerX, float centerY, float innerRadius, float outerRadius, int innerColor,
                                  int outerColor, float innerAlpha, float outerAlpha) {
        float inner = outerRadius > 0 ? Math.min(innerRadius / outerRadius, 1f) : 0;
        setShader(new RadialGradient(centerX, centerY, Math.max(outerRadius, 0.001f), new int[]{argb(innerColor, innerAlpha),
                argb(innerColor, innerAlpha), argb(outerColor, outerAlpha)}, new float[]{0, inner, 1}, Shader.TileMode.CLAMP));
    }

    /**
     * A paint of the inner colour inside the rounded box, fading to the outer colour across the
     * feather around its edge, as for shadows.
     */
    public void setBoxGradient(float x, float y, float width, float height, float radius, float feather, int innerColor,
                               int outerColor, float innerAlpha, float outerAlpha) {
        setShader(null);
        boxGradient = new BoxGradient(new RectF(x, y, x + width, y + height), radius, feather, argb(innerColor, innerAlpha),
                argb(outerColor, outerAlpha));
    }

    /**
     * A paint repeating the texture's image, each copy width x height pixels, from (x, y).
     */
    public void setImagePattern(Texture texture, float x, float y, float width, float height) {
        Bitmap image = imageOf(texture);
        BitmapShader shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // Data rows run bottom-up already, like the storage, so they skip the canvas flip.
        boolean flip = texture instanceof DataTexture;
        matrix.setScale(width / image.getWidth(), (flip ? -height : height) / image.getHeight());
        matrix.postTranslate(x, flip ? y + height : y);
        shader.setLocalMatrix(matrix);
        setShader(shader);
    }

    public void setFont(Font font) {
        paint.setTypeface(font.getTypeface());
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    public float getTextWidth(Object text) {
        return paint.measureText(String.valueOf(text));
    }

    /**
     * The height of the text's glyphs, from the top of the tallest to the bottom of the lowest.
     */
    public float getTextHeight(Object text) {
        Rect bounds = new Rect();
        String string = String.valueOf(text);
        paint.getTextBounds(string, 0, string.length(), bounds);
        return bounds.height();
    }

    /**
     * Draws the shape in the current paint and style.
     */
    private void draw(Path shape) {
        if (boxGradient != null && paint.getStyle() == Paint.Style.FILL) {
            // The box gradient: the outer colour over the shape, then the box blurred across the
            // feather in the inner colour, inside the shape only.
            canvas.save();
            canvas.clipPath(shape);
            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boxPaint.setColor(boxGradient.outerColor);
            canvas.drawPath(shape, boxPaint);
            boxPaint.setColor(boxGradient.innerColor);
            if (boxGradient.feather > 0) boxPaint.setMaskFilter(new BlurMaskFilter(boxGradient.feather * 0.5f, BlurMaskFilter.Blur.NORMAL));
            RectF box = new RectF(boxGradient.box);
            box.inset(boxGradient.feather * 0.5f, boxGradient.feather * 0.5f);
            canvas.drawRoundRect(box, boxGradient.radius, boxGradient.radius, boxPaint);
            canvas.restore();
        } else {
            canvas.drawPath(shape, paint);
        }
        changed();
    }

    private void draw(Path.Direction direction, float x, float y, float width, float height, float radius) {
        Path shape = new Path();
        rect.set(x, y, x + width, y + height);
        if (radius > 0) shape.addRoundRect(rect, radius, radius, direction);
        else shape.addRect(rect, direction);
        draw(shape);
    }

    public void drawRect(float x, float y, float width, float height) {
        draw(Path.Direction.CW, x, y, width, height, 0);
    }

    public void drawRoundRect(float x, float y, float width, float height, float radius) {
        draw(Path.Direction.CW, x, y, width, height, radius);
    }

    public void drawCircle(float centerX, float centerY, float radius) {
        Path shape = new Path();
        shape.addCircle(centerX, centerY, radius, Path.Direction.CW);
        draw(shape);
    }

    /**
     * An arc from startAngle to endAngle (radians, clockwise on the canvas); filled, it is a pie
     * slice from the centre.
     */
    public void drawArc(float centerX, float centerY, float radius, float startAngle, float endAngle) {
        Path shape = new Path();
        rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float start = (float) Math.toDegrees(startAngle);
        float sweep = (float) Math.toDegrees(endAngle - startAngle);
        if (sweep < 0) sweep += 360;
        if (paint.getStyle() == Paint.Style.FILL) shape.moveTo(centerX, centerY);
        shape.arcTo(rect, start, sweep, paint.getStyle() != Paint.Style.FILL);
        if (paint.getStyle() == Paint.Style.FILL) shape.close();
        draw(shape);
    }

    /**
     * A line in the stroke width and cap, whatever the paint style.
     */
    public void drawLine(float startX, float startY, float endX, float endY) {
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX, startY, endX, endY, paint);
        paint.setStyle(style);
        changed();
    }

    /**
     * A closed polygon through the points, given as x, y pairs.
     */
    public void drawPolygon(float... points) {
        Path shape = new Path();
        shape.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) shape.lineTo(points[i], points[i + 1]);
        shape.close();
        draw(shape);
    }

    public void beginPath() {
        path.reset();
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    public void quadraticCurveTo(float controlX, float controlY, float x, float y) {
        path.quadTo(controlX, controlY, x, y);
    }

    public void closePath() {
        path.close();
    }

    /**
     * Draws the path built since beginPath.
     */
    public void drawPath() {
        draw(path);
    }

    /**
     * Draws the text as large as fits the canvas with the given margin on every side, centred.
     */
    public void drawText(Object text, float margin) {
        String string = String.valueOf(text);
        float size = paint.getTextSize();
        paint.setTextSize(100);
        float fit = Math.min((width - 2 * margin) / Math.max(getTextWidth(string), 1), (height - 2 * margin) / Math.max(getTextHeight(string), 1));
        paint.setTextSize(100 * fit);
        drawText(string, width * 0.5f, height * 0.5f, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        paint.setTextSize(size);
    }

    public void drawText(Object text) {
        drawText(text, 0);
    }

    /**
     * Text with its top-left corner at (x, y).
     */
    public void drawText(Object text, float x, float y) {
        drawText(text, x, y, HorizontalAlign.LEFT, VerticalAlign.TOP);
    }

    public void drawText(Object text, float x, float y, HorizontalAlign horizontalAlign) {
        drawText(text, x, y, horizontalAlign, VerticalAlign.TOP);
    }

    /**
     * Text placed at (x, y) by the alignments, measured on the glyphs' own bounds.
     */
    public void drawText(Object text, float x, float y, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        String string = String.valueOf(text);
        Rect bounds = new Rect();
        paint.getTextBounds(string, 0, string.length(), bounds);
        float textWidth = paint.measureText(string);
        float left = horizontalAlign == HorizontalAlign.LEFT ? x : horizontalAlign == HorizontalAlign.CENTER ? x - textWidth * 0.5f : x - textWidth;
        float baseline = verticalAlign == VerticalAlign.TOP ? y - bounds.top
                : verticalAlign == VerticalAlign.MIDDLE ? y - (bounds.top + bounds.bottom) * 0.5f : y - bounds.bottom;
        // As a path, so text takes the paint style (outlined when stroked) and any gradient.
        Path shape = new Path();
        paint.getTextPath(string, 0, string.length(), left, baseline, shape);
        draw(shape);
    }

    public void drawImage(Texture texture, float x, float y) {
        Bitmap image = imageOf(texture);
        drawImage(texture, x, y, image.getWidth(), image.getHeight());
    }

    public void drawImage(Texture texture, float x, float y, float width, float height) {
        Bitmap image = imageOf(texture);
        rect.set(x, y, x + width, y + height);
        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (texture instanceof DataTexture) {
            // Data rows run bottom-up already, like the storage, so they skip the canvas flip.
            canvas.save();
            canvas.translate(0, y * 2 + height);
            canvas.scale(1, -1);
            canvas.drawBitmap(image, null, rect, imagePaint);
            canvas.restore();
        } else {
            canvas.drawBitmap(image, null, rect, imagePaint);
        }
        changed();
    }

    /**
     * The texture's image, or for a data texture its pixels with rows bottom-up.
     */
    private static Bitmap imageOf(Texture texture) {
        return texture instanceof DataTexture ? ImageUtils.createBitmap((DataTexture) texture) : texture.getImageLoader().load();
    }

    /**
     * Textured triangles: each vertex is x, y, u, v, with UVs 0..1 across the image from its
     * top-left; the texture is multiplied by the ARGB colour.
     */
    public void drawMesh(float[] vertices, Texture texture, int color) {
        Bitmap image = imageOf(texture);
        int count = vertices.length / 4;
        float[] positions = new float[count * 2];
        float[] uvs = new float[count * 2];
        for (int i = 0; i < count; i++) {
            positions[i * 2] = vertices[i * 4];
            positions[i * 2 + 1] = vertices[i * 4 + 1];
            uvs[i * 2] = vertices[i * 4 + 2] * image.getWidth();
            uvs[i * 2 + 1] = vertices[i * 4 + 3] * image.getHeight();
        }
        Paint meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        meshPaint.setShader(new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        meshPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, positions.length, positions, 0, uvs, 0, null, 0, null, 0, 0, meshPaint);
        changed();
    }

    public void save() {
        canvas.save();
    }

    /**
     * Like save(), but what is drawn until the matching restore() is composited at alpha (0..1).
     */
    public void saveLayerAlpha(float alpha) {
        canvas.saveLayerAlpha(null, Math.round(alpha * 255));
    }

    public void restore() {
        canvas.restore();
    }

    /**
     * Each transform applies after those before it, in canvas space: translate(-c), scale,
     * translate(c) scales about c.
     */
    public void translate(float x, float y) {
        transform().postTranslate(x, y);
        applyTransform();
    }

    /**
     * In degrees, clockwise.
     */
    public void rotate(float angle) {
        transform().postRotate(angle);
        applyTransform();
    }

    public void scale(float x, float y) {
        transform().postScale(x, y);
        applyTransform();
    }

    /**
     * The transform in canvas space, without the base matrix that stores rows bottom-up.
     */
    private Matrix transform() {
        canvas.getMatrix(transform);
        transform.postConcat(inverseBaseMatrix);
        return transform;
    }

    private void applyTransform() {
        transform.postConcat(baseMatrix);
        canvas.setMatrix(transform);
    }

    public void resetTransform() {
        canvas.setMatrix(baseMatrix);
    }

    /**
     * Limits drawing to the rectangle (within any earlier limit) until restore.
     */
    public void scissor(float x, float y, float width, float height) {
        canvas.clipRect(x, y, x + width, y + height);
    }

    /**
     * The pixels as bytes of the format (RGB8, RGBA8, R8 or RGB565), rows bottom-up unless flipY.
     */
    public byte[] getPixels(GLRenderer renderer, boolean flipY, Format format) {
        Bitmap source = flipY ? flipped() : bitmap;
        ByteBuffer buffer = ByteBuffer.allocate(width * height * format.bytesPerPixel()).order(ByteOrder.nativeOrder());
        if (format == Format.RGBA8) source.copyPixelsToBuffer(buffer);
        else ImageUtils.getPixels(source, buffer, format.bytesPerPixel());
        return buffer.array();
    }

    /**
     * The pixels as ARGB ints, rows bottom-up unless flipY (top-down, as a Bitmap wants them).
     */
    public int[] getPixelsARGB(GLRenderer renderer, boolean flipY) {
        int[] pixels = new int[width * height];
        (flipY ? flipped() : bitmap).getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private Bitmap flipped() {
        Matrix flip = new Matrix();
        flip.setScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    /**
     * A texture of the canvas as it is now, independent of later drawing.
     */
    public Texture generateTexture(GLRenderer renderer) {
        return new Texture(flipped());
    }

    /**
     * Brings the canvas to the screen: with a render target, uploads the drawing to its texture
     * now; without one, draws the canvas over the current viewport.
     */
    public void render(GLRenderer renderer) {
        if (useRenderTarget) {
            GLTextures.bindTexture(texture, 0);
            return;
        }
        if (screenMaterial == null) {
            screenMaterial = new ShaderMaterial("GLCanvasMaterial");
            screenMaterial.addUniform("sceneTexture", Uniform.Type.t, texture);
            screenMaterial.setDepthTest(false);
            screenMaterial.setDepthWrite(false);
            screenMaterial.setTransparent(true);
            // Bitmap pixels are stored premultiplied.
            screenMaterial.setPremultipliedAlpha(true);
            screenMaterial.setFaceCulling(Material.FaceCulling.NONE);
        }
        PostProcessManager manager = renderer.getPostProcessManager();
        renderer.renderObject(manager.scene, manager.camera, manager.quad, screenMaterial);
    }

    /**
     * Frees the texture on the GL thread and the bitmap.
     */
    @Override
    public void onDestroy() {
        texture.onDestroy();
        if (screenMaterial != null) screenMaterial.onDestroy();
        bitmap.recycle();
    }
}
