package com.renrolor.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface (here the video encoder's input), drawn with an EglCore's
 * context.
 */
public class WindowSurface {
    private EglCore mEglCore;
    private EGLSurface mEGLSurface;

    public WindowSurface(EglCore eglCore, Surface surface) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /** Hands the drawn frame to the surface's consumer. */
    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    public void release() {
        if (mEGLSurface != null) mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = null;
    }
}
