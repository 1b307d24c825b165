package com.pelmerio.bricks3dengine.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work with its result handed back on the UI thread. onPreLoad runs at once on the
 * calling thread, onLoad on a worker thread, and onPostLoad on the UI thread with what onLoad
 * returned.
 *
 * @param <P> Type of the parameters given to load.
 * @param <R> Type of the result.
 */
public abstract class AsyncLoader<P, R> {
    /**
     * One worker, so loads run one after the other in the order they were started, as scene
     * changing loads expect.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncLoader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private volatile boolean interrupted = false;
    private Thread thread;

    public abstract R onLoad(P... params);

    public void onPreLoad() {
    }

    public void onPostLoad(R result) {
    }

    @SafeVarargs
    public final void load(P... params) {
        onPreLoad();
        executor.execute(() -> {
            synchronized (this) {
                thread = Thread.currentThread();
            }
            R result = null;
            try {
                if (!interrupted) result = onLoad(params);
            } finally {
                // Under the lock, so that interrupt() cannot reach the worker once it moved on;
                // the flag is cleared so the next load starts clean.
                synchronized (this) {
                    thread = null;
                    Thread.interrupted();
                }
            }
            final R postResult = result;
            uiHandler.post(() -> {
                // An interrupted loader drops its result; the views it was meant for are reused.
                if (!interrupted) onPostLoad(postResult);
            });
        });
    }

    /**
     * Asks the loader to stop: onPostLoad is not called anymore, and blocking work in onLoad is
     * interrupted.
     */
    public synchronized void interrupt() {
        interrupted = true;
        if (thread != null) thread.interrupt();
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Runs a listener as a loader: onPreLoad now, onLoad in the background and onPostLoad on the
     * UI thread.
     */
    public static void load(final OnLoadListener listener) {
        new AsyncLoader<Void, Void>() {
            @Override
            public Void onLoad(Void... params) {
                listener.onLoad();
                return null;
            }

            @Override
            public void onPreLoad() {
                listener.onPreLoad();
            }

            @Override
            public void onPostLoad(Void result) {
                listener.onPostLoad();
            }
        }.load();
    }

    public interface OnLoadListener {
        void onPreLoad();

        void onLoad();

        void onPostLoad();
    }
}
