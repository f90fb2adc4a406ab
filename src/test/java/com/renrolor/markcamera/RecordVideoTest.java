/*
 * Records through the activity's record button while GlHost draws frames, then inspects the mp4
 * files the encoder thread leaves in OUTPUT_DIR. Each file's video samples are listed as frame
 * numbers with key-frame marks and compared with the unbroken run the encoder should keep, which
 * must start at a key frame. Static recording state in CameraCaptureActivity and VideoEncoderCore
 * is set before each launch and restored after it, because the tests change it. stop() waits for
 * the encoder thread to finish before any file is read.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Recording through toggleRecording_button, the GL thread's frames and the encoder thread. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
    ActivityController<CameraCaptureActivity> controller;

    @Before
    public void start() throws Exception {
        CameraCaptureActivity.camera_select_index = 0;
        CameraCaptureActivity.sensor_orientation = 0;
        CameraCaptureActivity.sw_front_rear_flag = 0;
        CameraCaptureActivity.last_file = null;
        VideoEncoderCore.audio_pause_flag = false;
        controller = Launch.start();
    }

    @After
    public void end() throws Exception {
        VideoEncoderCore.audio_pause_flag = false;
        // A test that failed mid-recording still has its recording stopped here, so the next test
        // does not start while one is running.
        if (CameraCaptureActivity.mRecordingEnabled) stop();
        controller.pause().stop().destroy();
    }

    void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    /** Second click, then waits (10 s at most) for the encoder thread to finish the file. */
    void stop() throws Exception {
        click(R.id.toggleRecording_button);
        GlHost.run_on_gl(new Runnable() { public void run() {} });
        // isRecording is polled because the encoder thread finishes the file after the click has
        // returned.
        for (int i = 0; i < 200 && CameraCaptureActivity.sVideoEncoder.isRecording(); i++) Thread.sleep(50);
        assertFalse(CameraCaptureActivity.sVideoEncoder.isRecording());
    }

    static File[] mp4s() {
        // Only names made of four digits, five "_"-joined two-digit groups and a final three-digit
        // group ending in .mp4 count, so other files in the folder are ignored.
        File[] f = CameraCaptureActivity.OUTPUT_DIR.listFiles((d, n) -> n.matches("\\d{4}(_\\d\\d){5}_\\d{3}\\.mp4"));
        return f == null ? new File[0] : f;
    }

    /** The video samples in f as the stand-in writes them (0 0 0 1, 0x65 key or 0x41, frame number): "K30 31 ..". */
    static String frames(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        StringBuilder s = new StringBuilder();
        // The bound i + 8 < b.length keeps the four-byte number at i+5..i+8 inside the array.
        for (int i = 0; i + 8 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1 && (b[i + 4] == 0x65 || b[i + 4] == 0x41)) {
                // The four bytes are read big-endian, ByteBuffer's default order; a 0x65 marker
                // gets a "K" prefix and a 0x41 marker none.
                s.append(b[i + 4] == 0x65 ? "K" : "").append(ByteBuffer.wrap(b, i + 5, 4).getInt()).append(' ');
            }
        }
        return s.toString();
    }

    /** Frames from..to as the encoder numbers them, a key frame every 30. */
    static String run(int from, int to) {
        StringBuilder s = new StringBuilder();
        // Example: run(28, 31) gives "28 29 K30 31 ".
        for (int i = from; i <= to; i++) s.append(i % 30 == 0 ? "K" : "").append(i).append(' ');
        return s.toString();
    }

    static void assert_from_key_frame(String got, int last) {
        // The file must hold every frame from one of the first three key frames (0, 30 or 60) up
        // to last, with none missing or doubled.
        assertTrue(got, got.equals(run(0, last)) || got.equals(run(30, last)) || got.equals(run(60, last)));
    }

    @Test
    public void recording_leaves_one_mp4_from_the_first_key_frame() throws Exception {
        click(R.id.toggleRecording_button);
        // 35 frames now and 30 more after the sound button make frames 0 to 64, hence last 64
        // below.
        GlHost.draw_frames(35);
        // the phone refuses a microphone buffer below its minimum
        int buffer = ReflectionHelpers.getField(TextureMovieEncoder.encoder_core.mAudioRecorder, "mNativeBufferSizeInBytes");
        assertTrue(buffer >= AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        click(R.id.button_sound);
        GlHost.draw_frames(30);
        stop();

        File[] files = mp4s();
        assertEquals(1, files.length);
        assertEquals(files[0], CameraCaptureActivity.last_file);
        assert_from_key_frame(frames(files[0]), 64);
        // button_sound muted the running recording's microphone and kept the choice
        assertTrue(VideoEncoderCore.audio_mute);
        assertTrue(CameraCaptureActivity.settings.getBoolean("audio_mute", false));
        // The mute also reaches the system AudioManager's microphone mute.
        assertTrue(((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
    }

    @Test
    public void a_stop_before_any_key_frame_leaves_no_file() throws Exception {
        // the microphone starts late, so key frame 0 comes out before the muxer is ready and is dropped
        VideoEncoderCore.audio_pause_flag = true;
        click(R.id.toggleRecording_button);
        GlHost.draw_frames(6);
        VideoEncoderCore.audio_pause_flag = false;
        // Twelve frames in all, numbered 0 to 11, so no key frame comes after frame 0.
        GlHost.draw_frames(6);
        stop();

        // No file remains, and last_file stays null.
        assertEquals(0, mp4s().length);
        assertNull(CameraCaptureActivity.last_file);
    }

    @Test
    public void the_file_rolls_over_past_large_file_limit_MB() throws Exception {
        // the loop-recording purchase keeps the user's limit: 0 rolls over once the file holds 1 MB
        CameraCaptureActivity.purchase_feature = "loop_video_file_size_true";
        CameraCaptureActivity.use_limit_dir_space = true;
        CameraCaptureActivity.large_file_limit_MB = 0;
        // a microphone about six times faster than 44.1 kHz fills the file with silence in ~2 s
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Each read fills as much as both the buffer and size allow with zero bytes; the 1
                // ms sleep sets the pace.
                int n = Math.min(buffer.remaining(), size);
                buffer.put(new byte[n]);
                try { Thread.sleep(1); } catch (InterruptedException e) {}
                return n;
            }
        });
        click(R.id.toggleRecording_button);
        File first = CameraCaptureActivity.outputFile;
        // Frames are drawn 5 at a time, up to 300, until the encoder opens a new outputFile.
        for (int i = 0; i < 60 && CameraCaptureActivity.outputFile.equals(first); i++) GlHost.draw_frames(5);
        CameraCaptureActivity.large_file_limit_MB = 3584; // one rollover is enough
        File second = CameraCaptureActivity.outputFile;
        GlHost.draw_frames(45);
        stop();

        assertNotEquals(first, second);
        assertEquals(2, mp4s().length);
        // 1 << 20 is 1048576 bytes, the 1 MB threshold.
        assertTrue(first.length() >= 1 << 20);
        // Both files must begin with a key frame, so the new file starts at one.
        assertTrue(frames(first).startsWith("K"));
        assertTrue(frames(second).startsWith("K"));
        assertEquals(second, CameraCaptureActivity.last_file);
    }

    @Test
    public void without_sound_the_file_rolls_over_too() throws Exception {
        VideoEncoderCore.has_audio = false;
        try {
            click(R.id.toggleRecording_button);
            File first = CameraCaptureActivity.outputFile;
            GlHost.draw_frames(35);
            Thread.sleep(500); // the encoder thread has taken every frame
            CameraCaptureActivity.large_file_limit_MB = -1; // any size is past it: the next frame rolls over
            GlHost.draw_frames(1);
            // Polls up to 5 s for the encoder to open the new file.
            for (int i = 0; i < 100 && CameraCaptureActivity.outputFile.equals(first); i++) Thread.sleep(50);
            CameraCaptureActivity.large_file_limit_MB = 3584;
            File second = CameraCaptureActivity.outputFile;
            GlHost.draw_frames(45);
            stop();

            assertNotEquals(first, second);
            assertEquals(2, mp4s().length);
            assertTrue(frames(second).startsWith("K"));
        } finally {
            // has_audio is static, so it is restored even when the test fails.
            VideoEncoderCore.has_audio = true;
        }
    }

    @Test
    public void a_recording_without_its_folder_ends_at_once() throws Exception {
        File dir = CameraCaptureActivity.OUTPUT_DIR;
        // File.delete removes a folder only when it is empty, so its files go first, and a failed
        // delete fails the test here.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete());
        try {
            click(R.id.toggleRecording_button);
            GlHost.draw_frames(3);
            // Up to 10 s for the encoder to stop on its own.
            for (int i = 0; i < 200 && CameraCaptureActivity.sVideoEncoder.isRecording(); i++) Thread.sleep(50);
            // Idling the main looper lets any work posted to it run before the state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(CameraCaptureActivity.mRecordingEnabled);
            assertNull(TextureMovieEncoder.encoder_core);
        } finally {
            // The folder is made again for the tests that follow.
            dir.mkdirs();
        }
    }

    @Test
    public void switching_camera_while_recording_keeps_one_file_without_the_gap() throws Exception {
        click(R.id.toggleRecording_button);
        GlHost.draw_frames(65);
        Thread.sleep(100);
        // pts is the last video timestamp in microseconds, and t0 is the wall clock in the same
        // unit, both taken just before the switch.
        long pts = VideoEncoderCore.prevOutputPTSUs_video, t0 = System.nanoTime() / 1000;
        click(R.id.button_sw_front_rear);
        assertEquals(1, CameraCaptureActivity.camera_select_index);
        assertEquals(1, CameraCaptureActivity.sw_front_rear_flag);
        // The switch selects camera 1, sets the switch flag and turns on calc_delay_time_video.
        assertTrue(VideoEncoderCore.calc_delay_time_video);
        Thread.sleep(1000); // the camera is away
        GlHost.draw_frames(5);
        // Waits up to 5 s for sw_front_rear_button_cnt to reach 5.
        for (int i = 0; i < 100 && CameraCaptureActivity.sw_front_rear_button_cnt != 5; i++) Thread.sleep(50);
        // the front camera's next frame arrives
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(CameraCaptureActivity.mRenderer.mSurfaceTexture)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VideoEncoderCore.calc_delay_time_video);
        assertEquals(0, CameraCaptureActivity.sw_front_rear_flag);
        GlHost.draw_frames(10);
        stop();

        assertEquals(1, mp4s().length);
        // 65 + 5 + 10 frames, numbered 0 to 79, end up in one file; below, the video clock must
        // have advanced at least 700 ms less than the wall clock since t0.
        assert_from_key_frame(frames(mp4s()[0]), 79);
        // the second the camera was away is folded out of the file's clock
        assertTrue(VideoEncoderCore.prevOutputPTSUs_video - pts < System.nanoTime() / 1000 - t0 - 700000);
    }
}
