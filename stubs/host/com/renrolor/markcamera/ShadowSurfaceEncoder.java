// Stands in for the phone's hardware H.264 encoder with surface input (MediaCodec configured with
// COLOR_FormatSurface). Robolectric's ShadowMediaCodec gives no input surface and emits nothing for
// such an encoder. This one hands out a Surface from createInputSurface and emits one output frame
// for each frame swapped into that Surface (ShadowEglWindow reports the swaps): once the first frame
// is in, INFO_OUTPUT_FORMAT_CHANGED (mime, size, csd-0/csd-1), then an H.264-shaped access unit per
// frame, a key frame (flags exactly BUFFER_FLAG_KEY_FRAME) at every I-frame interval starting with
// the first, and END_OF_STREAM once signalEndOfInputStream has been called and the frames before it
// are out (a repeated signalEndOfInputStream is ignored). Pixels are not encoded: the GL under
// Robolectric draws nothing, so each access unit only carries its frame number.
// Every other codec (the AAC encoder among them) goes through ShadowMediaCodec unchanged.
package com.renrolor.markcamera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    /** Input surfaces handed out, to the encoder that reads each. */
    static final Map<Surface, ShadowSurfaceEncoder> inputs = Collections.synchronizedMap(new IdentityHashMap<Surface, ShadowSurfaceEncoder>());

    private static class Encoded {
        final byte[] data;
        final long pts_us;
        final int flags;

        Encoded(byte[] data, long pts_us, int flags) {
            this.data = data;
            this.pts_us = pts_us;
            this.flags = flags;
        }
    }

    private Surface input_surface;
    private MediaFormat output_format;
    private int key_interval = 1;
    private volatile boolean started, input_ended, format_pending;
    private int frame_count;
    private final LinkedBlockingDeque<Encoded> encoded = new LinkedBlockingDeque<Encoded>();
    private final LinkedBlockingDeque<Integer> free_outputs = new LinkedBlockingDeque<Integer>();

    /** A Surface only for an encoder configured with COLOR_FormatSurface, as on the phone. */
    @Implementation
    protected Surface createInputSurface() {
        MediaFormat in = getInputFormat();
        if (!in.containsKey(MediaFormat.KEY_COLOR_FORMAT) || in.getInteger(MediaFormat.KEY_COLOR_FORMAT) != MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            return null;
        }
        int rate = in.containsKey(MediaFormat.KEY_FRAME_RATE) ? in.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        int interval = in.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? in.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
        key_interval = Math.max(1, rate * interval);

        output_format = MediaFormat.createVideoFormat(in.getString(MediaFormat.KEY_MIME), in.getInteger(MediaFormat.KEY_WIDTH), in.getInteger(MediaFormat.KEY_HEIGHT));
        // sequence and picture parameter sets (baseline profile, level 3.1)
        output_format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f }));
        output_format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 }));

        input_surface = new Surface(new SurfaceTexture(false));
        inputs.put(input_surface, this);
        return input_surface;
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (input_surface == null) return;
        encoded.clear();
        free_outputs.clear();
        for (int i = 0; i < getBuffers(false).length; i++) free_outputs.add(i);
        frame_count = 0;
        input_ended = false;
        format_pending = true;
        started = true;
    }

    @Implementation
    protected void native_stop() {
        started = false;
    }

    @Implementation
    protected void native_release() {
        started = false;
        if (input_surface != null) inputs.remove(input_surface);
    }

    /** Called by ShadowEglWindow when a frame is swapped into surface. */
    static void frame_swapped(Surface surface) {
        ShadowSurfaceEncoder codec = inputs.get(surface);
        if (codec != null) codec.encode_frame();
    }

    private void encode_frame() {
        // frames that come before start or after the end of input are dropped, as on the phone
        if (!started || input_ended) return;
        boolean key = frame_count % key_interval == 0;
        int n = frame_count++;
        // start code, IDR or non-IDR slice header, frame number
        byte[] au = { 0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
        encoded.add(new Encoded(au, System.nanoTime() / 1000, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        if (input_surface == null || !started || input_ended) return;
        input_ended = true;
        encoded.add(new Encoded(new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (input_surface == null) return super.native_dequeueOutputBuffer(info, timeoutUs);
        // like the phone's encoder, the format (with its parameter sets) comes with the first frame
        if (format_pending && frame_count > 0) {
            format_pending = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        try {
            Encoded e = timeoutUs < 0 ? encoded.take() : encoded.poll(timeoutUs, TimeUnit.MICROSECONDS);
            if (e == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
            Integer index = free_outputs.poll();
            if (index == null) {
                // every output buffer is still with the client
                encoded.addFirst(e);
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            ByteBuffer out = getBuffers(false)[index];
            out.clear();
            out.put(e.data);
            out.flip();
            info.set(0, e.data.length, e.pts_us, e.flags);
            return index;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (input_surface == null) {
            super.releaseOutputBuffer(index, render);
            return;
        }
        free_outputs.add(index);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        if (input_surface == null) {
            super.releaseOutputBuffer(index, renderTimestampNs);
            return;
        }
        free_outputs.add(index);
    }

    @Override
    @Implementation
    protected MediaFormat getOutputFormat() {
        if (input_surface == null) return super.getOutputFormat();
        return output_format;
    }
}
