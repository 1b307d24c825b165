package com.pelmerio.bricks3dengine.renderer;

import static android.opengl.GLES20.*;
import static android.opengl.GLES30.glVertexAttribDivisor;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.material.Material;

import java.util.Arrays;

/**
 * Caches GL state so each setter issues a GL call only when the requested value differs from the
 * last one set through this object. GL calls made elsewhere are not seen, so after such calls the
 * cache no longer matches the real state.
 */
public class GLState {
    private static final byte MAX_VERTEX_ATTRIBUTES = 8;

    private final boolean[] newAttributes = new boolean[MAX_VERTEX_ATTRIBUTES];
    private final boolean[] enabledAttributes = new boolean[MAX_VERTEX_ATTRIBUTES];

    /**
     * Null means unknown, so the first call to the matching setter always reaches GL.
     */
    private Boolean currentDepthTest = null;
    private Boolean currentDepthWrite = null;
    private Boolean currentColorWrite = null;
    private Boolean currentPolygonOffset = null;
    private Boolean currentPremultipliedAlpha = null;
    private Boolean currentBlendingEnabled = null;
    private Boolean currentStencilTest = null;
    private Boolean currentScissorTest = null;

    /**
     * These start at 0, so a first call asking for 0 is skipped and GL keeps whatever value it
     * had.
     */
    private int currentStencilMask = 0;
    private int currentStencilFunc = 0;
    private int currentStencilRef = 0;
    private int currentStencilFuncMask = 0;
    private int currentStencilFail = 0;
    private int currentStencilZFail = 0;
    private int currentStencilZPass = 0;
    private int currentDepthFunc = 0;

    private float currentPolygonOffsetFactor;
    private float currentPolygonOffsetUnits;

    private final short[] currentScissor = new short[]{0, 0, 0, 0};

    private Material.FaceCulling currentFaceCulling = null;
    private final Viewport currentViewport = new Viewport();
    /**
     * Starts as opaque black, so a first setClearColor(0xFF000000) issues no GL call.
     */
    private int currentClearColor = 0xFF000000;

    private Material.Blending currentBlending = null;

    /**
     * Start of a draw's attribute pass: call this, then enableAttribute for each used attribute,
     * then disableUnusedAttributes.
     */
    public void initAttributes() {
        Arrays.fill(newAttributes, false);
    }

    /**
     * The attribute must be in 0..7, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void enableAttribute(int attribute) {
        newAttributes[attribute] = true;
        if (!enabledAttributes[attribute]) {
            glEnableVertexAttribArray(attribute);
            enabledAttributes[attribute] = true;
        }
    }

    public void disableUnusedAttributes() {
        for (byte i = 0; i < MAX_VERTEX_ATTRIBUTES; i++) {
            // enableAttribute always sets both flags, so a mismatch can only mean enabled before
            // but not requested in this pass.
            if (enabledAttributes[i] != newAttributes[i]) {
                glDisableVertexAttribArray(i);
                enabledAttributes[i] = false;
            }
        }
    }

    /**
     * Only attributes still enabled get divisor 0. This is a GLES 3.0 call.
     */
    public void resetAttributesDivisor() {
        for (byte i = 0; i < MAX_VERTEX_ATTRIBUTES; i++) {
            if (enabledAttributes[i]) {
                glVertexAttribDivisor(i, 0);
            }
        }
    }

    public void setDepthTest(boolean enabled) {
        if (currentDepthTest == null || currentDepthTest != enabled) {
            if (enabled) {
                glEnable(GL_DEPTH_TEST);
                // Enabling also forces LEQUAL, but only when the test actually turns on. A later
                // setDepthFunc call can replace it.
                setDepthFunc(GL_LEQUAL);
            } else {
                glDisable(GL_DEPTH_TEST);
            }
            currentDepthTest = enabled;
        }
    }

    public void setDepthWrite(boolean enabled) {
        if (currentDepthWrite == null || currentDepthWrite != enabled) {
            glDepthMask(enabled);
            currentDepthWrite = enabled;
        }
    }

    public void setDepthFunc(int depthFunc) {
        if (currentDepthFunc != depthFunc) {
            glDepthFunc(depthFunc);
            currentDepthFunc = depthFunc;
        }
    }

    public void setStencilTest(boolean enabled) {
        if (currentStencilTest == null || currentStencilTest != enabled) {
            if (enabled) {
                glEnable(GL_STENCIL_TEST);
            } else {
                glDisable(GL_STENCIL_TEST);
            }
            currentStencilTest = enabled;
        }
    }

    public void setStencilMask(int stencilMask) {
        if (currentStencilMask != stencilMask) {
            glStencilMask(stencilMask);
            currentStencilMask = stencilMask;
        }
    }

    public void setStencilFunc(int stencilFunc, int stencilRef, int stencilMask) {
        if (currentStencilFunc != stencilFunc ||
                currentStencilRef != stencilRef ||
                currentStencilFuncMask != stencilMask) {
            glStencilFunc(stencilFunc, stencilRef, stencilMask);
            currentStencilFunc = stencilFunc;
            currentStencilRef = stencilRef;
            currentStencilFuncMask = stencilMask;
        }
    }

    public void setStencilOp(int stencilFail, int stencilZFail, int stencilZPass) {
        if (currentStencilFail != stencilFail || currentStencilZFail != stencilZFail || currentStencilZPass != stencilZPass) {
            glStencilOp(stencilFail, stencilZFail, stencilZPass);
            currentStencilFail = stencilFail;
            currentStencilZFail = stencilZFail;
            currentStencilZPass = stencilZPass;
        }
    }

    public void setScissorTest(boolean enabled) {
        if (currentScissorTest == null || currentScissorTest != enabled) {
            if (enabled) {
                glEnable(GL_SCISSOR_TEST);
            } else {
                glDisable(GL_SCISSOR_TEST);
            }
            currentScissorTest = enabled;
        }
    }

    public void scissor(int x, int y, int width, int height) {
        if (currentScissor[0] != x ||
                currentScissor[1] != y ||
                currentScissor[2] != width ||
                currentScissor[3] != height) {
            glScissor(x, y, width, height);
            // Values are stored as short. Values outside the short range no longer match on the
            // next call, so glScissor is issued again.
            currentScissor[0] = (short) x;
            currentScissor[1] = (short) y;
            currentScissor[2] = (short) width;
            currentScissor[3] = (short) height;
        }
    }

    public void setColorWrite(boolean enabled) {
        if (currentColorWrite == null || currentColorWrite != enabled) {
            glColorMask(enabled, enabled, enabled, enabled);
            currentColorWrite = enabled;
        }
    }

    public void setBlending(Material.Blending blending, boolean premultipliedAlpha) {
        if (blending == Material.Blending.NONE) {
            if (currentBlendingEnabled == null || currentBlendingEnabled) {
                glDisable(GL_BLEND);
                currentBlendingEnabled = false;
            }
            return;
        }
        if (currentBlendingEnabled == null || !currentBlendingEnabled) {
            glEnable(GL_BLEND);
            currentBlendingEnabled = true;
        }

        // The blend mode and premultiplied flag are kept while blending is off. Switching NONE and
        // then back to the same mode only re-enables GL_BLEND.
        if (currentBlending == null || currentBlending != blending
                || (currentPremultipliedAlpha == null || currentPremultipliedAlpha != premultipliedAlpha)) {
            // With premultiplied alpha the color already carries alpha, so the source color factor
            // is ONE rather than SRC_ALPHA.
            if (premultipliedAlpha) {
                switch (blending) {
                    case NORMAL:
                        glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                        glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                        break;

                    case ADDITIVE:
                        glBlendEquation(GL_FUNC_ADD);
                        glBlendFunc(GL_ONE, GL_ONE);
                        break;

                    case SUBTRACTIVE:
                        glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                        glBlendFuncSeparate(GL_ZERO, GL_ZERO, GL_ONE_MINUS_SRC_COLOR, GL_ONE_MINUS_SRC_ALPHA);
                        break;

                    case MULTIPLY:
                        glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                        glBlendFuncSeparate(GL_ZERO, GL_SRC_COLOR, GL_ZERO, GL_SRC_ALPHA);
                        break;

                    case COPY:
                        glBlendEquation(GL_FUNC_ADD);
                        glBlendFunc(GL_ONE, GL_ZERO);
                        break;
                }
            } else {
                switch (blending) {
                    case NORMAL:
                        glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                        glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                        break;

                    case ADDITIVE:
                        glBlendEquation(GL_FUNC_ADD);
                        glBlendFunc(GL_SRC_ALPHA, GL_ONE);
                        break;

                    case SUBTRACTIVE:
                        glBlendEquation(GL_FUNC_ADD);
                        glBlendFunc(GL_ZERO, GL_ONE_MINUS_SRC_COLOR);
                        break;

                    case MULTIPLY:
                        glBlendEquation(GL_FUNC_ADD);
                        glBlendFunc(GL_ZERO, GL_SRC_COLOR);
                        break;

                    case COPY:
                        glBlendEquation(GL_FUNC_ADD);
                        glBlendFunc(GL_SRC_ALPHA, GL_ZERO);
                        break;
                }
            }
            currentBlending = blending;
            currentPremultipliedAlpha = premultipliedAlpha;
        }
    }

    public void setPolygonOffset(boolean polygonOffset, float factor, float units) {
        if (currentPolygonOffset == null || currentPolygonOffset != polygonOffset) {
            if (polygonOffset) {
                glEnable(GL_POLYGON_OFFSET_FILL);
            } else {
                glDisable(GL_POLYGON_OFFSET_FILL);
            }
            currentPolygonOffset = polygonOffset;
        }
        // Factor and units are cached apart from the enable flag and are sent even when the offset
        // is disabled.
        if (currentPolygonOffsetFactor != factor || currentPolygonOffsetUnits != units) {
            glPolygonOffset(factor, units);
            currentPolygonOffsetFactor = factor;
            currentPolygonOffsetUnits = units;
        }
    }

    public void setFaceCulling(Material.FaceCulling faceCulling) {
        if (currentFaceCulling == null || currentFaceCulling != faceCulling) {
            if (faceCulling != Material.FaceCulling.NONE) {
                glEnable(GL_CULL_FACE);
                // Counterclockwise winding is always the front face. A culling value other than
                // FRONT or BACK enables culling and leaves the cull face as it was.
                glFrontFace(GL_CCW);
                if (faceCulling == Material.FaceCulling.FRONT) {
                    glCullFace(GL_FRONT);
                } else if (faceCulling == Material.FaceCulling.BACK) {
                    glCullFace(GL_BACK);
                }
            } else {
                glFrontFace(GL_CCW);
                glDisable(GL_CULL_FACE);
            }
            currentFaceCulling = faceCulling;
        }
    }

    public void setClearColor(int clearColor) {
        if (currentClearColor != clearColor) {
            // Splits ARGB into 0..1 floats, e.g. 0x80FF0000 gives (1.0, 0.0, 0.0, about 0.502).
            glClearColor(Color.red(clearColor) * (1.0f / 255), Color.green(clearColor) * (1.0f / 255), Color.blue(clearColor) * (1.0f / 255), Color.alpha(clearColor) * (1.0f / 255));
            currentClearColor = clearColor;
        }
    }

    public void viewport(Viewport viewport) {
        // Compared against this object's own Viewport instance, which is updated through copy.
        if (!currentViewport.equals(viewport)) {
            glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
            currentViewport.copy(viewport);
        }
    }

    public void setMaterial(Material material) {
        setDepthTest(material.isDepthTest());
        setDepthWrite(material.isDepthWrite());
        setColorWrite(material.isColorWrite());
        // Non-transparent materials always disable blending, whatever getBlending returns.
        setBlending(material.isTransparent() ? material.getBlending() : Material.Blending.NONE, material.isPremultipliedAlpha());
        setFaceCulling(material.getFaceCulling());
        setPolygonOffset(material.isPolygonOffset(), material.getPolygonOffsetFactor(), material.getPolygonOffsetUnits());
    }

    /**
     * Restores only depth test, depth write and color write. Blending, culling, stencil, scissor
     * and polygon offset keep their last values.
     */
    public void reset() {
        setDepthTest(true);
        setDepthWrite(true);
        setColorWrite(true);
    }
}
