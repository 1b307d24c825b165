package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

/**
 * A 2D GL texture and how it is sampled. The image comes from an ImageLoader (an asset path, a
 * drawable id or a bitmap) and GLTextures uploads it on first bind; textureId stays 0 until then.
 * offset and scale place the texture in UV space and belong to this object, so clones sharing one
 * image can show different tiles.
 */
public class Texture implements EventListeners.OnDestroyListener {
    public int textureId;
    public final Vector2 offset = new Vector2();
    public final Vector2 scale = new Vector2(1, 1);

    protected short width;
    protected short height;
    protected ImageLoader imageLoader;
    private Context context;
    private Format format = Format.RGBA8;
    private Filter minFilter = Filter.LINEAR_MIPMAP_LINEAR;
    private Filter magFilter = Filter.LINEAR;
    private WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
    private WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;
    private boolean flipY = true;
    private int unpackAlignment = 4;
    private volatile boolean needsUpdate;

    protected Texture() {
    }

    protected Texture(int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * @param path Image path inside the assets.
     */
    public Texture(Context context, String path) {
        this(context, (Object) path);
    }

    public Texture(Context context, int drawableId) {
        this(context, (Object) drawableId);
    }

    public Texture(Bitmap bitmap) {
        this(null, bitmap);
    }

    private Texture(Context context, Object source) {
        this.context = context;
        imageLoader = new ImageLoader(context, source);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The size of an image texture is read from its image, which stays decoded in the loader until
     * the upload releases it.
     */
    public short getWidth() {
        readSize();
        return width;
    }

    public short getHeight() {
        readSize();
        return height;
    }

    private void readSize() {
        if (width == 0 && imageLoader != null) {
            Bitmap bitmap = imageLoader.load();
            if (bitmap != null) {
                width = (short) bitmap.getWidth();
                height = (short) bitmap.getHeight();
            }
        }
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * Sets both filters. A mipmap filter is kept for minification only.
     */
    public void setFilter(Filter filter) {
        minFilter = filter;
        magFilter = filter.canGenerateMipmaps() ? Filter.LINEAR : filter;
    }

    public Filter getMinFilter() {
        return minFilter;
    }

    public void setMinFilter(Filter minFilter) {
        this.minFilter = minFilter;
    }

    public Filter getMagFilter() {
        return magFilter;
    }

    public void setMagFilter(Filter magFilter) {
        this.magFilter = magFilter;
    }

    public void setWrapMode(WrapMode wrapMode) {
        wrapModeS = wrapModeT = wrapMode;
    }

    public WrapMode getWrapModeS() {
        return wrapModeS;
    }

    public void setWrapModeS(WrapMode wrapModeS) {
        this.wrapModeS = wrapModeS;
    }

    public WrapMode getWrapModeT() {
        return wrapModeT;
    }

    public void setWrapModeT(WrapMode wrapModeT) {
        this.wrapModeT = wrapModeT;
    }

    /**
     * True (the default) turns the image upside down on upload, so its top row lands at v = 1.
     */
    public boolean isFlipY() {
        return flipY;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public int getUnpackAlignment() {
        return unpackAlignment;
    }

    public void setUnpackAlignment(int unpackAlignment) {
        this.unpackAlignment = unpackAlignment;
    }

    /**
     * GLES 2 builds mipmaps of power-of-two textures only.
     */
    public boolean isGenerateMipmaps() {
        int w = getWidth(), h = getHeight();
        return GLCapabilities.supportsGLES3 || ((w & (w - 1)) == 0 && (h & (h - 1)) == 0);
    }

    /**
     * Asks for the image to be uploaded again on the next bind, after its source or pixels changed.
     * A texture not uploaded yet needs nothing.
     */
    public void invalidate() {
        if (textureId != 0) needsUpdate = true;
    }

    /**
     * Called by GLTextures.bindTexture, after the first upload and before the bind.
     */
    public void onBindTexture(int unit) {
        if (needsUpdate) {
            needsUpdate = false;
            // updateTexture leaves the unpack alignment as the last upload set it.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, unpackAlignment);
            GLTextures.updateTexture(this, unit);
        }
    }

    /**
     * A copy sharing this texture's image loader; see {@link #clone(boolean)}.
     */
    @Override
    public Texture clone() {
        return clone(true);
    }

    /**
     * Copies the settings, offset and scale into a texture that uploads its own GL texture. With
     * shareImage false it reads the same source through a loader of its own, so releasing or
     * destroying either texture never drops the other's image.
     */
    public Texture clone(boolean shareImage) {
        Texture texture = new Texture();
        texture.context = context;
        texture.imageLoader = shareImage || imageLoader == null ? imageLoader : new ImageLoader(context, imageLoader.getSource());
        texture.width = width;
        texture.height = height;
        texture.format = format;
        texture.minFilter = minFilter;
        texture.magFilter = magFilter;
        texture.wrapModeS = wrapModeS;
        texture.wrapModeT = wrapModeT;
        texture.flipY = flipY;
        texture.unpackAlignment = unpackAlignment;
        texture.offset.copy(offset);
        texture.scale.copy(scale);
        return texture;
    }

    /**
     * Deletes the GL texture, so it must run on the GL thread, and releases the decoded image. The
     * texture uploads again if it is bound later.
     */
    @Override
    public void onDestroy() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        needsUpdate = false;
        if (imageLoader != null) imageLoader.release();
    }
}
