package com.renrolor.markcamera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renrolor.gles.EglCore;
import com.renrolor.gles.FullFrameRect;
import com.renrolor.gles.Texture2dProgram;
import com.renrolor.gles.WindowSurface;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Records the camera texture on its own thread: a context shared with the preview draws each
 * frame, with the overlay, into VideoEncoderCore's input surface. The calls below come from the
 * renderer's GL thread and are handed to the encoder thread as messages.
 */
public class TextureMovieEncoder implements Runnable {
    private static final String TAG = "TextureMovieEncoder";

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;

    /** The camera texture the encoder draws; -1 until the renderer sets it and after a stop. */
    static int mTextureId = -1;
    /** The running recording's core, null when none runs. */
    static VideoEncoderCore encoder_core = null;

    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;
    private FullFrameRect mFullScreen;

    private volatile EncoderHandler mHandler;
    private final Object mReadyFence = new Object();
    private boolean mReady;
    private boolean mRunning;
    Thread tencoder;

    static class EncoderConfig {
        final File mOutputFile;
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final EGLContext mEglContext;

        EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedEglContext) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mEglContext = sharedEglContext;
        }
    }

    /**
     * Starts the encoder thread and asks it to begin. A thread still finishing the previous
     * recording is waited for first, so the new one is not lost.
     */
    public void startRecording(EncoderConfig config) {
        try {
            if (tencoder != null && tencoder.getState() != Thread.State.TERMINATED) tencoder.join();
        } catch (Exception e) {}
        synchronized (mReadyFence) {
            mRunning = true;
            tencoder = new Thread(this, TAG);
            tencoder.start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {}
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /** Asks the thread to finish the file; it ends after that. */
    public void stopRecording() {
        EncoderHandler h = mHandler;
        if (h != null) h.sendMessage(h.obtainMessage(MSG_STOP_RECORDING));
    }

    /** True from startRecording until the encoder thread has ended. */
    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    public void setTextureId(int id) {
        EncoderHandler h = mHandler;
        if (h != null) h.sendMessage(h.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
    }

    /**
     * Call on the renderer's thread after updateTexImage. timestampNanos 0 takes the frame's own
     * time stamp, or the clock when the SurfaceTexture has none.
     */
    public void frameAvailable(SurfaceTexture st, long timestampNanos) {
        EncoderHandler h = mHandler;
        if (h == null) return;
        float[] transform = new float[16];
        st.getTransformMatrix(transform);
        long timestamp = timestampNanos;
        if (timestamp == 0) timestamp = st.getTimestamp();
        if (timestamp == 0) timestamp = System.nanoTime();
        h.sendMessage(h.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform));
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    private static class EncoderHandler extends Handler {
        private final WeakReference<TextureMovieEncoder> mWeakEncoder;

        EncoderHandler(TextureMovieEncoder encoder) {
            mWeakEncoder = new WeakReference<TextureMovieEncoder>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            TextureMovieEncoder encoder = mWeakEncoder.get();
            if (encoder == null) return;
            switch (msg.what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    Looper.myLooper().quit();
                    break;
                case MSG_FRAME_AVAILABLE:
                    long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) msg.obj, timestamp);
                    break;
                case MSG_SET_TEXTURE_ID:
                    mTextureId = msg.arg1;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        try {
            encoder_core = new VideoEncoderCore(config.mWidth, config.mHeight, config.mBitRate, config.mOutputFile);
        } catch (Exception e) {
            // no encoder, microphone or file: this recording ends, and the record button shows it
            Looper.myLooper().quit();
            ((Activity) CameraCaptureActivity.main_context).runOnUiThread(new Runnable() {
                public void run() {
                    if (CameraCaptureActivity.mRecordingEnabled) CameraCaptureActivity.toggle_recording(((Activity) CameraCaptureActivity.main_context).findViewById(R.id.toggleRecording_button));
                }
            });
            return;
        }
        try {
            mEglCore = new EglCore(config.mEglContext, EglCore.FLAG_RECORDABLE);
            mInputWindowSurface = new WindowSurface(mEglCore, encoder_core.getInputSurface());
            mInputWindowSurface.makeCurrent();
            mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        } catch (Exception e) {}
    }

    /** Takes the encoder's pending output, then draws the frame and hands it to the encoder. */
    private void handleFrameAvailable(float[] transform, long timestampNanos) {
        try {
            encoder_core.drainEncoder(false, timestampNanos);
        } catch (Exception e) {}
        try {
            mFullScreen.drawFrame(FullFrameRect.TARGET_ENCODER, mTextureId, transform);
            mInputWindowSurface.setPresentationTime(timestampNanos);
            mInputWindowSurface.swapBuffers();
        } catch (Exception e) {}
    }

    /**
     * encode_video takes one output per call, so the drain repeats until the end-of-stream buffer
     * has come out (at most 100 calls, in case the encoder never gives it).
     */
    private void handleStopRecording() {
        try {
            for (int i = 0; i < 100; i++) {
                encoder_core.drainEncoder(true, 0);
                if ((VideoEncoderCore.mBufferInfo_video.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        } catch (Exception e) {}
        try {
            encoder_core.release();
        } catch (Exception e) {}
        try {
            if (mFullScreen != null) mFullScreen.release(true);
            if (mInputWindowSurface != null) mInputWindowSurface.release();
            if (mEglCore != null) mEglCore.release();
        } catch (Exception e) {}
        mFullScreen = null;
        mInputWindowSurface = null;
        mEglCore = null;
        mTextureId = -1;
        encoder_core = null;
    }
}
