package com.belratix.host;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Host stand-in (not part of the game): a Robolectric shadow of android.opengl.GLSurfaceView,
 * installed with {@code @Config(shadows = ShadowGLThread.class)} by the start and the tests only.
 * Under Robolectric a surface view never gets a surface, so the view's GL thread would wait
 * forever. This shadow plays that thread's part: from setRenderer on it runs queued events on its
 * own thread; once the view is attached and has a size it creates a stand-in context
 * ({@link StandInGL}) and calls onSurfaceCreated, onSurfaceChanged (again on every size change) and
 * onDrawFrame, continuously at most 60 times a second: the app sets no other render mode, so
 * requestRender has nothing to add. onPause releases the surface, and the context too unless the
 * view preserves it (so onResume calls onSurfaceCreated again with a fresh context); detaching the
 * view from its window ends the thread, and attaching it again starts a new one, as the platform's
 * view does.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowSurfaceView {
    private static final long FRAME_MILLIS = 16;
    private static final Set<Worker> running = new CopyOnWriteArraySet<Worker>();
    private static volatile Throwable failure;

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private Worker worker;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        worker = new Worker(view, renderer);
        worker.attached = view.isAttachedToWindow();
        worker.start();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                if (!worker.isAlive()) {
                    // Attached again after a detach: a new thread with a new context.
                    worker = new Worker(view, ShadowGLThread.this.renderer);
                    worker.start();
                }
                worker.setAttached(true);
            }

            public void onViewDetachedFromWindow(View v) {
                worker.exitAndWait();
            }
        });
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) throw new IllegalArgumentException("r must not be null");
        worker.queue(r);
    }

    @Implementation
    protected void onPause() {
        worker.setPaused(true);
    }

    @Implementation
    protected void onResume() {
        worker.setPaused(false);
    }

    /** The first exception a renderer or queued event threw on a stand-in GL thread, or null. */
    public static Throwable failure() {
        return failure;
    }

    /** Ends every stand-in GL thread (a test's or the start's teardown) and forgets any failure. */
    public static void stopAll() {
        for (Worker w : running) w.exitAndWait();
        failure = null;
    }

    /** The GL thread of one attachment of the view. Its fields are guarded by itself. */
    private static final class Worker extends Thread {
        private final GLSurfaceView view;
        private final GLSurfaceView.Renderer renderer;
        private final List<Runnable> events = new ArrayList<Runnable>();
        private boolean attached;
        private boolean paused;
        private boolean exit;

        Worker(GLSurfaceView view, GLSurfaceView.Renderer renderer) {
            super("GLThread (host stand-in)");
            setDaemon(true);
            this.view = view;
            this.renderer = renderer;
            running.add(this);
        }

        synchronized void queue(Runnable r) {
            events.add(r);
            notifyAll();
        }

        synchronized void setPaused(boolean p) {
            paused = p;
            notifyAll();
        }

        synchronized void setAttached(boolean a) {
            attached = a;
            notifyAll();
        }

        void exitAndWait() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            if (Thread.currentThread() != this) {
                try {
                    join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            try {
                loop();
            } catch (Throwable t) {
                // On a device this ends the process; here it is kept for the start and the tests.
                if (failure == null) failure = t;
                t.printStackTrace();
            } finally {
                running.remove(this);
            }
        }

        private void loop() throws InterruptedException {
            GL10 gl = null;
            boolean haveSurface = false;
            int width = 0;
            int height = 0;
            while (true) {
                Runnable event = null;
                boolean created = false;
                boolean changed = false;
                synchronized (this) {
                    while (true) {
                        if (exit) return;
                        // Queued events run first, whether or not there is a surface, as on the platform.
                        if (!events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        if (paused) {
                            haveSurface = false;
                            if (!view.getPreserveEGLContextOnPause()) gl = null;
                        }
                        int w = view.getWidth();
                        int h = view.getHeight();
                        if (!paused && attached && w > 0 && h > 0) {
                            if (gl == null) {
                                gl = StandInGL.create();
                                created = true;
                            }
                            if (!haveSurface || w != width || h != height) {
                                haveSurface = true;
                                width = w;
                                height = h;
                                changed = true;
                            }
                            break;
                        }
                        // The view's size is polled: a surface view hears of size changes from its surface.
                        wait(FRAME_MILLIS);
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (created) renderer.onSurfaceCreated(gl, new EGLConfig() {});
                if (changed) renderer.onSurfaceChanged(gl, width, height);
                renderer.onDrawFrame(gl);
                // The swap waits for the display's next refresh (real time, not the looper's clock).
                Thread.sleep(FRAME_MILLIS);
            }
        }
    }
}
