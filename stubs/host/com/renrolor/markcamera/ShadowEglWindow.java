// Stands in for the phone's EGL window surfaces on a Surface: on the phone eglSwapBuffers queues the
// drawn frame to the Surface's consumer. Robolectric's ShadowEGL14 (kept for everything else) only
// returns true, so this one remembers which Surface each window surface was made on and reports
// every swap to ShadowSurfaceEncoder, the encoder reading that Surface.
package com.renrolor.markcamera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class ShadowEglWindow extends ShadowEGL14 {
    /** ShadowEGL14's surfaces all carry the same handle, so they are told apart by identity. */
    static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Surface>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attrib_list, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attrib_list, offset);
        if (win instanceof Surface) windows.put(surface, (Surface) win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface win = windows.get(surface);
        if (win != null) ShadowSurfaceEncoder.frame_swapped(win);
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface);
        return true;
    }
}
