// Stands in for the display side of GLSurfaceView's GL thread: on the phone that thread gets a
// surface and calls the renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame. Under
// Robolectric the thread runs queueEvent runnables but never gets a surface, so these helpers
// queue the renderer calls on it (CameraCaptureActivity.mGLView) and wait for them.
package com.renrolor.markcamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GlHost {
    /** The camera delivers about 30 frames a second, and the renderer draws when one arrives. */
    static final long FRAME_INTERVAL_MS = 33;

    /**
     * The surface appears: onSurfaceCreated and onSurfaceChanged on the GL thread, then the main
     * looper runs, so CameraHandler takes the SurfaceTexture (message 0). Call on the main thread.
     */
    public static void start_surface(final int width, final int height) {
        run_on_gl(new Runnable() {
            public void run() {
                CameraCaptureActivity.mRenderer.onSurfaceCreated(null, null);
                CameraCaptureActivity.mRenderer.onSurfaceChanged(null, width, height);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** n camera frames drawn, each queued as its own event, FRAME_INTERVAL_MS apart. */
    public static void draw_frames(int n) {
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {}
            }
            run_on_gl(new Runnable() {
                public void run() {
                    CameraCaptureActivity.mRenderer.onDrawFrame(null);
                }
            });
        }
    }

    /** Runs r on the GL thread and waits (10 s at most) until it has run. */
    public static void run_on_gl(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        CameraCaptureActivity.mGLView.queueEvent(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread did not run the event");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
