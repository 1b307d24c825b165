/*
 * Holds the drawing settings of a Sprite: a texture, an optional TextureCombine mode and a
 * screen-plane rotation. Whether a texture and a combine mode are set enters hashValue and the
 * shader defines, so those choices pick the program, while the texture's values, the mode and the
 * rotation go through uniforms each draw. getMaterialUniforms looks up the uniform locations once
 * per program, and its assign then uploads them for each object, which must be a Sprite, reading
 * its size, fixed-size flag and direction.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * The material of a Sprite: its texture tinted by the colour, turned by a rotation in the screen
 * plane. The sprite's size, direction and fixed-size flag are read from the sprite drawn.
 */
public class SpriteMaterial extends Material {
    private Texture texture;
    private TextureCombine textureCombine;
    private float rotation;

    /**
     * No face culling, so the sprite quad is drawn whichever side faces the camera.
     */
    public SpriteMaterial(Texture texture) {
        this.texture = texture;
        faceCulling = FaceCulling.NONE;
        setTransparent(true);
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        // Only going between null and a texture changes USE_MAP and so the program; swapping one
        // texture for another just rebinds it at draw time.
        if ((texture == null) != (this.texture == null)) needsUpdate = true;
        this.texture = texture;
    }

    public void setTextureCombine(TextureCombine textureCombine) {
        // Which mode is chosen goes in as a uniform at draw time, so only setting or clearing the
        // mode needs a recompile.
        if ((textureCombine == null) != (this.textureCombine == null)) needsUpdate = true;
        this.textureCombine = textureCombine;
    }

    /**
     * In radians, counter-clockwise on screen.
     */
    public void setRotation(float rotation) {
        // Sent as a uniform on every draw, so changing it needs no recompile.
        this.rotation = rotation;
    }

    @Override
    public String hashValue() {
        // One letter each for texture and combine mode, matching the defines; a textured sprite
        // without a combine mode appends "tf".
        return super.hashValue() + (texture != null ? "t" : "f") + (textureCombine != null ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (texture != null) defines.put("USE_MAP");
        if (textureCombine != null) TextureCombine.setDefines(defines);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.sprite_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.sprite_material_frag);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int programId) {
        // Locations are looked up once, when the uniforms for a program are built, and reused for
        // every draw with it.
        return new MaterialUniforms(programId) {
            private final int map = location("map");
            private final int uvOffsetScale = location("uvOffsetScale");
            private final int textureCombine = location("textureCombine");
            private final int spriteSize = location("spriteSize");
            private final int spriteRotation = location("spriteRotation");
            private final int spriteDirection = location("spriteDirection");
            // Scratch objects reused on each draw so no vectors are allocated per sprite.
            private final Vector3 direction = new Vector3();
            private final Quaternion quaternion = new Quaternion();

            @Override
            public void assign(GLRenderer renderer, Object3D object, Material material) {
                super.assign(renderer, object, material);
                // Skipped without a texture, since that program has no USE_MAP code to read them.
                if (texture != null) {
                    GLES20.glUniform4f(uvOffsetScale, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
                    GLTextures.bindTexture(texture, renderer.textures.setTextureUnit(map, "map"));
                }
                if (SpriteMaterial.this.textureCombine != null) {
                    // The enum's ordinal is the value the shader gets, so reordering
                    // TextureCombine's constants changes the modes it sees.
                    GLES20.glUniform1i(textureCombine, SpriteMaterial.this.textureCombine.ordinal());
                }
                GLES20.glUniform1f(spriteRotation, rotation);
                // Any object that is not a Sprite makes this cast throw.
                Sprite sprite = (Sprite) object;
                // A negative size marks a size in pixels for the shader.
                float sign = sprite.isFixedSize() ? -1 : 1;
                // A 32 by 16 fixed-size sprite sends (-32, -16).
                GLES20.glUniform2f(spriteSize, sprite.getWidth() * sign, sprite.getHeight() * sign);
                // The one scratch quaternion first holds the sprite's rotation and is then
                // overwritten with the camera's, so the sprite's must be applied before it is
                // refetched; conjugating the camera's unit rotation inverts it.
                if (sprite.getDirection() != null) {
                    // Into view space through the sprite's world rotation and the camera's.
                    direction.copy(sprite.getDirection()).applyQuaternion(sprite.getWorldQuaternion(quaternion))
                            .applyQuaternion(renderer.getRenderCamera().getWorldQuaternion(quaternion).conjugate());
                    // A w of 1 tells the shader a direction is set; 0 with a zero vector means
                    // none.
                    GLES20.glUniform4f(spriteDirection, direction.x, direction.y, direction.z, 1);
                } else {
                    GLES20.glUniform4f(spriteDirection, 0, 0, 0, 0);
                }
            }
        };
    }
}
