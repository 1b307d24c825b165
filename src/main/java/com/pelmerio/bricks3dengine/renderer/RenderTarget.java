package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Format;

/**
 * A framebuffer that draws into this texture, with a depth renderbuffer or a sampleable
 * DepthTexture. The GL objects are made when it is first bound for drawing; set the format and
 * buffers before that.
 */
public class RenderTarget extends DataTexture {
    public enum Attachment {DEPTH}

    protected int framebufferId;
    private int depthBufferId;
    private boolean useColorBuffer = true;
    private boolean useDepthBuffer = true;
    private DepthTexture depthTexture;

    public RenderTarget(int width, int height) {
        super(null, width, height, Format.RGBA8);
    }

    public void setUseColorBuffer(boolean useColorBuffer) {
        this.useColorBuffer = useColorBuffer;
    }

    public void setUseDepthBuffer(boolean useDepthBuffer) {
        this.useDepthBuffer = useDepthBuffer;
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    /**
     * Depth goes into this texture instead of a renderbuffer.
     */
    public void setDepthTexture(DepthTexture depthTexture) {
        this.depthTexture = depthTexture;
    }

    @Override
    public boolean isGenerateMipmaps() {
        return false;
    }

    /**
     * Binds the framebuffer for drawing, creating it on first use.
     */
    public void bind() {
        if (framebufferId == 0) {
            int[] id = new int[1];
            GLES20.glGenFramebuffers(1, id, 0);
            framebufferId = id[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            if (useColorBuffer) attachColor();
            if (depthTexture != null) {
                GLTextures.uploadTexture(depthTexture, 0);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTexture.textureId, 0);
            } else if (useDepthBuffer) {
                GLES20.glGenRenderbuffers(1, id, 0);
                depthBufferId = id[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBufferId);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, getWidth(), getHeight());
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBufferId);
            }
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete framebuffer 0x" + Integer.toHexString(status));
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        }
    }

    /**
     * Allocates this texture and attaches it as the colour buffer.
     */
    protected void attachColor() {
        GLTextures.uploadTexture(this, 0);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    /**
     * Tells GL the attachment's contents are no longer needed, which saves tiled GPUs writing
     * them back. GLES 3 only; the framebuffer is bound.
     */
    public void invalidate(Attachment attachment) {
        if (!GLCapabilities.supportsGLES3 || framebufferId == 0) return;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES30.glInvalidateFramebuffer(GLES20.GL_FRAMEBUFFER, 1, new int[]{GLES20.GL_DEPTH_ATTACHMENT}, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (framebufferId != 0) GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        if (depthBufferId != 0) GLES20.glDeleteRenderbuffers(1, new int[]{depthBufferId}, 0);
        framebufferId = depthBufferId = 0;
        if (depthTexture != null) depthTexture.onDestroy();
    }
}
