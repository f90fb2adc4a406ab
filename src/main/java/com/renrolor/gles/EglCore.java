/*
 * Sets up an EGL display, an RGBA8888 config that can render GLES 2.0 (optionally marked
 * recordable) and a context that shares objects with a given context, then creates, binds, swaps
 * and time-stamps window surfaces on that display. The constructor must finish before any surface
 * method, because each one passes mEGLDisplay, mEGLConfig and mEGLContext to EGL14. release() puts
 * the three fields back to their empty values, after which the surface methods hand EGL_NO_DISPLAY
 * to EGL. Under EGL's rules the context draws only on the thread that made it current through
 * makeCurrent.
 */
package com.renrolor.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL14 display and a GLES 2.0 context, shared with another context (the preview's) so the
 * camera texture can be drawn from the encoder's thread.
 */
public final class EglCore {
    private static final String TAG = "EglCore";

    /** Asks for a config the video encoder's surface can take. */
    public static final int FLAG_RECORDABLE = 0x01;

    /**
     * These start as EGL's empty values so release() can tell whether a display was ever set up.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig = null;

    public EglCore(EGLContext sharedContext, int flags) {
        // A null shared context becomes EGL_NO_CONTEXT, so the new context then shares objects
        // with no other.
        if (sharedContext == null) sharedContext = EGL14.EGL_NO_CONTEXT;
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) throw new RuntimeException("no EGL14 display");
        int[] version = new int[2];
        // The major and minor version land in version[0] and version[1]; nothing reads them
        // afterwards.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            // Reset before throwing so a later release() skips teardown of a display that never
            // initialised.
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("eglInitialize failed");
        }

        // EGL_NONE ends the list, so the spare pair (EGL_NONE, 0) before the final EGL_NONE
        // normally ends it early and is ignored.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,      // room for EGL_RECORDABLE_ANDROID
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            // With 13 entries, length - 3 and length - 2 are indexes 10 and 11, the spare pair,
            // which becomes EGL_RECORDABLE_ANDROID, 1 while index 12 stays the terminator.
            attribs[attribs.length - 3] = EGLExt.EGL_RECORDABLE_ANDROID;
            attribs[attribs.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for; a call that succeeds but matches nothing also throws.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] < 1) {
            throw new RuntimeException("no RGBA8888 ES2 EGL config");
        }
        mEGLConfig = configs[0];

        int[] context_attribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, context_attribs, 0);
        // Checked before the null test so a failed creation throws with the EGL error code in its
        // message and in the log.
        check_egl_error("eglCreateContext");
        if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) throw new RuntimeException("no EGL context");
    }

    /**
     * Drops the context and the display reference. Return values are not checked: there is
     * nothing left to do when one of these fails.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first keeps the context from being current on this thread while it is
            // destroyed.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            // Android counts eglInitialize calls, so this ends only our reference
            EGL14.eglTerminate(mEGLDisplay);
        }
        // The fields are reset even when nothing was torn down, so a second release() does
        // nothing.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /** surface: a Surface or SurfaceTexture. */
    EGLSurface createWindowSurface(Object surface) {
        int[] surface_attribs = { EGL14.EGL_NONE };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surface_attribs, 0);
        check_egl_error("eglCreateWindowSurface");
        if (eglSurface == null) throw new RuntimeException("no window surface");
        return eglSurface;
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /** nsecs becomes the frame's time stamp in the encoder. */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // The stamp applies to the frame handed over by the next swapBuffers, so this call comes
        // before it.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    private void check_egl_error(String msg) {
        // eglGetError returns and clears this thread's last error, so it must follow the checked
        // call with no other EGL call between.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Log.e(TAG, msg + ": EGL error 0x" + Integer.toHexString(error));
            throw new RuntimeException(msg + ": EGL error 0x" + Integer.toHexString(error));
        }
    }
}
