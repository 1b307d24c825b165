/*
 * Uploads, updates and binds OpenGL ES textures, and hands out texture units to sampler uniforms
 * while rendering. An instance records which resource ids have claimed units in the current pass.
 * setTextureUnit and setTextureUnits give out units in the order ids are first requested, and
 * clear must run before units can start again from zero. The static methods upload a texture the
 * first time it is bound, pick the GL upload call by texture subtype, and then apply wrap, filter,
 * swizzle and mipmap settings. Textures backed by images go through setTextureImage, which flips
 * and may repack the bitmap before upload.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CompressedTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class GLTextures {
    /**
     * An id's index in this list is its texture unit; each add follows an indexOf miss, so an id
     * is never listed twice.
     */
    private final ArrayList<String> usedTextureUnits = new ArrayList<>();
    /**
     * Unit arrays are cached by sampler-array size, so callers asking for the same size share one
     * array, and each call overwrites it.
     */
    private final SparseArray<int[]> textureUnits = new SparseArray<>();

    /**
     * Retorna o index de uma unidade de textura para ser utilizado na renderização.
     *
     * @param samplerLocation Localização do sampler.
     * @param uuid            Identificador universal do recurso.
     */
    public int setTextureUnit(int samplerLocation, String uuid) {
        // An id already registered returns its unit without any GL call, so the sampler uniform is
        // set only once per pass; with "a" and "b" registered, asking for "b" returns 1.
        int texUnit = usedTextureUnits.indexOf(uuid);
        if (texUnit >= 0)
            return texUnit;

        // Units follow the list size, so a third distinct id gets unit 2 and activates GL_TEXTURE0
        // + 2.
        texUnit = usedTextureUnits.size();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit);
        GLES20.glUniform1i(samplerLocation, texUnit);
        usedTextureUnits.add(uuid);
        return texUnit;
    }

    public int[] setTextureUnits(int samplerLocation, String uuid, int size) {
        int[] textureUnitsArray = textureUnits.get(size);
        if (textureUnitsArray == null) {
            textureUnitsArray = new int[size];
            textureUnits.put(size, textureUnitsArray);
        }
        // Each element gets its own key, so an array of size 3 for "t" claims "t-0", "t-1" and
        // "t-2", and any key already present keeps its unit; unlike setTextureUnit, no unit is
        // activated and the uniform array is sent on every call.
        for (int i = 0; i < size; i++) {
            String key = uuid + "-" + i;
            int texUnit = usedTextureUnits.indexOf(key);
            if (texUnit == -1) {
                texUnit = usedTextureUnits.size();
                usedTextureUnits.add(key);
            }
            textureUnitsArray[i] = texUnit;
        }
        GLES20.glUniform1iv(samplerLocation, size, textureUnitsArray, 0);
        return textureUnitsArray;
    }

    /**
     * Limpa o registro de unidades de textura utilizadas.
     */
    public void clear() {
        // Only the id list is emptied; the cached arrays in textureUnits stay for reuse.
        usedTextureUnits.clear();
    }

    public static void bindTexture(Texture texture, int unit) {
        // A textureId of 0 marks a texture not yet on the GPU; uploadTexture unbinds when it
        // finishes, so the bind below is still needed.
        if (texture.textureId == 0) {
            uploadTexture(texture, unit);
        }
        texture.onBindTexture(unit);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(getTarget(texture), texture.textureId);
    }

    public static int getTarget(Texture texture) {
        // Cube textures and cube render targets use the cube-map target, and every other texture
        // uses the 2D target.
        return texture instanceof CubeTexture || texture instanceof CubeRenderTarget ? GLES20.GL_TEXTURE_CUBE_MAP : GLES20.GL_TEXTURE_2D;
    }

    protected static int generateTextureId() {
        final int[] generated = new int[1];
        GLES20.glGenTextures(1, generated, 0);
        return generated[0];
    }

    public static void uploadTexture(Texture texture, int unit) {
        int target = getTarget(texture);
        texture.textureId = generateTextureId();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture.textureId);
        // The texture's own unpack alignment is applied before any pixel upload, though
        // setTextureImage sets it to 1 for repacked buffers.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, texture.getUnpackAlignment());

        Format format = texture.getFormat();
        int face;
        int faceTarget;

        if (texture instanceof CompressedCubeTexture) {
            CompressedCubeTexture compressedCubeTexture = (CompressedCubeTexture) texture;
            // The six cube-face enums are consecutive from POSITIVE_X to NEGATIVE_Z, and face
            // tracks the matching sub-texture index 0 to 5.
            for (face = 0, faceTarget = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; faceTarget <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; faceTarget++, face++) {
                CompressedTexture texture_ = compressedCubeTexture.getTextureAt(face);
                Buffer data = texture_.load();
                GLES20.glCompressedTexImage2D(faceTarget, 0, texture_.getFormat().value, texture_.getWidth(), texture_.getHeight(), 0, data.limit(), data);
            }
        } else if (texture instanceof CubeTexture) {
            CubeTexture cubeTexture = (CubeTexture) texture;
            for (face = 0, faceTarget = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; faceTarget <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; faceTarget++, face++) {
                setTextureImage(faceTarget, format, cubeTexture.getTextureAt(face).getImageLoader(), cubeTexture.isFlipX(), cubeTexture.isFlipY(), false);
            }
            // Loaders are released only after all six faces upload, because setTextureImage is
            // called here with releaseAfter false.
            for (int i = 0; i < 6; i++) {
                cubeTexture.getTextureAt(i).getImageLoader().release();
            }
        } else if (texture instanceof CompressedTexture) {
            CompressedTexture compressedTexture = (CompressedTexture) texture;
            Buffer data = compressedTexture.load();
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, compressedTexture.getFormat().value, texture.getWidth(), texture.getHeight(), 0, data.limit(), data);
        } else if (texture instanceof DepthTexture) {
            // Depth textures get storage with no pixel data, and format.value serves as both the
            // internal and the pixel format.
            GLES20.glTexImage2D(target, 0, format.value, texture.getWidth(), texture.getHeight(), 0, format.value, format.dataType, null);
        } else if (texture instanceof DataTexture) {
            GLES20.glTexImage2D(target, 0, format.internalValue, texture.getWidth(), texture.getHeight(), 0, format.value, format.dataType, ((DataTexture) texture).getData());
        } else {
            // Plain image textures can flip vertically but never horizontally, and their loader is
            // released after the upload.
            setTextureImage(target, format, texture.getImageLoader(), false, texture.isFlipY(), true);
        }

        // Parameters and mipmaps are applied while the texture is still bound, after its level-0
        // data exists.
        setTextureParameters(texture);
        GLES20.glBindTexture(target, 0);
    }

    private static void setTextureImage(int target, Format format, ImageLoader imageLoader, boolean flipX, boolean flipY, boolean releaseAfter) {
        // With no loader or no bitmap, nothing is uploaded, and the caller still applies
        // parameters to the empty texture.
        if (imageLoader == null) {
            return;
        }
        Bitmap bitmap = imageLoader.load();
        if (bitmap == null)
            return;
        // A bitmap given as the source is the caller's (and may be immutable): flip a copy of it.
        boolean copied = (flipX || flipY) && bitmap == imageLoader.getSource();
        if (copied)
            bitmap = bitmap.copy(bitmap.getConfig(), true);

        if (flipX)
            ImageUtils.flipX(bitmap);
        if (flipY)
            ImageUtils.flipY(bitmap);

        // ARGB_8888 bitmaps bound for R8, RGB8 or RGB565 are repacked at the format's bytes per
        // pixel instead of going through GLUtils; at 3 bytes per pixel, a 4x2 bitmap fills a
        // 24-byte buffer.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && (format == Format.R8 || format == Format.RGB8 || format == Format.RGB565)) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte bytesPerPixel = format.bytesPerPixel();
            final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * bytesPerPixel)
                    .order(ByteOrder.nativeOrder());

            ImageUtils.getPixels(bitmap, buffer, bytesPerPixel);
            // Repacked rows are width times bytesPerPixel bytes and need not be a multiple of 4; a
            // width of 5 at 3 bytes gives 15-byte rows, so the alignment is set to 1 and stays
            // that way after return.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(target, 0, format.internalValue, width, height, 0, format.value, format.dataType, buffer);
        } else {
            // Any other config or format uploads the bitmap as it is, and GLUtils takes its format
            // and type from the bitmap.
            GLUtils.texImage2D(target, 0, bitmap, 0);
        }

        // Only the private flipped copy is recycled here; the loader's own bitmap is left for
        // release.
        if (copied)
            bitmap.recycle();
        if (releaseAfter)
            imageLoader.release();
    }

    /**
     * Expects a texture uploaded earlier, since it binds texture.textureId without generating one;
     * it replaces image data in place and does not reapply parameters or regenerate mipmaps.
     */
    public static void updateTexture(Texture texture, int unit) {
        int target = getTarget(texture);
        int face;
        int faceTarget;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture.textureId);

        Format format = texture.getFormat();

        if (texture instanceof CubeTexture) {
            CubeTexture cubeTexture = (CubeTexture) texture;
            for (face = 0, faceTarget = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; faceTarget <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; faceTarget++, face++) {
                setTextureImage(faceTarget, format, cubeTexture.getTextureAt(face).getImageLoader(), cubeTexture.isFlipX(), cubeTexture.isFlipY(), false);
            }
            for (int i = 0; i < 6; i++) {
                cubeTexture.getTextureAt(i).getImageLoader().release();
            }
        } else if (texture instanceof DataTexture) {
            // glTexSubImage2D writes over the existing storage from the origin, so the data must
            // match the width, height and format of the first upload.
            GLES20.glTexSubImage2D(target, 0, 0, 0, texture.getWidth(), texture.getHeight(), format.value, format.dataType, ((DataTexture) texture).getData());
        } else {
            setTextureImage(target, format, texture.getImageLoader(), false, texture.isFlipY(), true);
        }

        GLES20.glBindTexture(target, 0);
    }

    protected static void setTextureParameters(Texture texture) {
        int target = getTarget(texture);

        Filter minFilter = texture.getMinFilter();
        Filter magFilter = texture.getMagFilter();

        WrapMode wrapModeS = texture.getWrapModeS();
        WrapMode wrapModeT = texture.getWrapModeT();

        // Mipmaps are built only when one of the filters allows them and the texture also asks for
        // them.
        boolean generateMipmaps = (minFilter.canGenerateMipmaps() || magFilter.canGenerateMipmaps());

        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrapModeS.value);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrapModeT.value);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter.value);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter.value);

        // On GLES3, ALPHA8 textures read red into alpha and zero the colour channels, so a sample
        // returns (0, 0, 0, r).
        if (GLCapabilities.supportsGLES3 && texture.getFormat() == Format.ALPHA8) {
            GLES20.glTexParameteri(target, GLES30.GL_TEXTURE_SWIZZLE_R, GLES20.GL_ZERO);
            GLES20.glTexParameteri(target, GLES30.GL_TEXTURE_SWIZZLE_G, GLES20.GL_ZERO);
            GLES20.glTexParameteri(target, GLES30.GL_TEXTURE_SWIZZLE_B, GLES20.GL_ZERO);
            GLES20.glTexParameteri(target, GLES30.GL_TEXTURE_SWIZZLE_A, GLES30.GL_RED);
        }

        if (generateMipmaps && texture.isGenerateMipmaps()) {
            GLES20.glGenerateMipmap(target);
        }
    }

    /**
     * Builds a DataTexture with the source's size, format and sampling settings, then fills it by
     * copying pixels from the current read framebuffer.
     */
    public static Texture copyTexture(Texture texture) {
        short width = texture.getWidth();
        short height = texture.getHeight();
        Format format = texture.getFormat();
        Texture newTexture = new DataTexture(null, width, height, format);

        newTexture.offset.copy(texture.offset);
        newTexture.scale.copy(texture.scale);

        newTexture.setFormat(format);
        newTexture.setUnpackAlignment(texture.getUnpackAlignment());
        newTexture.setMagFilter(texture.getMagFilter());
        newTexture.setMinFilter(texture.getMinFilter());
        newTexture.setWrapModeS(texture.getWrapModeS());
        newTexture.setWrapModeT(texture.getWrapModeT());

        int target = getTarget(texture);
        // The new texture has no id yet, so this bind uploads it on unit 0 with its parameters and
        // leaves it bound for the copy.
        bindTexture(newTexture, 0);
        // Copies the framebuffer region from (0,0) to (width,height) into level 0, using the
        // target worked out from the source texture.
        GLES20.glCopyTexImage2D(target, 0, format.internalValue, 0, 0, width, height, 0);
        GLES20.glBindTexture(target, 0);

        return newTexture;
    }
}
