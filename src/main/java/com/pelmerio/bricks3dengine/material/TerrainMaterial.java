/*
 * Colours or textures a heightfield terrain with layers that are picked either by normalized
 * height or by surface slope. Each added layer is packed into per-layer uniform arrays and raises
 * the LAYER_COUNT define. The generated vertex shader turns those arrays into one blend weight per
 * layer, and the fragment shader uses the weights to mix layer colours or texture samples in
 * insertion order, optionally multiplied by a mask texture. The shared parameters vector holds the
 * height range and UV scale, and generateBitmap repeats the height-layer blend on the CPU to bake
 * a colour image of a heightfield.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;

public class TerrainMaterial extends ShaderMaterial {
    /**
     * Fixed at construction: true selects the textures and textureScales uniforms and the
     * USE_TEXTURE path, false selects the colors uniform, and the uniform set is built only in the
     * constructor.
     */
    private final boolean useTexture;
    /**
     * Order is blend order: each layer is mixed over the result of the ones before it, so a later
     * layer at full strength hides all earlier ones.
     */
    private final ArrayList<Layer> layers = new ArrayList<>();
    private Shading shading = Shading.LAMBERT;

    public TerrainMaterial() {
        this(false);
    }

    public TerrainMaterial(boolean useTexture) {
        super("TerrainMaterial");

        if (useTexture) {
            defines.put("USE_TEXTURE");

            addUniform("textureScales", Uniform.Type.fv1);
            addUniform("textures", Uniform.Type.tv);
        } else {
            addUniform("colors", Uniform.Type.fv3);
        }

        // Layer data.
        addUniform("layers", Uniform.Type.fv3);

        // x and y are the range (default 0 to 1) that raw vertex heights are normalized against,
        // and z multiplies the mesh UVs before any texture lookup.
        addUniform("parameters", Uniform.Type.v3, new Vector3(0.0f, 1.0f, 1.0f));
        addUniform("specularColor", Uniform.Type.c, 0x808080);
        addUniform("shininess", Uniform.Type.f, 30f);

        faceCulling = FaceCulling.FRONT;
        this.useTexture = useTexture;
    }

    public void addLayer(int color, float startHeight, float blendAmount) {
        addLayer(new Layer(color, startHeight, blendAmount));
    }

    public void addLayer(Texture texture, float startHeight, float blendAmount) {
        addLayer(new Layer(texture, startHeight, blendAmount));
    }


    /**
     * An int second argument selects this slope overload rather than the float height one, so
     * addLayer(c, 0, b) takes this path; an angle of 0 packs as 0 radians, which the shader and
     * generateBitmap both treat as a height layer starting at 0.
     */
    public void addLayer(int color, int startAngle, float blendAmount) {
        addLayer(new Layer(color, startAngle, blendAmount));
    }

    /**
     * Every call rebuilds all layer uniform arrays. LAYER_COUNT sizes the shader arrays, and
     * hashValue includes the count, so a new count leads to a different program.
     */
    public void addLayer(Layer layer) {
        layers.add(layer);
        defines.put("LAYER_COUNT", layers.size());

        updateLayerUniforms();
    }

    /**
     * Writes the layer's three floats into the existing colors array in place at offset layerIndex
     * * 3, so no rebuild is needed; in texture mode there is no colors uniform and only the Layer
     * field changes, which generateBitmap still reads.
     */
    public void setLayerColor(int layerIndex, int color) {
        if (uniform("colors") != null) {
            ColorUtils.toFloatArray(color, (float[]) uniform("colors").value, layerIndex * 3);
        }
        layers.get(layerIndex).color = color;
    }

    public Layer getLayerAt(int index) {
        return layers.get(index);
    }

    /**
     * The uniform and the USE_MASK_TEXTURE define are created on the first call only; later calls
     * just swap the texture value.
     */
    public void setMaskTexture(Texture value) {
        if (uniform("maskTexture") == null) {
            addUniform("maskTexture", Uniform.Type.t);
            defines.put("USE_MASK_TEXTURE");
        }

        uniform("maskTexture").value = value;
    }

    public Texture getMaskTexture() {
        return uniform("maskTexture") != null ? (Texture) uniform("maskTexture").value : null;
    }

    public void setMinHeight(float minHeight) {
        ((Vector3) uniform("parameters").value).x = minHeight;
    }

    public void setMaxHeight(float maxHeight) {
        ((Vector3) uniform("parameters").value).y = maxHeight;
    }

    public void setTextureScale(float textureScale) {
        ((Vector3) uniform("parameters").value).z = textureScale;
    }

    public float getMinHeight() {
        return ((Vector3) uniform("parameters").value).x;
    }

    public float getMaxHeight() {
        return ((Vector3) uniform("parameters").value).y;
    }

    public float getTextureScale() {
        return ((Vector3) uniform("parameters").value).z;
    }

    public int getSpecularColor() {
        return (int) uniform("specularColor").value;
    }

    public void setSpecularColor(int value) {
        uniform("specularColor").value = value;
    }

    public float getShininess() {
        return (float) uniform("shininess").value;
    }

    public void setShininess(float value) {
        uniform("shininess").value = value;
    }

    public Shading getShading() {
        return shading;
    }

    /**
     * needsUpdate is set because the shading mode is compiled in as a define rather than sent as a
     * uniform.
     */
    public void setShading(Shading value) {
        shading = value;
        needsUpdate = true;
    }

    @Override
    public String hashValue() {
        // Texture mode, layer count and shading change the generated source, so they must be part
        // of the program key.
        return super.hashValue() + (useTexture ? "t" : "f") + layers.size() + shading.name();
    }

    @Override
    public void onCompileShader(Defines defs) {
        super.onCompileShader(defs);

        defs.put(shading.name());
    }

    /**
     * Each layer's weight is computed per vertex. When the packed angle (z) is above 0, the weight
     * is 0 up to that angle between the normal and +Y, jumps to half strength just above it, and
     * reaches full strength 0.3 rad later, all scaled by blendAmount. Otherwise it ramps across a
     * window of width blendAmount centred on startHeight; for example, startHeight 0.4, blend 0.2
     * and normalized height 0.45 give inverseLerp(-0.1001, 0.1, 0.05), about 0.75.
     */
    @Override
    public String getVertexShader(Context context) {
        //@formatter:off
        String vert = StringUtils.join(
                "uniform vec3 layers[LAYER_COUNT];",
                "uniform vec3 parameters;",

                "varying float drawStrengths[LAYER_COUNT];",
                "varying vec2 vUV;",

                "#include <position_transform_pars>",
                "#include <lights_pars>",
                "#include <normal_transform_pars>",
                "#include <fog_pars>",

                "const float epsilon = 1e-4;",

                "float inverseLerp(float a, float b, float v) {",
                "return clamp((v - a) / (b - a), 0.0, 1.0);",
                "}",

                "void main() {",
                "vUV = uv * parameters.z;",

                "#include <position_transform_vert>",
                "#include <normal_transform_vert>",
                "#include <lights_vert>",
                "#include <fog_vert>",
                "gl_Position = projectionMatrix * mvPosition;",

                "float height = inverseLerp(parameters.x, parameters.y, position.y);",
                "for (int i = 0; i < LAYER_COUNT; i++) {",
                "if (layers[i].z > 0.0) {",
                "float slope = acos(clamp(dot(normal, vec3(0.0, 1.0, 0.0)), -1.0, 1.0));",
                "drawStrengths[i] = slope > layers[i].z ? smoothstep(layers[i].z - 0.3, layers[i].z + 0.3, slope) * layers[i].y: 0.0;",
                "}",
                "else {",
                "drawStrengths[i] = inverseLerp(-layers[i].y * 0.5 - epsilon, layers[i].y * 0.5, height - layers[i].x);",
                "}",
                "}",
                "}");
        //@formatter:on

        return vert;
    }

    /**
     * Starting from opaque black, each layer's colour, or its texture sampled at vUV times that
     * layer's scale, is mixed in by its weight, so a weight of 1 replaces everything beneath it;
     * the mask then scales each channel before lighting and fog.
     */
    @Override
    public String getFragmentShader(Context context) {
        //@formatter:off
        String frag = StringUtils.join(
                "#ifdef USE_TEXTURE",
                "uniform sampler2D textures[LAYER_COUNT];",
                "uniform float textureScales[LAYER_COUNT];",
                "#else",
                "uniform vec3 colors[LAYER_COUNT];",
                "#endif",

                "#ifdef USE_MASK_TEXTURE",
                "uniform sampler2D maskTexture;",
                "#endif",

                "varying float drawStrengths[LAYER_COUNT];",
                "varying vec2 vUV;",

                "#include <lights_pars>",
                "#include <normal_transform_pars>",
                "#include <position_transform_pars>",
                "#include <fog_pars>",

                "void main() {",
                "vec4 outputColor = vec4(0.0, 0.0, 0.0, 1.0);",

                "for (int i = 0; i < LAYER_COUNT; i++) {",
                "#ifdef USE_TEXTURE",
                "vec4 blendColor = texture2D(textures[i], vUV * textureScales[i]);",
                "#else",
                "vec4 blendColor = vec4(colors[i], 1.0);",
                "#endif",

                "outputColor = mix(outputColor, blendColor, drawStrengths[i]);",
                "}",

                "#ifdef USE_MASK_TEXTURE",
                "outputColor.rgb *= texture2D(maskTexture, vUV).rgb;",
                "#endif",

                "#include <normal_transform_frag>",
                "#include <lights_frag>",
                "#include <fog_frag>",

                "gl_FragColor = outputColor;",
                "}");
        //@formatter:on

        return frag;
    }

    /**
     * Packs three floats per layer: normalized start height, blend width, and start angle
     * converted to radians, so 45 degrees becomes about 0.785. All arrays are newly allocated and
     * replace the previous uniform values.
     */
    private void updateLayerUniforms() {
        int numLayers = layers.size();
        float[] layerData = new float[numLayers * 3];
        int i = 0, dataPos = 0, colorPos = 0;
        if (useTexture) {
            Texture[] textures = new Texture[numLayers];
            float[] textureScales = new float[numLayers];

            while (i < numLayers) {
                Layer layer = layers.get(i);
                layerData[dataPos++] = layer.startHeight;
                layerData[dataPos++] = layer.blendAmount;
                layerData[dataPos++] = Mathf.toRadians(layer.startAngle);

                textures[i] = layer.texture;
                // Every layer needs a texture in this mode because its scale is read here; the
                // larger of its x and y scale becomes the layer's single UV multiplier.
                textureScales[i] = Math.max(layer.texture.scale.x, layer.texture.scale.y);
                i++;
            }
            uniform("textureScales").value = textureScales;
            uniform("textures").value = textures;
        } else {
            float[] colors = new float[numLayers * 3];

            while (i < numLayers) {
                Layer layer = layers.get(i++);
                layerData[dataPos++] = layer.startHeight;
                layerData[dataPos++] = layer.blendAmount;
                layerData[dataPos++] = Mathf.toRadians(layer.startAngle);

                ColorUtils.toFloatArray(layer.color, colors, colorPos);
                colorPos += 3;
            }
            uniform("colors").value = colors;
        }

        uniform("layers").value = layerData;
    }

    /**
     * Bakes one pixel per heightfield sample, reusing the packed layers uniform and each Layer's
     * colour to repeat the shader's height weights on the CPU, with slope layers left out; when
     * mask is true and a mask texture exists, the result is multiplied with the mask image.
     */
    public Bitmap generateBitmap(HeightfieldGeometry geometry, boolean mask) {
        int numLayers = layers.size();
        float[] colors = new float[numLayers * 3];
        int i = 0, dataPos = 0, colorPos = 0;
        while (i < numLayers) {
            Layer layer = layers.get(i++);
            ColorUtils.toFloatArray(layer.color, colors, colorPos);
            colorPos += 3;
        }

        Bitmap bitmap = Bitmap.createBitmap(geometry.getWidth(), geometry.getDepth(), Bitmap.Config.ARGB_8888);
        float minHeight = getMinHeight();
        float maxHeight = getMaxHeight();
        // This local array shadows the layers field; reading the packed uniform gives angles in
        // radians, the same values the shader sees.
        float[] layers = (float[]) uniform("layers").value;
        short width = geometry.getWidth();
        short depth = geometry.getDepth();
        // The outer loop walks depth and the inner loop walks width, and setPixel swaps them back
        // so sample (imageX, imageY) lands at pixel x = imageY, y = imageX before the vertical
        // flip.
        for (int imageX = 0; imageX < depth; imageX++) {
            for (int imageY = 0; imageY < width; imageY++) {
                i = 0;
                dataPos = colorPos = 0;
                float height = geometry.getHeightAt(imageX, imageY);
                height = Mathf.inverseLerp(minHeight, maxHeight, height);
                float red = 0;
                float green = 0;
                float blue = 0;
                while (i < numLayers) {
                    float startHeight = layers[dataPos++];
                    float blendAmount = layers[dataPos++];
                    float blendHeight = height - startHeight;
                    float startAngle = layers[dataPos++];
                    // A skipped slope layer still advances colorPos by three so that later layers
                    // read their own RGB triple.
                    if (startAngle > 0) {
                        // Slope layers are not drawn into the bitmap
                        colorPos += 3;
                        i++;
                        continue;
                    }
                    // The 0.0001 offset matches the shader's epsilon; blend 0.2 with blendHeight 0
                    // gives 0.1001 / 0.2001, about 0.5.
                    float drawStrength = Mathf.inverseLerp(-blendAmount * 0.5f - 0.0001f, blendAmount * 0.5f, blendHeight);

                    red = Mathf.lerp(red, colors[colorPos++], drawStrength);
                    green = Mathf.lerp(green, colors[colorPos++], drawStrength);
                    blue = Mathf.lerp(blue, colors[colorPos++], drawStrength);
                    i++;
                }
                bitmap.setPixel(imageY, imageX, ColorUtils.toIntColor(red, green, blue));
            }
        }
        ImageUtils.flipY(bitmap);

        Texture maskTexture = getMaskTexture();
        if (mask && maskTexture != null) {
            // The baked image is stretched to 1032 square, and the mask is scaled to 1032 divided
            // by the texture scale (516 for scale 2) before the multiply blend.
            float maskSize = 1032;
            Bitmap newBitmap = ImageUtils.createScaledBitmap(bitmap, (int) maskSize, (int) maskSize, true);
            int size = (int) (maskSize / getTextureScale());
            Bitmap maskBitmap = ImageUtils.createScaledBitmap(maskTexture.getImageLoader().load(), size, size, false);
            bitmap = ImageUtils.blend(maskBitmap, newBitmap, PorterDuff.Mode.MULTIPLY);
        }
        return bitmap;
    }

    /**
     * Layer textures are destroyed only in texture mode, skipping layers without one; the mask
     * texture is destroyed in either mode.
     */
    @Override
    public void onDestroy() {
        if (useTexture) {
            for (Layer layer : layers) {
                if (layer.texture != null) {
                    layer.texture.onDestroy();
                }
            }
        }

        Texture maskTexture = getMaskTexture();
        if (maskTexture != null) {
            maskTexture.onDestroy();
        }
    }

    /**
     * Placement is immutable, with start height and blend width clamped to 0..1 and the angle in
     * degrees, while colour and texture stay mutable; a start angle of 0 makes it a height layer.
     */
    public static class Layer {
        public int color;
        public Texture texture;
        public final float startHeight;
        public final float blendAmount;
        public final int startAngle;

        private Layer(int color, float startHeight, float blendAmount) {
            this.color = color;
            this.startHeight = Mathf.clamp01(startHeight);
            this.blendAmount = Mathf.clamp01(blendAmount);
            startAngle = 0;
        }

        private Layer(Texture texture, float startHeight, float blendAmount) {
            this.texture = texture;
            this.startHeight = Mathf.clamp01(startHeight);
            this.blendAmount = Mathf.clamp01(blendAmount);
            startAngle = 0;
        }

        private Layer(int color, int startAngle, float blendAmount) {
            this.color = color;
            this.startHeight = 0;
            this.blendAmount = Mathf.clamp01(blendAmount);
            // Limited to 0..180 degrees, the range of the acos slope computed in the shader.
            this.startAngle = Mathf.clamp(startAngle, 0, 180);
        }

        private Layer(Texture texture, int startAngle, float blendAmount) {
            this.texture = texture;
            this.startHeight = 0;
            this.blendAmount = Mathf.clamp01(blendAmount);
            this.startAngle = startAngle;
        }
    }
}
