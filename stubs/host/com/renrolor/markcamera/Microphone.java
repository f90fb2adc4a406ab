// Stands in for the phone's microphone timing: a real AudioRecord read blocks until the samples
// have been captured (512 bytes of 44.1 kHz mono PCM take about 5.8 ms). Robolectric's
// ShadowAudioRecord answers every read at once, so VideoEncoderCore's audio thread would spin and
// write silence into the file as fast as the disk takes it. install() gives each AudioRecord a
// source that hands out silence at the recorder's own rate. Robolectric clears the source after
// every test, so call it in each test (or once in RunApp) before recording.
package com.renrolor.markcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

public class Microphone {
    public static void install() {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    long next_nanos = 0;

                    @Override
                    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                        int n = Math.min(buffer.remaining(), sizeInBytes);
                        for (int i = 0; i < n; i++) buffer.put((byte) 0);
                        int sample_bytes = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
                        long frame_nanos = 1000000000L / Math.max(1, record.getSampleRate());
                        long now = System.nanoTime();
                        if (next_nanos < now) next_nanos = now;
                        next_nanos += frame_nanos * (n / (sample_bytes * Math.max(1, record.getChannelCount())));
                        long wait = next_nanos - now;
                        if (isBlocking && wait > 0) {
                            try {
                                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        return n;
                    }
                };
            }
        });
    }
}
