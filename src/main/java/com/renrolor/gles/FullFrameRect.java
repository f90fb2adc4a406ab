package com.renrolor.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera frame over the whole viewport with a Texture2dProgram, then the text overlay
 * (Texture2dProgram.bitmap_finish) as a blended quad in the bottom-left corner. Each GL side (the
 * screen, the encoder) has its own FullFrameRect and its own copy of the overlay texture.
 */
public class FullFrameRect {
    /** drawFrame's first argument: the surface being drawn. */
    public static final int TARGET_SCREEN = 0, TARGET_ENCODER = 1;

    private static final FloatBuffer FULL_RECTANGLE = float_buffer(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });
    private static final FloatBuffer FULL_RECTANGLE_TEX = float_buffer(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });
    // the bitmap's first row is uploaded at t=0, so the quad's top edge takes t=0
    private static final FloatBuffer OVERLAY_TEX = float_buffer(new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
    private static final float[] IDENTITY = new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    /** Width of the screen's viewport at its last draw; the encoder scales the overlay by it. */
    static volatile int screen_width = 0;

    private Texture2dProgram mProgram;
    private boolean overlay_ready = false;
    private int overlay_program = 0;
    private int overlay_texture = 0;
    private Bitmap overlay_uploaded = null;
    private int overlay_w, overlay_h;
    private final FloatBuffer overlay_quad = float_buffer(new float[8]);
    private final int[] viewport = new int[4];

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer float_buffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    /** doEglCleanup false: the context is already gone, so only the references are dropped. */
    public void release(boolean doEglCleanup) {
        if (doEglCleanup) {
            if (mProgram != null) mProgram.release();
            if (overlay_program != 0) GLES20.glDeleteProgram(overlay_program);
            if (overlay_texture != 0) GLES20.glDeleteTextures(1, new int[] { overlay_texture }, 0);
        }
        mProgram = null;
        overlay_ready = false;
        overlay_program = 0;
        overlay_texture = 0;
        overlay_uploaded = null;
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    /** Releases the current program and takes the new one. */
    public void changeProgram(Texture2dProgram program) {
        mProgram.release();
        mProgram = program;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * target: TARGET_SCREEN (0) for the preview, TARGET_ENCODER (1) for the encoder's surface. On
     * the screen the overlay is drawn at its pixel size; on the encoder it is scaled so it covers
     * the same share of the frame width as on the screen.
     */
    public void drawFrame(int target, int textureId, float[] texMatrix) {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int vw = viewport[2], vh = viewport[3];
        if (target == TARGET_SCREEN && vw > 0) screen_width = vw;
        mProgram.draw(texMatrix, FULL_RECTANGLE, FULL_RECTANGLE_TEX, textureId, vw > 0 ? 1f / vw : 0f, vh > 0 ? 1f / vh : 0f);
        draw_overlay(target, vw, vh);
    }

    private void draw_overlay(int target, int vw, int vh) {
        if (!overlay_ready) {
            overlay_ready = true;
            overlay_program = Texture2dProgram.create_program(Texture2dProgram.VERTEX_SHADER, Texture2dProgram.FRAGMENT_SHADER_2D);
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            overlay_texture = tex[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlay_texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // upload only when create_bitmap handed over a new bitmap
        synchronized (Texture2dProgram.overlay_lock) {
            Bitmap b = Texture2dProgram.bitmap_finish;
            if (b != overlay_uploaded) {
                overlay_uploaded = b;
                if (b != null && !b.isRecycled()) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlay_texture);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
                    overlay_w = b.getWidth();
                    overlay_h = b.getHeight();
                }
            }
            if (b == null || b.isRecycled()) return;
        }
        if (vw <= 0 || vh <= 0) return;

        float scale = 1f;
        if (target == TARGET_ENCODER && screen_width > 0) scale = (float) vw / screen_width;
        float margin = 0.02f * vw;
        float x0 = -1f + 2f * margin / vw, y0 = -1f + 2f * margin / vh;
        float x1 = x0 + 2f * overlay_w * scale / vw, y1 = y0 + 2f * overlay_h * scale / vh;
        overlay_quad.put(0, x0).put(1, y0).put(2, x1).put(3, y0).put(4, x0).put(5, y1).put(6, x1).put(7, y1);

        int pos = GLES20.glGetAttribLocation(overlay_program, "aPosition");
        int coord = GLES20.glGetAttribLocation(overlay_program, "aTextureCoord");
        GLES20.glUseProgram(overlay_program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlay_texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(overlay_program, "uTexMatrix"), 1, false, IDENTITY, 0);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 8, overlay_quad);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 8, OVERLAY_TEX);
        // Android bitmaps are premultiplied
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
