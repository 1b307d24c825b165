/*
 * Holds the render state for one drawable and turns it into shader input: blending, depth and
 * color write, culling, polygon offset, transparency mode, precision, fog, per-vertex colors,
 * clipping planes and skinning flags. hashValue joins every field that onCompileShader reads, plus
 * a few more, into one string key. onCompileShader writes the matching defines for the shader
 * sources that getVertexShader and getFragmentShader return. Changing transparency, colors or
 * clipping planes raises needsUpdate. Subclasses extend clone and copy by calling super.copy first
 * and then copying their own fields.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLProgram;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

import java.util.Locale;

@SuppressWarnings({"FieldMayBeFinal", "unused"})
public class Material implements com.pelmerio.bricks3dengine.core.Cloneable<Material>,
        EventListeners.OnDestroyListener {

    public enum Transparency {DISABLED, Z_ORDER, WEIGHTED_BLENDED}

    public enum Blending {NONE, NORMAL, ADDITIVE, SUBTRACTIVE, MULTIPLY, COPY}

    // toString is lowercased so each constant prints as a GLSL precision qualifier: lowp, mediump
    // or highp.
    public enum Precision {
        LOWP, MEDIUMP, HIGHP;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    public enum FaceCulling {NONE, FRONT, BACK}

    public enum TextureCombine {
        MULTIPLY, ADD, DIFFERENCE, MIX;

        /**
         * Writes USE_TEXTURE_COMBINE plus one define per constant whose value is its ordinal, so
         * TEXTURE_COMBINE_MULTIPLY is 0 and TEXTURE_COMBINE_MIX is 3. Reordering the constants
         * changes these numbers.
         */
        public static void setDefines(Defines defines) {
            defines.put("USE_TEXTURE_COMBINE");
            for (TextureCombine textureCombine : values()) {
                defines.put("TEXTURE_COMBINE_" + textureCombine, textureCombine.ordinal());
            }
        }
    }

    public enum Shading {LAMBERT, GOURAUD, PHONG}

    // Shared by every instance; each constructor pre-increments it, so the first material created
    // gets id 1.
    private static int instanceCount;

    public final int id;
    // hashValue reads _useShadowMap, _singleBoneIndex and _boneCount, and onCompileShader also
    // reads the last two. copy carries all three over, but it does not copy _program.
    public boolean _useShadowMap;
    public boolean _singleBoneIndex;
    public byte _boneCount;
    public GLProgram _program;

    private final String className;
    // Holds three floats per color slot. When this is null, onCompileShader writes no COLOR_COUNT
    // define.
    private float[] colors;
    // Holds four floats per plane, as Plane.toArray writes them. When this is null,
    // onCompileShader writes no CLIPPING_PLANE_COUNT define.
    private float[] clippingPlanes;
    private Blending blending;
    private boolean depthTest;
    private boolean depthWrite;
    private boolean colorWrite;
    private boolean alphaTest;
    private boolean polygonOffset;
    private float polygonOffsetFactor;
    private float polygonOffsetUnits;
    private boolean flatShading;
    private boolean premultipliedAlpha;
    private boolean fog;

    private String name;
    private Object tag;

    protected FaceCulling faceCulling;
    protected Precision precision;
    protected Transparency transparency;
    // setTransparency, setColors(float[]) and setClippingPlanes raise this flag. In this class,
    // only setNeedsUpdate or copy can lower it.
    protected boolean needsUpdate;

    // The default 0xFFFFFF carries no alpha byte; opacity is kept in its own field.
    protected int color;
    protected float opacity;

    public Material() {
        // The id comes from the shared counter, and className comes from the runtime subclass, so
        // hashValue differs between material classes.
        id = ++instanceCount;
        className = getClass().getSimpleName();
        setDefaults();
    }

    // Lets a subclass choose the text that starts its hashValue instead of its simple class name.
    protected Material(String className) {
        id = ++instanceCount;
        this.className = className;
        setDefaults();
    }

    // Both constructors run this, so every material starts with normal blending, depth test and
    // depth write on, back-face culling, medium precision and transparency disabled.
    private void setDefaults() {
        name = "";

        blending = Blending.NORMAL;

        depthTest = true;
        depthWrite = true;
        colorWrite = true;

        opacity = 1.0f;
        color = 0xFFFFFF;

        faceCulling = FaceCulling.BACK;
        alphaTest = false;

        polygonOffset = false;
        polygonOffsetFactor = 0;
        polygonOffsetUnits = 0;

        flatShading = false;
        precision = Precision.MEDIUMP;

        transparency = Transparency.DISABLED;

        premultipliedAlpha = false;
        fog = false;

        _boneCount = 0;
        _singleBoneIndex = false;
        _useShadowMap = false;
    }

    public float getOpacity() {
        return opacity;
    }

    // Going below 1 switches a DISABLED material to Z_ORDER; for example, setOpacity(0.5f) on a
    // fresh material does this. Going back to 1 does not turn transparency off, and a mode already
    // chosen, such as WEIGHTED_BLENDED, is kept.
    public Material setOpacity(float opacity) {
        this.opacity = opacity;
        if (opacity < 1.0f && transparency == Transparency.DISABLED) {
            setTransparency(Transparency.Z_ORDER);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as the empty string, so getName does not return null.
        this.name = name != null ? name : "";
    }

    public boolean isTransparent() {
        return transparency != Transparency.DISABLED;
    }

    public Material setTransparent(boolean transparent) {
        // Passing false selects DISABLED even when the current mode is WEIGHTED_BLENDED.
        setTransparency(transparent ? Transparency.Z_ORDER : Transparency.DISABLED);
        return this;
    }

    public Transparency getTransparency() {
        return transparency;
    }

    public Material setTransparency(Transparency transparency) {
        // needsUpdate is OR-ed in, so setting the same mode again leaves an earlier pending update
        // in place instead of clearing it.
        final boolean needsUpdate = transparency != this.transparency;
        this.transparency = transparency;
        this.needsUpdate |= needsUpdate;
        return this;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColors(int... colors) {
        // Rounds the slot count up to a power of two, with a minimum of 4, and stores three floats
        // per slot. Two colors give max(4, nextPowerOfTwo(2)) * 3 = 12 floats, with the last two
        // slots left zero. COLOR_COUNT and the color length in hashValue therefore change only
        // when the rounded size changes. A null or empty argument stores null.
        int length = colors != null && colors.length > 0 ? Math.max(4, Mathf.nextPowerOfTwo(colors.length)) * 3 : 0;
        float[] array = null;
        if (length > 0) {
            array = new float[length];
            int j = 0;
            for (int i = 0; i < colors.length; i++, j += 3) {
                // Each color fills the three floats starting at j.
                ColorUtils.toFloatArray(colors[i], array, j);
            }
        }
        setColors(array);
    }

    public void setColors(float[] colors) {
        this.colors = colors;
        needsUpdate = true;
    }

    public float[] getColors() {
        return colors;
    }

    public int getColorAt(int index) {
        // Returns 0 when no colors are set. A slot past the supplied colors reads back its zeroed
        // floats.
        if (colors == null) return 0;

        return ColorUtils.toIntColor(colors, index * 3);
    }

    public void setClippingPlanes(Plane... planes) {
        // Two planes give an 8-float array and CLIPPING_PLANE_COUNT 2. A null or empty argument
        // stores null, which drops the define.
        int length = planes != null && planes.length > 0 ? planes.length * 4 : 0;
        float[] array = null;
        if (length > 0) {
            array = new float[length];
            for (int i = 0; i < planes.length; i++) {
                planes[i].toArray(array, i * 4);
            }
        }
        setClippingPlanes(array);
    }

    public void setClippingPlanes(float[] planes) {
        // The array is stored as given, not copied.
        this.clippingPlanes = planes;
        needsUpdate = true;
    }

    public float[] getClippingPlanes() {
        return clippingPlanes;
    }

    public boolean isPremultipliedAlpha() {
        return premultipliedAlpha;
    }

    public void setPremultipliedAlpha(boolean premultiplyAlpha) {
        this.premultipliedAlpha = premultiplyAlpha;
    }

    public FaceCulling getFaceCulling() {
        return faceCulling;
    }

    public Material setFaceCulling(FaceCulling faceCulling) {
        this.faceCulling = faceCulling;
        return this;
    }

    public Blending getBlending() {
        return blending;
    }

    public Material setBlending(Blending blending) {
        this.blending = blending;
        return this;
    }

    public boolean isDepthTest() {
        return depthTest;
    }

    public Material setDepthTest(boolean value) {
        this.depthTest = value;
        return this;
    }

    public boolean isDepthWrite() {
        return depthWrite;
    }

    public Material setDepthWrite(boolean value) {
        this.depthWrite = value;
        return this;
    }

    public boolean isColorWrite() {
        return colorWrite;
    }

    public void setColorWrite(boolean colorWrite) {
        this.colorWrite = colorWrite;
    }

    public boolean isAlphaTest() {
        return alphaTest;
    }

    public Material setAlphaTest(boolean value) {
        this.alphaTest = value;
        return this;
    }

    public boolean isPolygonOffset() {
        return polygonOffset;
    }

    public Material setPolygonOffset(boolean polygonOffset) {
        this.polygonOffset = polygonOffset;
        return this;
    }

    public float getPolygonOffsetFactor() {
        return polygonOffsetFactor;
    }

    public Material setPolygonOffsetFactor(float polygonOffsetFactor) {
        this.polygonOffsetFactor = polygonOffsetFactor;
        return this;
    }

    public float getPolygonOffsetUnits() {
        return polygonOffsetUnits;
    }

    public Material setPolygonOffsetUnits(float polygonOffsetUnits) {
        this.polygonOffsetUnits = polygonOffsetUnits;
        return this;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public Material setFlatShading(boolean value) {
        this.flatShading = value;
        return this;
    }

    public boolean isFlatShading() {
        return flatShading;
    }

    public Precision getPrecision() {
        return precision;
    }

    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    public String hashValue() {
        // The key is built from the class name, the transparency ordinal, and one t/f each for
        // culling NONE, alpha test, flat shading, shadow map, single bone index and fog. After
        // those come the bone count padded to 2, the precision ordinal, the color length padded to
        // 3 and the plane length padded to 2. A fresh Material begins with "Material0ffffff", and
        // MEDIUMP adds "1".
        return className + transparency.ordinal() +
                (faceCulling == FaceCulling.NONE ? "t" : "f") +
                (alphaTest ? "t" : "f") +
                (flatShading ? "t" : "f") +
                (_useShadowMap ? "t" : "f") +
                (_singleBoneIndex ? "t" : "f") +
                (fog ? "t" : "f") +
                StringUtils.padStart(_boneCount, 2, '0') +
                precision.ordinal() +
                StringUtils.padStart((colors != null ? colors.length : 0), 3, '0') +
                StringUtils.padStart((clippingPlanes != null ? clippingPlanes.length : 0), 2, '0');
    }

    // These per-object hooks do nothing here; onPreRenderObject returns this material unchanged.
    public void onPostRenderObject(Object3D object) {
    }

    public Material onPreRenderObject(Object3D object) {
        return this;
    }

    public void onRender(GLRenderer gl) {
    }

    @Override
    public Material clone() {
        // Builds a plain Material; subclasses override this so the copy has their own type.
        return new Material().copy(this);
    }

    @Override
    public Material copy(Material source) {
        this.name = source.name;
        this.opacity = source.opacity;
        this.transparency = source.transparency;
        this.color = source.color;
        // The arrays are cloned, so later writes to either material's arrays stay separate. tag is
        // shared by reference, and id and _program are not copied.
        this.colors = source.colors != null ? source.colors.clone() : null;
        this.clippingPlanes = source.clippingPlanes != null ? source.clippingPlanes.clone() : null;
        this.blending = source.blending;
        this.depthTest = source.depthTest;
        this.depthWrite = source.depthWrite;
        this.colorWrite = source.colorWrite;
        this.faceCulling = source.faceCulling;
        this.alphaTest = source.alphaTest;
        this.polygonOffset = source.polygonOffset;
        this.polygonOffsetFactor = source.polygonOffsetFactor;
        this.polygonOffsetUnits = source.polygonOffsetUnits;
        this.flatShading = source.flatShading;
        this.precision = source.precision;
        this.tag = source.tag;
        // needsUpdate is copied too, so a copy of a material with a pending change also reports
        // that change.
        this.needsUpdate = source.needsUpdate;
        this.premultipliedAlpha = source.premultipliedAlpha;
        this.fog = source.fog;
        this._boneCount = source._boneCount;
        this._singleBoneIndex = source._singleBoneIndex;
        this._useShadowMap = source._useShadowMap;
        return this;
    }

    public boolean isFog() {
        return fog;
    }

    public void setFog(boolean fog) {
        this.fog = fog;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public MaterialUniforms getMaterialUniforms(int byteBufferSize) {
        // Returns base buffers; subclasses return their own uniform and attribute types.
        return new MaterialUniforms(byteBufferSize);
    }

    public MaterialAttributes getMaterialAttributes(int byteBufferSize) {
        return new MaterialAttributes(byteBufferSize);
    }

    public void onCompileShader(Defines defines) {
        // Only NONE gets a define, because FRONT and BACK both leave it out; hashValue folds
        // culling the same way.
        if (faceCulling == FaceCulling.NONE) {
            defines.put("FACE_CULLING_NONE");
        }
        if (transparency != Transparency.DISABLED) {
            // Produces Z_ORDER_TRANSPARENCY or WEIGHTED_BLENDED_TRANSPARENCY from the enum name.
            defines.put(transparency + "_TRANSPARENCY");
        }
        if (_boneCount > 0) {
            defines.put("BONE_COUNT", _boneCount);
        }
        if (_singleBoneIndex) {
            defines.put("SINGLE_BONE_INDEX");
        }
        if (colors != null) {
            // Counts slots, not supplied colors: two colors stored as 12 floats give COLOR_COUNT
            // 4.
            defines.put("COLOR_COUNT", colors.length / 3);
        }
        if (clippingPlanes != null) {
            defines.put("CLIPPING_PLANE_COUNT", clippingPlanes.length / 4);
        }
        if (alphaTest) {
            defines.put("ALPHA_TEST");
        }
        if (fog) {
            defines.put("FOG");
        }
    }

    public String getFragmentShader(Context context) {
        // Returns an empty main; subclasses return real shader sources.
        return "void main() {}";
    }

    public String getVertexShader(Context context) {
        return "void main() {}";
    }

    @Override
    public void onDestroy() {
    }
}
