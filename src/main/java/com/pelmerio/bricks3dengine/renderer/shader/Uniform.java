/*
 * Holds one named shader uniform with a kind tag and a loosely typed value, and uploads that value
 * through GLES20. fetchLocation must run against the program before assign does anything, because
 * location starts at -1 and assign skips the upload while it is -1 or while value is null. The
 * Type tag selects both the cast applied to value and the GL call made, so a value whose runtime
 * class does not match its tag makes the cast throw.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

public class Uniform {

    /**
     * i, f and b are scalars; ivN and fvN are flat arrays grouped N components per element; v2 to
     * v4 are vector objects; c is an int colour; m3 and m4 are single matrices; t and tv are one
     * texture or an array of them.
     */
    public enum Type {
        i,
        iv1,
        iv2,
        iv3,
        iv4,
        f,
        fv1,
        fv2,
        fv3,
        fv4,
        b,
        v2,
        v3,
        v4,
        c,
        cv,
        m3,
        m4,
        t,
        tv
    }

    public final String name;
    public final Type type;
    /**
     * Mutable, so callers can change it between assign calls, but its runtime class has to keep
     * matching type.
     */
    public Object value;
    /**
     * -1 until fetchLocation runs, and also afterwards when the program has no active uniform with
     * this name.
     */
    public int location = -1;
    /**
     * Records the program the location was fetched from, since a uniform location is only
     * meaningful for that program.
     */
    public int programId = -1;

    public Uniform(String name, Type type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public void fetchLocation(int programId) {
        location = GLES20.glGetUniformLocation(programId, name);
        this.programId = programId;
    }

    public void assign(GLRenderer renderer) {
        if (value != null && location != -1) {
            switch (type) {
                case i:
                    GLES20.glUniform1i(location, (int) value);
                    break;
                case f:
                    GLES20.glUniform1f(location, (float) value);
                    break;
                case b:
                    // GLSL bool uniforms are set through the integer call, so true is sent as 1
                    // and false as 0.
                    GLES20.glUniform1i(location, ((boolean) value) ? 1 : 0);
                    break;
                case v2:
                    Vector2 vector2 = (Vector2) value;
                    GLES20.glUniform2f(location, vector2.x, vector2.y);
                    break;
                case v3:
                    Vector3 vector3 = (Vector3) value;
                    GLES20.glUniform3f(location, vector3.x, vector3.y, vector3.z);
                    break;
                case v4:
                    Vector4 vector4 = (Vector4) value;
                    GLES20.glUniform4f(location, vector4.x, vector4.y, vector4.z, vector4.w);
                    break;
                case c:
                    ColorUtils.glUniformColor(location, (int) value);
                    break;
                case iv1:
                    int[] iv1Value = (int[]) value;
                    GLES20.glUniform1iv(location, iv1Value.length, iv1Value, 0);
                    break;
                case iv2:
                    int[] iv2Value = (int[]) value;
                    // The count is in vec2 elements, not ints: an 8-int array uploads 4 ivec2
                    // values, and integer division drops a trailing odd int. The 3- and
                    // 4-component cases below divide the same way.
                    GLES20.glUniform2iv(location, iv2Value.length / 2, iv2Value, 0);
                    break;
                case iv3:
                    int[] iv3Value = (int[]) value;
                    GLES20.glUniform3iv(location, iv3Value.length / 3, iv3Value, 0);
                    break;
                case iv4:
                    int[] iv4Value = (int[]) value;
                    GLES20.glUniform4iv(location, iv4Value.length / 4, iv4Value, 0);
                    break;
                case fv1:
                    float[] fv1Value = (float[]) value;
                    GLES20.glUniform1fv(location, fv1Value.length, fv1Value, 0);
                    break;
                case fv2:
                    float[] fv2Value = (float[]) value;
                    GLES20.glUniform2fv(location, fv2Value.length / 2, fv2Value, 0);
                    break;
                case fv3:
                    float[] fv3Value = (float[]) value;
                    GLES20.glUniform3fv(location, fv3Value.length / 3, fv3Value, 0);
                    break;
                case fv4:
                    float[] fv4Value = (float[]) value;
                    GLES20.glUniform4fv(location, fv4Value.length / 4, fv4Value, 0);
                    break;
                case m3:
                    // Uploads exactly one matrix from offset 0 with transpose false, so the array
                    // is read in column-major order; m4 does the same with 16 floats.
                    GLES20.glUniformMatrix3fv(location, 1, false, (float[]) value, 0);
                    break;
                case m4:
                    GLES20.glUniformMatrix4fv(location, 1, false, (float[]) value, 0);
                    break;
                case t:
                    // The texture manager is given this uniform's location and name and returns
                    // the unit that the texture is then bound to.
                    int textureUnit = renderer.textures.setTextureUnit(location, name);
                    Texture texture = (Texture) value;
                    GLTextures.bindTexture(texture, textureUnit);
                    break;
                case tv:
                    Texture[] textures = (Texture[]) value;
                    // One unit is requested per array element, and element i is bound to unit
                    // textureUnits[i].
                    int[] textureUnits = renderer.textures.setTextureUnits(location, name, textures.length);
                    for (int i = 0; i < textures.length; i++) {
                        GLTextures.bindTexture(textures[i], textureUnits[i]);
                    }
                    break;
            }
        }
    }
}
