package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The 3D view: a GLSurfaceView whose GL thread drives a GLRenderer. Configure antialiasing and
 * the render mode, then call init. Events queued here run on the GL thread at the start of the
 * next frame, which they request.
 */
public class GLView extends GLSurfaceView {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final GLRenderer renderer;
    private boolean antialias;
    private int antialiasSamples = 4;
    private boolean renderContinuously = true;
    private boolean initialized;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new GLRenderer(context);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    /**
     * Multisampling, when the device has a matching config; set before init.
     */
    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public void setAntialiasSamples(int antialiasSamples) {
        this.antialiasSamples = antialiasSamples;
    }

    public boolean isRenderContinuously() {
        return renderContinuously;
    }

    /**
     * Continuous rendering draws every frame; otherwise frames are drawn on requestRender.
     */
    public void setRenderContinuously(boolean renderContinuously) {
        this.renderContinuously = renderContinuously;
        if (initialized) setRenderMode(renderContinuously ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Chooses the EGL config and context (GLES 3 where there is one) and starts the GL thread.
     */
    public void init() {
        setEGLContextFactory(new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE});
                if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                    context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
                }
                return context;
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                egl.eglDestroyContext(display, context);
            }
        });
        setEGLConfigChooser((egl, display) -> {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (antialias) {
                egl.eglChooseConfig(display, configAttributes(antialiasSamples), configs, 1, count);
                if (count[0] > 0) return configs[0];
            }
            egl.eglChooseConfig(display, configAttributes(0), configs, 1, count);
            return configs[0];
        });
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        initialized = true;
        setRenderContinuously(renderContinuously);
    }

    private static int[] configAttributes(int samples) {
        return new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples, EGL10.EGL_NONE};
    }

    /**
     * Runs the event on the GL thread at the start of the next frame, and asks for that frame.
     */
    @Override
    public void queueEvent(Runnable event) {
        renderer.runOnBeginDrawFrame(event);
        if (initialized) requestRender();
    }

    public Bitmap generateBitmap() {
        return generateBitmap(getWidth(), getHeight());
    }

    /**
     * Draws a frame and returns it scaled to width x height; a height of 0 keeps the aspect ratio.
     * On the GL thread the frame is drawn at once; from another thread this waits for the GL
     * thread to draw it (at most 10 s, then null).
     */
    public Bitmap generateBitmap(int width, int height) {
        Bitmap[] frame = new Bitmap[1];
        if (renderer.isGLThread()) {
            renderer.onDrawFrame(null);
            frame[0] = GLPixelBuffer.readPixels(renderer.viewport.width, renderer.viewport.height);
        } else {
            CountDownLatch drawn = new CountDownLatch(1);
            renderer.runOnBeginDrawFrame(() -> renderer.runOnEndDrawFrame(() -> {
                frame[0] = GLPixelBuffer.readPixels(renderer.viewport.width, renderer.viewport.height);
                drawn.countDown();
            }));
            if (initialized) requestRender();
            try {
                if (!drawn.await(10, TimeUnit.SECONDS)) return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (width <= 0 || frame[0].getWidth() == 0) return frame[0];
        if (height <= 0) height = Math.max(1, Math.round((float) width * frame[0].getHeight() / frame[0].getWidth()));
        return Bitmap.createScaledBitmap(frame[0], width, height, true);
    }
}
