/*
 * Rendering starts from two events in either order, init and the arrival of the surface texture,
 * and start creates the render thread only once both have happened. The view and its RenderThread
 * share pending requests, the surface size and a finish flag through the thread's monitor. Resizes
 * and render requests are handed to the running thread, and destroying the surface texture stops
 * and joins it. The thread owns all EGL state, setting it up before its loop and tearing it down
 * after, so every GL call runs on it.
 */
package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * A GLRenderer in a TextureView, which can sit inside dialogs and scroll with other views. Once
 * init has been called and the view's surface texture is available, a thread of its own makes an
 * EGL window surface on it and drives the renderer: every frame when rendering continuously,
 * otherwise on requestRender.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private final GLRenderer renderer;
    private boolean antialias;
    private int antialiasSamples = 4;
    private boolean renderContinuously = true;
    private boolean initialized;
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    private RenderThread thread;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new GLRenderer(context);
        setSurfaceTextureListener(this);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public void setAntialiasSamples(int antialiasSamples) {
        this.antialiasSamples = antialiasSamples;
    }

    public void setRenderContinuously(boolean renderContinuously) {
        this.renderContinuously = renderContinuously;
        // The render thread checks renderContinuously only when it wakes, so switching to
        // continuous mode needs this call to end a pending wait.
        requestRender();
    }

    /**
     * Starts rendering once the surface texture is there; configure the view before.
     */
    public void init() {
        // If the surface texture is already available, rendering begins here; otherwise
        // onSurfaceTextureAvailable begins it.
        initialized = true;
        start();
    }

    public synchronized void requestRender() {
        if (thread != null) thread.requestRender();
    }

    private synchronized void start() {
        // The null check on thread keeps a second call from starting a second render thread on the
        // same surface.
        if (initialized && surfaceTexture != null && thread == null) {
            thread = new RenderThread(surfaceTexture, surfaceWidth, surfaceHeight);
            thread.start();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        surfaceWidth = width;
        surfaceHeight = height;
        start();
    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // Before the thread exists, only the stored size changes, and a thread started later picks
        // it up.
        if (thread != null) thread.resize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        RenderThread finishing;
        // The thread is detached under the lock but finished outside it, so the view's
        // synchronized methods are not blocked while it tears down EGL.
        synchronized (this) {
            finishing = thread;
            thread = null;
            surfaceTexture = null;
        }
        if (finishing != null) finishing.finish();
        // The join in finish has already happened, so the render thread no longer uses the texture
        // when the view releases it after this true.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class RenderThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private int width;
        private int height;
        /**
         * Starting true makes the first pass call onSurfaceChanged with the size given at
         * creation.
         */
        private boolean sizeChanged = true;
        /**
         * Starting true draws one frame even when rendering is not continuous.
         */
        private boolean renderRequested = true;
        private boolean finished;

        private RenderThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView");
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
        }

        private synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        private synchronized void resize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            requestRender();
        }

        private void finish() {
            synchronized (this) {
                finished = true;
                notifyAll();
            }
            // If this thread is interrupted, the flag is set again and the call returns without
            // waiting for teardown.
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig config = chooseConfig(display);
            EGLContext context = GLPixelBuffer.createContext(display, config);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, config, surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            renderer.onSurfaceCreated(null, null);
            while (true) {
                boolean changed;
                int w, h;
                synchronized (this) {
                    // In continuous mode this loop never waits, so each pass draws a frame right
                    // after the last swap.
                    while (!finished && !renderRequested && !renderContinuously) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt is treated like finish, so the loop exits and EGL is
                            // still torn down.
                            finished = true;
                        }
                    }
                    if (finished) break;
                    // The size is copied under the lock and drawing happens outside it. A resize
                    // during a frame sets sizeChanged again and is applied on the next pass.
                    renderRequested = false;
                    changed = sizeChanged;
                    sizeChanged = false;
                    w = width;
                    h = height;
                }
                if (changed) renderer.onSurfaceChanged(null, w, h);
                renderer.onDrawFrame(null);
                EGL14.eglSwapBuffers(display, surface);
            }
            // The renderer is destroyed while its context is still current, before the surface and
            // context go.
            renderer.onDestroy();
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }

        private EGLConfig chooseConfig(EGLDisplay display) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // With antialias on and 4 samples, the configs tried are 4 samples and then none. With
            // it off, only the single-sample config is tried.
            for (int samples : antialias ? new int[]{antialiasSamples, 0} : new int[]{0}) {
                EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_STENCIL_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                        EGL14.EGL_SAMPLES, samples, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
                // A count of 0 means no config matched, so the next sample count is tried.
                if (count[0] > 0) break;
            }
            return configs[0];
        }
    }
}
