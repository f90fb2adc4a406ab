/*
 * Records camera video into MP4 files, taking frames from a MediaCodec input Surface and, when
 * has_audio is set, 16-bit mono microphone audio through AudioRecord into an AAC encoder, and
 * writes both tracks with a MediaMuxer. The constructor builds the encoders and the muxer and
 * adjusts CameraCaptureActivity.large_file_limit_MB to the free space. The caller renders onto
 * getInputSurface() and calls drainEncoder() per frame, which may first roll over to a new file,
 * then pulls one video output buffer and keeps a background thread running encode_audio(). Writing
 * starts only after the needed tracks are added and a key frame arrives, and sample times come
 * from System.nanoTime() with measured delays subtracted and are held non-decreasing. release()
 * tears everything down and hands the finished file to the gallery or to the move list; much of
 * the state is static and shared with other classes.
 */
package com.renrolor.markcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Many fields are static, so their values are shared with other classes and outlive an instance;
 * the constructor and release() reset most of them.
 */
public class VideoEncoderCore {
    private static final String TAG = "video_audio_encode";

    /**
     * Holds the output buffer of the video frame being handled in encode_video.
     */
    static ByteBuffer encodedData;
    public static MediaMuxer mMuxer;
    File outputFile_path;
    public static MediaCodec.BufferInfo mBufferInfo_video;
    public static MediaCodec mEncoder;
    /**
     * Stays -1 until the video encoder reports its output format and the track is added.
     */
    public static int mTrackIndex;
    /**
     * Defaults only; the constructor replaces both values when rec_resolution parses.
     */
    public static int mp4_video_width=1920;
    public static int mp4_video_height=1080;
    private MediaCodec.BufferInfo mBufferInfo_audio;
    private static String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    public static int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;          // 1 seconds between I-frames
    private Surface mInputSurface;
    /**
     * Becomes true once every needed track is added: video alone, or video plus audio when
     * has_audio; no sample is written before that.
     */
    static boolean mMuxerStarted = false;

    /**
     * Controls whether the audio recorder and encoder are built and whether video waits for the
     * audio track before the muxer is marked ready.
     */
    public static boolean has_audio=true;
    /**
     * While true, each PCM sample read is multiplied by zero, so the audio track keeps running but
     * is silent.
     */
    public static boolean audio_mute = false;
    /**
     * Raised by release() and by drainEncoder(true); it makes encode_video signal end of input and
     * poll until output arrives, and it ends the audio loop.
     */
    public static boolean close_flag= false;

    /**
     * Microsecond offsets subtracted from the clock when stamping video and audio samples; they
     * are measured in encode_video while calc_delay_time_video is true.
     */
    public static long sw_delay_time_video=0;
    public static long sw_delay_time_audio=0;
    public static boolean calc_delay_time_video=false;
    public static boolean calc_delay_time_audio=false;
    /**
     * Bytes asked for in each AudioRecord.read; set to 512 when audio is built.
     */
    int audioBufferSize=0;
    /**
     * Stays -1 until the audio encoder reports its output format.
     */
    private int audioTrackIndex = -1;
    AudioRecord mAudioRecorder;
    private MediaCodec mAudioEncoder;
    /**
     * Incremented for each video sample written; while it is zero no delay is measured.
     */
    static int audio_sample_cnt=0;
    int encoderStatus;
    final int msize = 10;
    long shift_interval = 0L;
    long avg_pts = 0L;

    Thread tprocess_video;
    Thread tprocess_audio;
    /**
     * The mode saved when the manager is first fetched is restored when the microphone is unmuted.
     */
    AudioManager audioManager=null;
    int oldAudioMode=-1;
    Thread tset_audio_mute;

    /**
     * Raising it ends the audio loop at its next check; process_audio later starts a new loop.
     */
    public static boolean audio_pause_flag=false;

    /**
     * False until the first key frame is written to the current file; audio is also held back
     * until then.
     */
    boolean has_keyframe = false;
    /**
     * Last written video time in microseconds, used as a floor so times never go backwards.
     */
    public static long prevOutputPTSUs_video = 0;
    private long prevOutputPTSUs_audio = 0;
    /**
     * 50000 microseconds, so each video dequeue waits at most 50 ms.
     */
    final int TIMEOUT_USEC=50000;
    int qpos = 0;
    /**
     * These flags are true only while encode_audio or encode_video is running.
     */
    boolean encode_audio_flag=false;
    public boolean encode_video_flag=false;
    int outIndex=-1;
    /**
     * Tells encode_video to call mMuxer.start() just before writing its first key frame.
     */
    boolean pre_start_muxer = false;

    /**
     * Output formats kept so process_large_file can add the same tracks to a new muxer.
     */
    MediaFormat audio_output_format = null;
    MediaFormat video_output_format = null;
    long before_timestamp = 0L;
    int file_split_cnt = 1;

    /**
     * The loop runs until the audio encoder is gone or close_flag or audio_pause_flag is raised,
     * skipping work while calc_delay_time_video is true; any exception ends the thread quietly.
     */
    public Runnable process_audio_thread = new Runnable(){
        public void run() {
            try {
                while ((mAudioEncoder != null) && (!close_flag) && (!audio_pause_flag)) {
                    if (!calc_delay_time_video) {
                        encode_audio();
                    }
                }
            } catch(Exception e) {}
        }
    };

    /**
     * Runs a single encode_video pass on whichever thread executes it.
     */
    public Runnable process_video_thread = new Runnable(){
        public void run() {
            encode_video();
        }
    };


    /**
     * On any failure in setup it calls release() and throws a RuntimeException wrapping the cause;
     * the storage limit steps after that run only on success.
     */
    public VideoEncoderCore(int width, int height, int bitRate, File outputFile)
    {
        try
        {
            // The first field of rec_resolution goes to mp4_video_height and the second to
            // mp4_video_width; a bad value leaves the defaults in place.
            String[] resolution=CameraCaptureActivity.rec_resolution.split("x");
            mp4_video_height = Integer.valueOf(resolution[0].trim());
            mp4_video_width = Integer.valueOf(resolution[1].trim());
        } catch (Exception e)
        {}
        try {
            // The audio manager is fetched only once per instance, so oldAudioMode keeps the mode
            // from before any mute.
            if (audioManager==null) {
                audioManager=(AudioManager) CameraCaptureActivity.main_context.getSystemService(Context.AUDIO_SERVICE);
                oldAudioMode=audioManager.getMode();
            }
            // Static state left by an earlier recording is cleared so this one starts with no
            // tracks, no delays and a stopped muxer.
            file_split_cnt=1;
            audio_sample_cnt=0;
            mTrackIndex =-1;
            mMuxerStarted=false;
            audioBufferSize=0;
            audioTrackIndex=-1;
            pre_start_muxer=false;
            sw_delay_time_video=0;
            sw_delay_time_audio=0;
            calc_delay_time_video=false;
            calc_delay_time_audio=false;
            outputFile_path = outputFile;
            mBufferInfo_video = new MediaCodec.BufferInfo();
            mBufferInfo_audio = new MediaCodec.BufferInfo();
            MIME_TYPE=CameraCaptureActivity.video_encode.trim();
            MediaFormat format=null;
            // At 0 or 180 the format is made as (height field, width field), else at 90 or 270 as
            // (width field, height field); for example "1920x1080" gives 1920x1080 at 0 and
            // 1080x1920 at 90.
            if ((CameraCaptureActivity.portrait_landscape_flag==0)||(CameraCaptureActivity.portrait_landscape_flag==180)) {
                format = MediaFormat.createVideoFormat(MIME_TYPE, mp4_video_height, mp4_video_width);
            } else {
                if ((CameraCaptureActivity.portrait_landscape_flag==270)||(CameraCaptureActivity.portrait_landscape_flag==90)) {
                    format = MediaFormat.createVideoFormat(MIME_TYPE, mp4_video_width, mp4_video_height);
                }
            }
            // Set some properties.  Failing to specify some of these can cause the MediaCodec
            // configure() call to throw an unhelpful exception.

            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // Asks for a key frame each second, about every 30 frames at FRAME_RATE 30, so a new
            // file can begin writing within about a second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec needs createInputSurface() after configure() and before start(); frames
            // drawn on this surface are the encoder's input.
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();

            // Audio is AAC LC at 44100 Hz, one channel and 128000 bits per second, read as 16-bit
            // PCM from the microphone.
            if (has_audio) {
                int sampleRate = 44100;
                int channelCount = 1;
                int bitrate = 128000;
                final String audioMime = "audio/mp4a-latm";
                MediaFormat mediaFormat = new MediaFormat();
                mediaFormat.setString(MediaFormat.KEY_MIME, audioMime);
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

                int min_buffer_size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Each read in encode_audio asks for this many bytes: 256 mono 16-bit samples,
                // about 5.8 ms at 44100 Hz. The recorder itself needs at least the minimum buffer.
                audioBufferSize = 512;

                // The recorder buffer is the larger of the platform minimum and 512 bytes, so a
                // minimum of 3584 bytes is used as is.
                mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min_buffer_size, audioBufferSize));

                // Recording starts before the encoder so samples are ready for the first
                // encode_audio call.
                mAudioRecorder.startRecording();
                mAudioEncoder = MediaCodec.createEncoderByType(audioMime);
                mAudioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();

            }

            // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
            // because our MediaFormat doesn't have the Magic Goodies.  These can only be
            // obtained from the encoder after it has started processing data.
            mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The track index and started flag are cleared again just before setup ends.
            mTrackIndex = -1;
            mMuxerStarted = false;
        } catch (Exception e) {
            // Any failure here releases what was made and goes to the caller, which then has no
            // recording; the storage limit steps below are skipped.
            release();
            throw new RuntimeException(e);
        }

        try {
            // In trial mode without either listed purchase feature, or when use_limit_dir_space is
            // false, each file is capped at 3584 MB; otherwise the existing limit stays.
            if ((CameraCaptureActivity.on_trial_flag>0) && (CameraCaptureActivity.purchase_feature.indexOf("loop_video_file_size_true")==-1) && (CameraCaptureActivity.purchase_feature.indexOf("purchase_all_true")==-1)) CameraCaptureActivity.large_file_limit_MB=3584;
            else if (!CameraCaptureActivity.use_limit_dir_space) CameraCaptureActivity.large_file_limit_MB=3584;
        } catch (Exception e) {}


        // check for ample remaining space in dir
        try {
            // The limit is checked against free space only when check_storage_card_now(true)
            // returns at least 1.
            if (CameraCaptureActivity.check_storage_card_now(true) >= 1) {  //ext_sd具有空間限制
                long remaining_mb = 0;
                Environment.getExternalStorageDirectory().getFreeSpace();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // From Android Q the free space is read from the app's first external media
                    // directory.
                    remaining_mb = CameraCaptureActivity.main_context.getExternalMediaDirs()[0].getFreeSpace() / 1024L / 1024L;
                } else {
                    remaining_mb = Environment.getExternalStorageDirectory().getFreeSpace() / 1024L / 1024L;
                }
                // The limit shrinks only when it exceeds free space, keeping a margin: 800 MB free
                // gives 600, 300 free gives 200, 150 free gives 75; with 5000 MB free a 3584 limit
                // is left alone.
                if (CameraCaptureActivity.large_file_limit_MB > remaining_mb) {
                    if (remaining_mb > 1024) {
                        CameraCaptureActivity.large_file_limit_MB = remaining_mb - 500;
                    } else if (remaining_mb > 500) {
                        CameraCaptureActivity.large_file_limit_MB = remaining_mb - 200;
                    } else if (remaining_mb > 200) {
                        CameraCaptureActivity.large_file_limit_MB = remaining_mb - 100;
                    } else {
                        CameraCaptureActivity.large_file_limit_MB = remaining_mb / 2;
                    }
                }
            }
        } catch (Exception e) {}
        try {
            // Whatever the steps above did, no file limit above 3584 MB survives.
            if (CameraCaptureActivity.large_file_limit_MB > 3584) CameraCaptureActivity.large_file_limit_MB=3584;
        } catch (Exception e) {}
    }

    /**
     * Valid once the constructor has returned; the caller renders each frame onto it.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * close_flag is raised first so the audio loop exits. The recorder and the encoders are torn
     * down before the muxer. If stopping the muxer throws, as it does when it was never started,
     * the muxer is released and the output file is deleted and not moved.
     */
    public void release() {
        close_flag=true;
        // Set only when stopping the muxer fails; it then skips the hand-off of the output file.
        boolean file_void=false;
        try {
            // Each part is torn down in its own try, so a failure in one does not skip the rest.
            if (mAudioRecorder != null) {
                mAudioRecorder.stop();
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
        } catch (Exception err) {}
        try {
            if (mAudioEncoder != null) {
                mAudioEncoder.stop();
                mAudioEncoder.release();
                mAudioEncoder = null;
            }
        } catch (Exception err) {}
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
        } catch (Exception err) {}
        try {
            if (mMuxer != null) {
                mMuxer.stop();
                mMuxer.release();
                mMuxer = null;
            }
        } catch(Exception e) {file_void=true;try{mMuxer.release(); mMuxer = null;} catch(Exception e3) {} try{outputFile_path.delete();} catch(Exception e2) {}}
        try {
            // These statics are reset so the next recorder does not start with old delays or a
            // pending muxer start.
            pre_start_muxer=false;
            sw_delay_time_video=0;
            sw_delay_time_audio=0;
            calc_delay_time_video=false;
            calc_delay_time_audio=false;
            audio_sample_cnt=0;
        } catch(Exception e) {}

        if (!file_void) {
            try {
                move_video_file_and_thumb(outputFile_path.getAbsolutePath());
            } catch (Exception e) {}
        }
    }

    /**
     * An empty file is deleted. When check_storage_card_now(false) is at least 1, the path is
     * added to move_file_list and the list is saved joined by ";"; otherwise the file goes
     * straight to hand_on_file.
     */
    public void move_video_file_and_thumb(String file_path) {
        try {
            File tfile = new File(file_path);
            if (tfile.length() > 0) {
                if (CameraCaptureActivity.check_storage_card_now(false) >= 1) { //temporary move to ext_sd
                    CameraCaptureActivity.move_file_list.add(tfile.getAbsolutePath());
                    // commit() writes the preference before returning, so the pending move list
                    // survives if the app stops.
                    try {CameraCaptureActivity.settings.edit().putString("move_file_list_remember", TextUtils.join(";", CameraCaptureActivity.move_file_list)).commit();} catch (Exception e) {}
                } else { //video file after check is done
                    hand_on_file(tfile);
                }
            } else {
                tfile.delete();
            }
            CameraCaptureActivity.pre_move_ext_sd_flag_video = -1;
        } catch (Exception e) {}


    }

    /**
     * The finished file becomes last_file, goes to the gallery and the viewer, and gets the square
     * thumbnail that button_past shows once load_crop_thumbnail_flag is set. Photos come here too.
     */
    public static void hand_on_file(File tfile) {
        try {
            // The old thumbnail is recycled first; when none exists the exception is ignored.
            try {CameraCaptureActivity.last_file_bitmap.recycle(); CameraCaptureActivity.last_file_bitmap = null;} catch (Exception e) {}
            try {CameraCaptureActivity.settings.edit().putString("last_viewer_file_path", "").commit();} catch (Exception e) {}
            CameraCaptureActivity.last_file = tfile;
            //update_media_file_to_system_gallery
            CameraCaptureActivity.update_media_file_to_system_gallery(tfile);

            // With the internal viewer, a cached thumbnail is checked or made and the viewer's
            // media list is refreshed.
            if (CameraCaptureActivity.has_internal_viewer) {
                TouchImageAdapter.check_cache_thumbnail_or_create_video(tfile.getAbsolutePath(), -1, true);
                CameraCaptureActivity.refresh_viewer(true, "", -1);//refresh cached media file list for viewer gallery
            }

            //refresh last file thumbnail
            if (CameraCaptureActivity.last_file.exists()) {
                // The type is found by indexOf, so ".jpg" or ".jpeg" anywhere in the path counts
                // as a photo.
                if ((CameraCaptureActivity.last_file.getAbsolutePath().indexOf(".jpg") != -1) || (CameraCaptureActivity.last_file.getAbsolutePath().indexOf(".jpeg") != -1)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The photo is decoded at a reduced size and then made a 128 by 128 thumbnail,
                    // so only a video frame can reach the crop below unsquare.
                    options.inSampleSize = 20;
                    CameraCaptureActivity.last_file_bitmap = BitmapFactory.decodeFile(CameraCaptureActivity.last_file.getAbsolutePath(), options);
                    CameraCaptureActivity.last_file_bitmap = ThumbnailUtils.extractThumbnail(CameraCaptureActivity.last_file_bitmap, 128, 128);
                } else if (CameraCaptureActivity.last_file.getAbsolutePath().indexOf(".mp4") != -1) {
                    CameraCaptureActivity.last_file_bitmap = ThumbnailUtils.createVideoThumbnail(CameraCaptureActivity.last_file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                }
                try {
                    // An unsquare thumbnail is center-cropped to its shorter side; for 160x120,
                    // pos is (160 - 120) / 2 = 20 and the crop keeps x from 20 to 140.
                    if (CameraCaptureActivity.last_file_bitmap.getWidth() != CameraCaptureActivity.last_file_bitmap.getHeight()) {
                        if (CameraCaptureActivity.last_file_bitmap.getWidth() > CameraCaptureActivity.last_file_bitmap.getHeight()) {
                            int pos = 0;
                            try {
                                pos = (CameraCaptureActivity.last_file_bitmap.getWidth() - CameraCaptureActivity.last_file_bitmap.getHeight()) / 2;
                            } catch (Exception e) {}
                            CameraCaptureActivity.last_file_bitmap = Bitmap.createBitmap(CameraCaptureActivity.last_file_bitmap, pos, 0, CameraCaptureActivity.last_file_bitmap.getHeight(), CameraCaptureActivity.last_file_bitmap.getHeight());
                        } else {
                            int pos = 0;
                            try {
                                pos = (CameraCaptureActivity.last_file_bitmap.getHeight() - CameraCaptureActivity.last_file_bitmap.getWidth()) / 2;
                            } catch (Exception e) {}
                            CameraCaptureActivity.last_file_bitmap = Bitmap.createBitmap(CameraCaptureActivity.last_file_bitmap, 0, pos, CameraCaptureActivity.last_file_bitmap.getWidth(), CameraCaptureActivity.last_file_bitmap.getWidth());
                        }
                    }
                } catch (Exception e) {}
            } else {
                // A file that no longer exists leaves no last file.
                CameraCaptureActivity.last_file = null;
            }

            // Set even when no thumbnail was made, so the button is refreshed either way.
            CameraCaptureActivity.load_crop_thumbnail_flag=true;
        } catch (Exception e) {}
    }

    /**
     * Handles at most one encoder output per call, and loops only while close_flag is set and the
     * encoder has nothing ready.
     */
    public void encode_video() {
        encode_video_flag=true;

        try {
            // With Surface input, end of stream is sent by signalEndOfInputStream rather than by
            // queuing an empty buffer.
            if (close_flag) mEncoder.signalEndOfInputStream();

            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
            // one output buffer per call; while closing, keep polling until the encoder returns something
            do {
                encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo_video, TIMEOUT_USEC);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // continue jumps to the while test, so when close_flag is false the call ends
                    // with nothing written.
                    continue;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format is saved for process_large_file before the track is added to the
                    // current muxer.
                    video_output_format = mEncoder.getOutputFormat();
                    mTrackIndex = mMuxer.addTrack(video_output_format);

                    // With audio still lacking a track, mMuxerStarted stays false and encode_audio
                    // marks the muxer ready when its format arrives.
                    if ((audioTrackIndex==-1) && has_audio) break;

                    pre_start_muxer = true;
                    mMuxerStarted = true;

                } else if (encoderStatus >= 0) {
                    encodedData = encoderOutputBuffers[encoderStatus];
                    // Codec config data is not written as a sample; the track format already holds
                    // it.
                    if ((mBufferInfo_video.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mBufferInfo_video.size = 0;
                        break;
                    } else if (mMuxerStarted) {
                        // Writing begins only at a frame whose flags equal BUFFER_FLAG_KEY_FRAME
                        // exactly. After that, has_keyframe lets every later frame through.
                        if ((!has_keyframe && (mBufferInfo_video.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)) || (has_keyframe)) {
                            has_keyframe=true;
                            // The muxer starts once, right before its first sample, so the file
                            // begins at a key frame.
                            if (pre_start_muxer) {
                                pre_start_muxer = false;
                                mMuxer.start();
                                CameraCaptureActivity.sw_front_rear_button_cnt=1;
                            }

                            // Measures the gap since the last written samples; for example a last
                            // video time of 1,000,000 and a clock of 1,400,000 gives a 400,000
                            // offset, so the next frame is stamped near 1,000,000 and the time
                            // line has no jump.
                            if (calc_delay_time_video) {
                                if (audio_sample_cnt > 0) {
                                    sw_delay_time_video = (System.nanoTime() / 1000) - prevOutputPTSUs_video;
                                    if (sw_delay_time_video < 0) sw_delay_time_video = 0;
                                }
                                if (audio_sample_cnt > 0) {
                                    sw_delay_time_audio = (System.nanoTime() / 1000) - prevOutputPTSUs_audio;
                                    if (sw_delay_time_audio < 0) sw_delay_time_audio = 0;
                                }
                                CameraCaptureActivity.sw_front_rear_button_cnt=5;
                            }

                            // The sample time comes from the clock minus the offset, not from the
                            // encoder's own timestamp.
                            mBufferInfo_video.presentationTimeUs = (System.nanoTime() / 1000) - sw_delay_time_video;

                            // Held at the last written time so times stay non-decreasing for the
                            // muxer.
                            if (mBufferInfo_video.presentationTimeUs < prevOutputPTSUs_video)
                                mBufferInfo_video.presentationTimeUs = prevOutputPTSUs_video;
                            mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo_video);
                            prevOutputPTSUs_video = mBufferInfo_video.presentationTimeUs;
                            audio_sample_cnt++;

                        }
                    }
                    // The buffer goes back to the encoder so it can be reused for later frames.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                }
                // Any handled status ends the pass; only try-again-later while closing loops
                // again.
                break;
            } while (close_flag);
        } catch (Exception e) {}

        encode_video_flag=false;
    }


    /**
     * Feeds one chunk of microphone audio into the encoder, then writes whatever encoded output is
     * ready without waiting.
     */
    public void encode_audio()
    {
        encode_audio_flag=true;
        try
        {
            ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
            ByteBuffer[] outputBuffers = mAudioEncoder.getOutputBuffers();

            // A timeout of -1 waits without limit for a free input buffer.
            int index = mAudioEncoder.dequeueInputBuffer(-1);
            if (index >=0) {
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                // Reads at most audioBufferSize bytes straight into the codec buffer; a result of
                // zero or less queues nothing.
                int length = mAudioRecorder.read(buffer, audioBufferSize);
                if (length > 0) {
                    if (audio_mute) {
                        int gain = 0;
                        ShortBuffer shortBuffer = buffer.asShortBuffer();
                        // The byte count halved is the number of 16-bit samples, so 512 bytes give
                        // 256 samples.
                        for (int i = 0; i < (length / 2); i++) {
                            short curSample = shortBuffer.get(i);
                            curSample *= gain;
                            curSample = (short) Math.min(Math.max(curSample, -32768), 32767);
                            shortBuffer.put(i, curSample);
                        }
                    }
                    // The input gets the last written audio time; the time written to the muxer is
                    // set again below from the clock.
                    mAudioEncoder.queueInputBuffer(index, 0, length, prevOutputPTSUs_audio, 0);
                }
            }

            while (true) {
                // A timeout of 0 returns at once when no output is ready.
                outIndex = mAudioEncoder.dequeueOutputBuffer(mBufferInfo_audio, 0);
                if (outIndex >=0) {
                    // The data is copied to a new buffer before the output buffer is released.
                    ByteBuffer cbuffer = ByteBuffer.allocate(outputBuffers[outIndex].limit());
                    cbuffer.put(outputBuffers[outIndex]);

                    // Audio is written only after the muxer is ready and a video key frame is in
                    // the file, so no file starts with audio alone.
                    if ((mMuxerStarted) && (mBufferInfo_audio.size > 0) && (has_keyframe)) {
                        try {
                            if (!calc_delay_time_video) {
                                // Like video, the clock minus the audio offset, held at the last
                                // written time so it never goes backwards.
                                mBufferInfo_audio.presentationTimeUs = getPTSUs_audio() - sw_delay_time_audio;
                                if (mBufferInfo_audio.presentationTimeUs < prevOutputPTSUs_audio)
                                    mBufferInfo_audio.presentationTimeUs = prevOutputPTSUs_audio;
                                mMuxer.writeSampleData(audioTrackIndex, cbuffer, mBufferInfo_audio);
                                prevOutputPTSUs_audio = mBufferInfo_audio.presentationTimeUs;
                            }
                        } catch(Exception e) {}
                    }
                    mAudioEncoder.releaseOutputBuffer(outIndex, false);
                    // Stops after a buffer marked end of stream or once closing has begun.
                    if (((mBufferInfo_audio.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) || (close_flag)) break;
                } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mAudioEncoder.getOutputBuffers();
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added once; when the video track already exists the muxer is
                    // marked ready, and encode_video starts it at the next key frame.
                    if (audioTrackIndex == -1) {
                        audio_output_format = mAudioEncoder.getOutputFormat();
                        audioTrackIndex = mMuxer.addTrack(audio_output_format);
                    }
                    if (mTrackIndex != -1) {
                        mMuxerStarted = true;
                        pre_start_muxer = true;
                    }
                }
                // Any negative status, buffers-changed included, ends the drain, so the loop
                // repeats only after a real output buffer.
                if ((outIndex < 0) || (close_flag)) break;
            }
        }
        catch(Exception e) {}
        encode_audio_flag=false;
    }


    /**
     * A new audio thread is started only when none exists or the last has ended, so at most one
     * loop from this method runs at a time.
     */
    public void process_audio()
    {
        if (tprocess_audio==null) {
            tprocess_audio = new Thread(process_audio_thread); tprocess_audio.start();
        } else {
            if (tprocess_audio.getState()  == Thread.State.TERMINATED) {
                tprocess_audio = new Thread(process_audio_thread); tprocess_audio.start();
            }
        }
    }


    /**
     * When a rollover happens this call handles no encoder output; otherwise it drains one video
     * output and keeps the audio loop alive.
     */
    public void drainEncoder(boolean endOfStream, long timestampNanos) {
        if (!process_large_file()) {
            close_flag = endOfStream;
            encode_video();
            if (has_audio) process_audio();
        }

    }

    /**
     * Rolls recording over to a new file once the current one passes large_file_limit_MB. The old
     * muxer is stopped and a new file is named by get_time_now(2,""), placed in OUTPUT_DIR or in
     * ext_sd_temp_folder when check_storage_card_now(false) is at least 1. The video track, and
     * the audio track when has_audio, are re-added from the saved formats and the muxer is started
     * at once. has_keyframe is cleared, so the new file again begins at a key frame.
     */
    public boolean process_large_file() {
        boolean return_flag=false;
        String old_file_path;
        try {
            double limit_file_size=CameraCaptureActivity.large_file_limit_MB;
            // The size is whole megabytes by integer division; a 3585 MB file against a 3584 limit
            // rolls over, but a 3584.9 MB file does not.
            if ((outputFile_path.length()/1024/1024)>limit_file_size) {
                return_flag=true;
                old_file_path=outputFile_path.getAbsolutePath();
                try {
                    // Stopping the muxer finishes the old file; a failure here is ignored and the
                    // new file is made anyway.
                    mMuxer.stop();
                    mMuxer.release();
                } catch(Exception ee) {}


                String target_dir=CameraCaptureActivity.OUTPUT_DIR.getAbsolutePath();
                if (CameraCaptureActivity.check_storage_card_now(false)>=1) {
                    target_dir=CameraCaptureActivity.ext_sd_temp_folder;
                }


                // The new file's name comes from get_time_now(2,"") with an ".mp4" suffix.
                outputFile_path = new File(target_dir+"/", CameraSurfaceRenderer.get_time_now(2,"")+".mp4");
                CameraCaptureActivity.outputFile=outputFile_path;
                mMuxer = new MediaMuxer(CameraCaptureActivity.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                mTrackIndex = mMuxer.addTrack(video_output_format);
                if (has_audio) audioTrackIndex = mMuxer.addTrack(audio_output_format);
                // The muxer is started here at once, so pre_start_muxer plays no part for the new
                // file.
                mMuxer.start();
                has_keyframe=false;

                // wait until the finished file stops growing, then move it
                try {
                    // run_sub waits 1 s, then polls every 100 ms while the old file's length keeps
                    // changing, for at most 51 polls, about 5 s, before moving the file.
                    thread_class max_length_duration_check_thread = new thread_class(null, Thread.MIN_PRIORITY) {
                        public void run_sub(Object thread_para) {
                            try {
                                long tfile_len=new File(old_file_path).length();
                                try {Thread.sleep(1000);} catch(Exception e) {}
                                int break_cnt=0;
                                while (true) {
                                    if (new File(old_file_path).length()!=tfile_len) {
                                        tfile_len=new File(old_file_path).length();
                                        try {Thread.sleep(100);} catch(Exception e) {}
                                        break_cnt+=1;
                                        if (break_cnt>50) break;
                                    } else {
                                        break;
                                    }
                                }
                            }
                            catch(Exception e) {}

                            move_video_file_and_thumb(old_file_path);
                        }
                    };
                } catch(Exception e) {}
            }
        } catch(Exception ee) {
            // On an exception the flag is returned as set so far, true when a rollover had begun.
            return return_flag;
        }
        return return_flag;
    }

    /**
     * Muting switches the audio mode to MODE_IN_CALL before muting the microphone; unmuting
     * restores the saved mode, and each acts only when the mute state differs.
     */
    public Runnable set_audio_mute_thread(final boolean mute_flag)
    {
        return new Runnable(){
            public void run() {
                try
                {
                    if (mute_flag)
                    {
                        if (!(audioManager.isMicrophoneMute()))
                        {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            audioManager.setMicrophoneMute(true);
                        }
                    } else
                    {
                        if (audioManager.isMicrophoneMute())
                        {
                            audioManager.setMicrophoneMute(false);
                            audioManager.setMode(oldAudioMode);
                        }
                    }
                } catch (Exception e)
                {}
            }
        };
    }

    /**
     * A request made while the previous mute thread is still running is dropped, not queued.
     */
    public void set_audio_mute(boolean mute_flag)
    {
        if (tset_audio_mute==null)
        {
            tset_audio_mute = new Thread(set_audio_mute_thread(mute_flag));
            tset_audio_mute.setPriority(Thread.MIN_PRIORITY);
            tset_audio_mute.start();
        } else
        {
            if (tset_audio_mute.getState() == Thread.State.TERMINATED)
            {
                tset_audio_mute = new Thread(set_audio_mute_thread(mute_flag));
                tset_audio_mute.setPriority(Thread.MIN_PRIORITY);
                tset_audio_mute.start();
            }
        }
    }

    protected long getPTSUs_video()
    {
        return System.nanoTime() / 1000L;
    }

    /**
     * Microseconds from the monotonic clock, unaffected by changes to the wall clock.
     */
    protected long getPTSUs_audio()
    {
        return System.nanoTime() / 1000L;
    }



}
