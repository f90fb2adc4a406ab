/*
 * Compiles a GLES 2.0 program that draws the camera's external (OES) texture over a quad, choosing
 * one of three fragment shaders by ProgramType and holding the kernel and colour-adjust values the
 * filter shader reads. draw() binds the program, texture, matrix and vertex arrays, uploads the
 * kernel uniforms only for the filter shader, draws a four-vertex strip and unbinds everything
 * again. The static create_bitmap renders up to three text lines into a reused working bitmap and
 * publishes a copy as bitmap_finish under overlay_lock, recycling the copy it replaces.
 * create_program, VERTEX_SHADER and FRAGMENT_SHADER_2D are also used to build the overlay's plain
 * 2D program.
 */
package com.renrolor.gles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.renrolor.markcamera.CameraCaptureActivity;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * One GLES 2.0 program that draws the camera's external (OES) texture: as it is, as luminance, or
 * through a 3x3 kernel. The static part holds the text overlay that the screen and the encoder
 * draw over each frame.
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";

    public enum ProgramType { TEXTURE_EXT, TEXTURE_EXT_BW, TEXTURE_EXT_FILT }

    /**
     * Positions pass through untransformed, so quad vertices are already in clip space (-1 to 1
     * for a full frame); only texture coordinates go through uTexMatrix.
     */
    static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * samplerExternalOES needs the GL_OES_EGL_image_external directive at the top of every shader
     * that samples the camera texture.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Rec. 601 luma weights.
    private static final String FRAGMENT_SHADER_EXT_BW =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    vec4 tc = texture2D(sTexture, vTextureCoord);\n" +
            "    float y = dot(tc.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    gl_FragColor = vec4(y, y, y, 1.0);\n" +
            "}\n";

    // Weighted sum of the 3x3 neighbourhood, plus the colour adjust.
    private static final String FRAGMENT_SHADER_EXT_FILT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float uKernel[9];\n" +
            "uniform vec2 uTexOffset[9];\n" +
            "uniform float uColorAdjust;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
            "    }\n" +
            "    sum += uColorAdjust;\n" +
            "    gl_FragColor = vec4(sum.rgb, 1.0);\n" +
            "}\n";

    /** The overlay quad: a plain 2D texture with premultiplied alpha. */
    static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Kept so callers can ask which shader this program was built with.
     */
    private final ProgramType mProgramType;
    /**
     * 0 when compiling or linking failed; release() sets it to -1.
     */
    private int mProgramHandle;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    /**
     * These stay -1 unless the filter shader is used, and draw() relies on muKernelLoc >= 0 to
     * decide whether to upload the kernel.
     */
    private int muKernelLoc = -1;
    private int muTexOffsetLoc = -1;
    private int muColorAdjustLoc = -1;
    /**
     * Nine weights row by row; mTexOffset holds the nine matching (s, t) pairs, 18 floats, rebuilt
     * on each draw.
     */
    private final float[] mKernel = new float[9];
    private final float[] mTexOffset = new float[18];
    private float mColorAdjust;

    // ---- overlay, shared by every program and both GL sides ----
    public static Bitmap bitmap, bitmap_finish;
    /**
     * Created on the first create_bitmap and kept, so the typeface loads once; its text size is
     * set again on every call.
     */
    public static Paint paint;
    /**
     * The activity sets it when an overlay setting changes; create_bitmap clears it at the end of
     * a run that does not throw.
     */
    public static boolean create_bitmap_force_reset = false;
    /** Guards bitmap_finish between create_bitmap (main thread) and the GL uploads. */
    static final Object overlay_lock = new Object();
    /** Text size in pixels for a 1080-wide layout. */
    static final float TEXT_SIZE = 48f;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
        String fragment = FRAGMENT_SHADER_EXT;
        if (programType == ProgramType.TEXTURE_EXT_BW) fragment = FRAGMENT_SHADER_EXT_BW;
        else if (programType == ProgramType.TEXTURE_EXT_FILT) fragment = FRAGMENT_SHADER_EXT_FILT;
        mProgramHandle = create_program(VERTEX_SHADER, fragment);
        // A failed build is logged rather than thrown, so construction always completes.
        if (mProgramHandle == 0) Log.w(TAG, "no program for " + programType);

        // The names must match the shader sources above; a name the GL cannot find gives -1.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        // Only the filter shader declares these three uniforms; the starting kernel has its single
        // 1 at index 4, the centre tap, so each pixel is copied unchanged.
        if (programType == ProgramType.TEXTURE_EXT_FILT) {
            muKernelLoc = GLES20.glGetUniformLocation(mProgramHandle, "uKernel");
            muTexOffsetLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexOffset");
            muColorAdjustLoc = GLES20.glGetUniformLocation(mProgramHandle, "uColorAdjust");
            // identity until setKernel
            setKernel(new float[] { 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f }, 0f);
        }
    }

    /** Compiles and links; 0 (logged) when the GL gives no program. */
    static int create_program(String vertex, String fragment) {
        // Both shaders are built before the program exists, and either comes back 0 when its
        // compile fails.
        int vs = load_shader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = load_shader(GLES20.GL_FRAGMENT_SHADER, fragment);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Log.w(TAG, "glCreateProgram gave 0");
            return 0;
        }
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        // glLinkProgram reports nothing itself, so the link status is read back; a failed program
        // is deleted and 0 returned.
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.w(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns a compiled shader handle, or 0 after logging the compile log and deleting the
     * shader.
     */
    private static int load_shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.w(TAG, "glCreateShader gave 0");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.w(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }

    /** Needs the context the program was made in to be current. */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /** A GL_TEXTURE_EXTERNAL_OES texture for a SurfaceTexture. */
    public int createTextureObject() {
        // Bound to GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture streams into, with linear
        // filtering and edge clamping so kernel taps past the border repeat the edge pixel.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texId;
    }

    /** The kernel is read row by row, top-left first; colorAdj is added to each channel. */
    public void setKernel(float[] values, float colorAdj) {
        // Exactly nine values are copied: a shorter array throws IndexOutOfBoundsException and
        // extra entries are ignored.
        System.arraycopy(values, 0, mKernel, 0, 9);
        mColorAdjust = colorAdj;
    }

    /**
     * Draws the external texture over the quad. texelW/texelH are one output pixel in texture
     * coordinates, used by the kernel's neighbour offsets.
     */
    void draw(float[] texMatrix, FloatBuffer vertexBuffer, FloatBuffer texBuffer, int textureId, float texelW, float texelH) {
        // Program 0 and texture 0 are bound again on return, so a caller drawing afterwards binds
        // its own state.
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Stride 8 bytes is two floats per vertex, matching the x,y pairs in both buffers.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        // Rebuilt on every draw because texelW and texelH follow the current viewport. Example
        // with texelW = 1/1080 and texelH = 1/1920: the first pair (dx = -1, dy = -1) is (-1/1080,
        // +1/1920), the top-left neighbour, and index 4 is (0, 0), the centre.
        if (muKernelLoc >= 0) {
            int k = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // texture t grows upwards, kernel rows go downwards
                    mTexOffset[k++] = dx * texelW;
                    mTexOffset[k++] = -dy * texelH;
                }
            }
            // One call each sends nine floats to uKernel and nine vec2 values to uTexOffset.
            GLES20.glUniform1fv(muKernelLoc, 9, mKernel, 0);
            GLES20.glUniform2fv(muTexOffsetLoc, 9, mTexOffset, 0);
            GLES20.glUniform1f(muColorAdjustLoc, mColorAdjust);
        }
        // Four vertices as a triangle strip cover the quad with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Renders the overlay lines into bitmap, then hands a copy over as bitmap_finish. Line 0 is
     * the time, line 1 the position (only with show_latlon), line 2 the address (only with
     * show_location_string); empty lines are skipped. mode 1 puts a dark outline under the white
     * text so it reads on any frame; 0 draws the white text alone.
     */
    public static void create_bitmap(String[] lines, int mode) {
        // Any failure, such as an unloadable font or a missing context, is swallowed; the previous
        // bitmap_finish then stays and create_bitmap_force_reset stays set.
        try {
            if (paint == null) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                Typeface face = null;
                try {
                    // A blank or unset font name, or an asset that fails to load, falls back to
                    // the bold default face.
                    String font = CameraCaptureActivity.timestamp_font;
                    if (font != null && font.trim().length() > 0) {
                        face = Typeface.createFromAsset(CameraCaptureActivity.main_context.getAssets(), "fonts/" + font + ".ttf");
                    }
                } catch (Exception e) {}
                if (face == null) face = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                p.setTypeface(face);
                paint = p;
            }
            // The size scales with screen_size_ratio: 48 px at ratio 1.0, 24 px at 0.5.
            paint.setTextSize(TEXT_SIZE * CameraCaptureActivity.screen_size_ratio);

            ArrayList<String> shown = new ArrayList<String>();
            for (int i = 0; i < lines.length && i < 3; i++) {
                if (lines[i] == null || lines[i].trim().length() == 0) continue;
                if (i == 1 && !CameraCaptureActivity.show_latlon) continue;
                if (i == 2 && !CameraCaptureActivity.show_location_string) continue;
                shown.add(lines[i]);
            }

            // Stays null when no line is shown, which clears bitmap_finish so nothing is drawn
            // over the frame.
            Bitmap done = null;
            if (shown.size() > 0) {
                // The outline width is an eighth of the text size and also pads every side.
                // Example: size 48 gives 6 px; two lines at most 300 px wide with line height 56
                // give a 312 x 124 bitmap.
                float outline = paint.getTextSize() / 8f;
                Paint.FontMetrics fm = paint.getFontMetrics();
                float line_h = fm.descent - fm.ascent;
                float text_w = 0;
                for (String s : shown) text_w = Math.max(text_w, paint.measureText(s));
                int w = (int) Math.ceil(text_w + 2 * outline);
                int h = (int) Math.ceil(shown.size() * line_h + 2 * outline);

                // The working bitmap is reused only while usable and of the same size; a reused
                // one is cleared to transparent so old text does not show through.
                Bitmap work = bitmap;
                if (work == null || work.isRecycled() || work.getWidth() != w || work.getHeight() != h) {
                    work = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    work.eraseColor(Color.TRANSPARENT);
                }
                bitmap = work;
                Canvas canvas = new Canvas(work);
                for (int i = 0; i < shown.size(); i++) {
                    // y is the baseline: ascent is negative, so subtracting it puts the first
                    // line's top at the padding, and each later line moves down by line_h.
                    float y = outline + i * line_h - fm.ascent;
                    // The dark stroke is drawn first so the white fill covers its inner half.
                    if (mode == 1) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(outline);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setColor(0xC0000000);
                        canvas.drawText(shown.get(i), outline, y, paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(shown.get(i), outline, y, paint);
                }
                // A copy is published so the next call can draw into bitmap while a GL side may
                // still upload bitmap_finish.
                done = work.copy(Bitmap.Config.ARGB_8888, false);
            }

            Bitmap old;
            // The swap happens under the lock so an upload reads either the old reference or the
            // new one as a whole.
            synchronized (overlay_lock) {
                old = bitmap_finish;
                bitmap_finish = done;
            }
            // the GL side only reads bitmap_finish under the lock, so the old one is free now
            if (old != null) old.recycle();
            // Reached only when nothing above threw.
            create_bitmap_force_reset = false;
        } catch (Exception e) {}
    }
}
