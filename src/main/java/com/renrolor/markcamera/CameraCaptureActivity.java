/*
 * Hosts the camera screen: opens the camera, points it at the renderer's SurfaceTexture, and
 * forwards picture, recording, filter and camera-switch requests to the renderer on the GL thread
 * through GLSurfaceView.queueEvent. A main-thread loop runs every 200 ms and on every fifth pass,
 * about once a second, refreshes the overlay time, position data, the viewer thumbnail and queued
 * moves to the storage card. onCreate loads the "DATA" preferences into statics, each control
 * writes its change back at once, and other classes read and set those statics directly. The
 * internal viewer is a pager over the output folder, which position -1 opens on its last page.
 */
package com.renrolor.markcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolor.gles.Texture2dProgram;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The camera screen: the live preview through a GLSurfaceView, the controls over it and the
 * internal viewer. State the other classes share lives in the statics below.
 */
public class CameraCaptureActivity extends Activity {
    /**
     * Set to this activity in onCreate; static helpers use it for resources, the content resolver
     * and runOnUiThread.
     */
    public static Context main_context = null;
    static SharedPreferences settings = null;
    static GLSurfaceView mGLView = null;
    static CameraSurfaceRenderer mRenderer = null;
    /**
     * Created once with the class, so the same encoder object serves every activity instance.
     */
    static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();
    static CameraHandler mCameraHandler = null;
    static Camera mCamera = null;
    static Handler handler_touch = null;
    static Vibrator vt = null;
    static check_portrait_landscape orientation_check = null;
    static iap main_iap = null;

    // preview, screen and orientation
    static int glsurfaceview_width = 0, glsurfaceview_height = 0;
    static int glsurfaceview_width_active = 0, glsurfaceview_height_active = 0;
    /**
     * Texture2dProgram.create_bitmap multiplies its text size by this; 1 keeps the 1080-wide size.
     */
    public static float screen_size_ratio = 1f;
    static boolean onDrawFrame_start = false, onDrawFrame_flag = false, past_capture = false;
    static boolean onDestroy_flag = false;
    /**
     * sensor_orientation follows orientation_check's callback; portrait_landscape_flag copies it
     * when a recording starts.
     */
    static int sensor_orientation = 0, portrait_landscape_flag = 0, rotate_sensitivity = 0;
    /**
     * camera_select_index toggles between 0 and 1; the two switch fields track a camera change
     * made while recording.
     */
    static int camera_select_index = 0, sw_front_rear_flag = 0, sw_front_rear_button_cnt = 0;
    static int focus_mode = 1;
    static boolean enable_super = false;
    /**
     * -1 until onCreate asks check_memory_status for the total.
     */
    static long mac_total_ram_size = -1;
    /**
     * 0 while the camera page shows, 1 while the viewer is open; Back closes the viewer first.
     */
    static int page_index = 0;

    // files; the settings-backed statics get their values in load_settings
    static File OUTPUT_DIR = null;
    static String cache_folder_temp = "";
    static String ext_sd_temp_folder = "";
    static String extsd_uri_string;
    /** -1 until the card folder is checked, then what check_storage_card_now answers. */
    static int storage_card_state = -1;
    /**
     * Paths waiting in ext_sd_temp_folder for the card, first in first out, mirrored to the
     * move_file_list_remember setting as one ';'-joined string so the queue survives a restart.
     */
    static ArrayList<String> move_file_list = new ArrayList<String>();
    static int pre_move_ext_sd_flag_video = -1;
    static File last_file = null;
    /**
     * When the flag is set, last_file_bitmap is ready; the main loop then puts it on the viewer
     * button and clears the flag.
     */
    static Bitmap last_file_bitmap = null;
    static boolean load_crop_thumbnail_flag = false;

    // recording; on_trial_flag marks the free, trial use
    static boolean mRecordingEnabled = false;
    static File outputFile = null;
    static String rec_resolution, video_encode;
    static int final_bitrate;
    static long large_file_limit_MB;
    static boolean use_limit_dir_space;
    static int on_trial_flag = 1;
    static String purchase_feature;
    static boolean click_ads_bonus = false;
    /**
     * Ranges 0 to 5; step_color_effect cycles it and the renderer's filter mode follows it.
     */
    static int color_effect;

    // overlay and position
    static String timestamp_string = "", gps_string = "", location_string = "", debug_string = "";
    /**
     * An asset font name without folder or .ttf; blank means the overlay's bold default.
     */
    public static String timestamp_font;
    static TextView font_demo = null;
    public static boolean show_latlon, show_location_string;
    static boolean use_gps_flag;
    static boolean force_process_gps_info = false;
    static int latlon_format, speed_unit;
    static int gps_inused_cnt = 4;
    static String location_address;
    static boolean location_address_locale_english;
    /**
     * The address fields the dialog offers; location_address holds one of these names and the
     * dialog finds its index by name.
     */
    static final String[] address_fields = { "AddressLine", "AdminArea", "CountryName", "CountryCode", "FeatureName", "Locality", "Premises", "PostalCode", "SubAdminArea", "SubLocality", "SubThoroughfare", "Thoroughfare" };

    // viewer
    static boolean has_internal_viewer;
    static int internal_viewer_swipe_dir;
    static String mask_file_name_viewer_rootfile;
    static ExtendedViewPager mViewPager = null;
    static TouchImageAdapter mViewPager_adapter = null;
    static Button is_video = null;

    /**
     * Request code for the folder picker; onActivityResult checks it after the billing helper has
     * had its turn.
     */
    static final int REQUEST_EXTSD = 4001;
    Handler loop_handler = null;
    /**
     * Counts main loop passes; every fifth one does the slower work.
     */
    int loop_cnt = 0;
    /**
     * Both dialogs are built on first use and kept, so later opens only set the current selection.
     */
    dialog_select_class latlon_format_dialog = null;
    dialog_select_class location_address_dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before load_settings and the views, since static helpers called from here read
        // main_context.
        main_context = this;
        onDestroy_flag = false;
        page_index = 0;
        mRecordingEnabled = false;
        setContentView(R.layout.activity_camera_capture);
        // Must come before load_settings, which reads every setting from this file.
        settings = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        load_settings();
        try {
            // targetSdk 28: the dangerous permissions are asked for at run time
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // All five permissions are requested together, but only when the camera one is
                // missing.
                requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            }
        } catch (Exception e) {}
        try {
            // Pictures and videos go to a folder under the public DCIM directory, thumbnails to
            // the cache, and recordings meant for the card first to ext_sd_temp_folder in app
            // storage; failures here are ignored.
            OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MarkCamera");
            OUTPUT_DIR.mkdirs();
            cache_folder_temp = new File(getCacheDir(), "thumbnail").getAbsolutePath();
            new File(cache_folder_temp).mkdirs();
            ext_sd_temp_folder = new File(getExternalFilesDir(null), "ext_sd_temp").getAbsolutePath();
            new File(ext_sd_temp_folder).mkdirs();
        } catch (Exception e) {}
        mac_total_ram_size = new check_memory_status(this).memory_total();
        vt = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        orientation_check = new check_portrait_landscape(this) {
            @Override
            public void process_sensor_change(int orientation) {
                sensor_orientation = orientation;
            }
        };

        // the picture size is rec_resolution turned to landscape, e.g. "1080x1920" gives 1920x1080
        int final_width = 1920, final_height = 1080;
        // A null or malformed rec_resolution leaves the 1920x1080 default in place.
        try {
            String[] resolution = rec_resolution.split("x");
            final_width = Integer.valueOf(resolution[1].trim());
            final_height = Integer.valueOf(resolution[0].trim());
        } catch (Exception e) {}
        // The renderer gets the handler through which message 0 carries its SurfaceTexture to
        // handleSetSurfaceTexture.
        mCameraHandler = new CameraHandler(this);
        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder, final_width, final_height, final_bitrate);
        mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        // Must come before setRenderer so GLSurfaceView creates a GLES 2.0 context.
        mGLView.setEGLContextClientVersion(2);
        mGLView.setRenderer(mRenderer);
        // Frames render only on requestRender, which the SurfaceTexture's frame listener calls
        // once per camera frame; this call has to follow setRenderer.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLView.setOnTouchListener(preview_touch);
        set_controls();

        // The ad view is added unless the purchase string contains either of the two unlocking
        // markers.
        if (purchase_feature.indexOf("remove_ad_true") == -1 && purchase_feature.indexOf("purchase_all_true") == -1) {
            ads.add_adview(this, (LinearLayout) findViewById(R.id.linearLayout_adview));
        }
        main_iap = new iap(this);
        // The loop runs on the main Looper, so its work may touch views.
        loop_handler = new Handler(Looper.getMainLooper());
    }

    void load_settings() {
        // A bad value stops this block where it occurs, leaving later statics at their previous
        // values; the file list has its own block so it still loads.
        try {
            timestamp_font = settings.getString("timestamp_font", "");
            purchase_feature = settings.getString("purchase_feature", "");
            show_latlon = settings.getBoolean("show_latlon", false);
            show_location_string = settings.getBoolean("show_location_string", false);
            // Position data is wanted when either overlay line is on; gps_setting_changed keeps
            // this in step afterwards.
            use_gps_flag = show_latlon || show_location_string;
            latlon_format = settings.getInt("latlon_format", 0);
            speed_unit = settings.getInt("speed_unit", 0);
            location_address = settings.getString("location_address", "AddressLine");
            location_address_locale_english = settings.getBoolean("location_address_locale_english", false);
            rec_resolution = settings.getString("rec_resolution", "1080x1920");
            video_encode = settings.getString("video_encode", "video/avc");
            final_bitrate = settings.getInt("final_bitrate", 10000000);
            large_file_limit_MB = settings.getLong("large_file_limit_MB", 3584);
            use_limit_dir_space = settings.getBoolean("use_limit_dir_space", false);
            VideoEncoderCore.audio_mute = settings.getBoolean("audio_mute", false);
            color_effect = settings.getInt("color_effect", 0);
            has_internal_viewer = settings.getBoolean("has_internal_viewer", true);
            internal_viewer_swipe_dir = settings.getInt("internal_viewer_swipe_dir", 0);
            mask_file_name_viewer_rootfile = settings.getString("mask_file_name_viewer_rootfile", "");
            extsd_uri_string = settings.getString("extsd_uri_string", "");
            // Reset so the next card check asks the card again.
            storage_card_state = -1;
            gps_info.agps_flag = settings.getString("agps_flag", "");
            // Stored as strings, with the current value as default, so a missing key leaves the
            // position unchanged.
            gps_info.gps_lat_agps = Double.valueOf(settings.getString("gps_lat_agps", String.valueOf(gps_info.gps_lat_agps)));
            gps_info.gps_lon_agps = Double.valueOf(settings.getString("gps_lon_agps", String.valueOf(gps_info.gps_lon_agps)));
        } catch (Exception e) {}
        try {
            move_file_list.clear();
            String move_file_list_remember = settings.getString("move_file_list_remember", "");
            if (move_file_list_remember.trim().length() > 0) {
                // String.split drops trailing empty strings, so a trailing ';' adds no empty
                // entry.
                move_file_list.addAll(Arrays.asList(move_file_list_remember.split(";")));
            }
        } catch (Exception e) {}
    }

    static String get_settings(String key) {
        // A missing key comes back as an empty string.
        return settings.getString(key, "");
    }

    static void put_settings(String key, String value) {
        // commit() writes synchronously, so the value is stored before this returns.
        settings.edit().putString(key, value).commit();
    }

    void set_controls() {
        font_demo = (TextView) findViewById(R.id.TextView_timestamp_demo);
        is_video = (Button) findViewById(R.id.button_is_video);
        mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewer_page_selected(position);
            }
        });
        // All listed controls share control_click, which switches on the view id.
        int[] control_ids = { R.id.button_capture_pic, R.id.toggleRecording_button, R.id.button_sound, R.id.button_sw_front_rear, R.id.button_color_effect, R.id.Button_show_latlon, R.id.Button_show_location_string, R.id.button_latlon_format, R.id.Button_location_address, R.id.TextView_timestamp, R.id.TextView_sd_path, R.id.TextView_remove_ad, R.id.button_past, R.id.button_is_video, R.id.button_viewer_delete, R.id.button_viewer_setting };
        for (int id : control_ids) {
            findViewById(id).setOnClickListener(control_click);
        }
        // Icons that show a state are picked from the loaded settings, so the buttons start in
        // step with them; sample size 1 decodes them at full size.
        setbackground_sub(findViewById(R.id.button_capture_pic), R.raw.take_pic, 1);
        setbackground_sub(findViewById(R.id.toggleRecording_button), R.raw.mark_camera_rec, 1);
        setbackground_sub(findViewById(R.id.button_sound), VideoEncoderCore.audio_mute ? R.raw.mark_camera_mic_off : R.raw.mark_camera_mic_on, 1);
        setbackground_sub(findViewById(R.id.button_sw_front_rear), R.raw.mark_camera_switch, 1);
        setbackground_sub(findViewById(R.id.button_color_effect), R.raw.mark_camera_color_effect, 1);
        setbackground_sub(findViewById(R.id.Button_show_latlon), show_latlon ? R.raw.mark_camera_gps_on : R.raw.mark_camera_gps_off, 1);
        setbackground_sub(findViewById(R.id.Button_show_location_string), show_location_string ? R.raw.mark_camera_geo_on : R.raw.mark_camera_geo_off, 1);
        setbackground_sub(findViewById(R.id.button_past), R.raw.viewer, 1);
        setbackground_sub(is_video, R.raw.mark_camera_play, 1);
        // The demo shows the font's name in that font; a missing asset leaves the default face.
        try {
            font_demo.setText(timestamp_font);
            if (timestamp_font.trim().length() > 0) {
                font_demo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + timestamp_font + ".ttf"));
            }
        } catch (Exception e) {}
        // Forces a fresh card check when the screen is built.
        show_sd_path();
    }

    View.OnClickListener control_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An exception from any action is swallowed, so one failing button does not end the
            // activity.
            try {
                switch (v.getId()) {
                    case R.id.button_capture_pic: take_picture(); break;
                    case R.id.toggleRecording_button: toggle_recording(v); break;
                    case R.id.button_sound: toggle_sound(v); break;
                    case R.id.button_sw_front_rear: switch_camera(); break;
                    case R.id.button_color_effect: step_color_effect(); break;
                    case R.id.Button_show_latlon:
                        // Each overlay toggle flips the static, commits it, swaps the icon and
                        // then calls gps_setting_changed so position use and the overlay follow.
                        show_latlon = !show_latlon;
                        settings.edit().putBoolean("show_latlon", show_latlon).commit();
                        setbackground_sub(v, show_latlon ? R.raw.mark_camera_gps_on : R.raw.mark_camera_gps_off, 1);
                        gps_setting_changed();
                        break;
                    case R.id.Button_show_location_string:
                        show_location_string = !show_location_string;
                        settings.edit().putBoolean("show_location_string", show_location_string).commit();
                        setbackground_sub(v, show_location_string ? R.raw.mark_camera_geo_on : R.raw.mark_camera_geo_off, 1);
                        gps_setting_changed();
                        break;
                    case R.id.button_latlon_format: open_latlon_format(); break;
                    case R.id.Button_location_address: open_location_address(); break;
                    case R.id.TextView_timestamp: CustomFont.font_selector(CameraCaptureActivity.this, true); break;
                    // The chosen folder comes back through onActivityResult under REQUEST_EXTSD.
                    case R.id.TextView_sd_path: startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_EXTSD); break;
                    case R.id.TextView_remove_ad: main_iap.purchase_item("remove_ad", ""); break;
                    case R.id.button_past: open_viewer(); break;
                    case R.id.button_is_video: play_video(String.valueOf(v.getTag())); break;
                    case R.id.button_viewer_delete: delete_viewer_file(); break;
                    case R.id.button_viewer_setting: set_default_viewer.set_launch_viewer(CameraCaptureActivity.this, viewer_file(mViewPager.getCurrentItem())); break;
                }
            } catch (Exception e) {}
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened before the GL view resumes; handleSetSurfaceTexture later needs
        // mCamera set.
        open_camera();
        mGLView.onResume();
        // onPause removes this callback, so each resume starts one loop.
        loop_handler.post(main_loop);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped first so the loop does not reach the renderer or camera while they go away.
        loop_handler.removeCallbacks(main_loop);
        release_camera();
        // Queued to the GL thread ahead of mGLView.onPause(), since the renderer's state belongs
        // to that thread.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.notifyPausing();
            }
        });
        mGLView.onPause();
        gps_info.remove_gps_info();
    }

    @Override
    protected void onDestroy() {
        onDestroy_flag = true;
        // Each release has its own try so one failure does not skip the rest.
        try { loop_handler.removeCallbacksAndMessages(null); } catch (Exception e) {}
        try { orientation_check.release(); } catch (Exception e) {}
        try { ads.release(); } catch (Exception e) {}
        try { main_iap.close_iap(); } catch (Exception e) {}
        try { release_camera(); } catch (Exception e) {}
        // the font dialog belongs to this activity's window
        CustomFont.font_alertDialog = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the internal viewer while it is open instead of leaving the activity.
        if (page_index == 1) {
            close_viewer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The billing helper sees each result first and returns true for its own, which end
            // here.
            if (main_iap.mHelper != null && main_iap.mHelper.handleActivityResult(requestCode, resultCode, data)) return;
        } catch (Exception e) {}
        if (requestCode == REQUEST_EXTSD) {
            // choosing no folder returns to internal storage
            extsd_uri_string = "";
            // The tree permission is made persistable so the folder stays usable after a restart;
            // a failure taking it also leaves the blank value.
            try {
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    extsd_uri_string = data.getData().toString();
                }
            } catch (Exception e) {}
            put_settings("extsd_uri_string", extsd_uri_string);
            // show_sd_path rechecks writability of the new choice.
            show_sd_path();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------main loop: overlay text, GPS, thumbnail and card moves---------------------
    Runnable main_loop = new Runnable() {
        @Override
        public void run() {
            // Only the work is inside the try, so the repost at the end always runs and one
            // failure does not stop the loop.
            try {
                // a first fix asks for GPS processing at once, not at the next second
                if (force_process_gps_info) {
                    force_process_gps_info = false;
                    if (use_gps_flag) gps_info.process_gps_info(main_context);
                }
                // At 200 ms a pass, passes 0, 5, 10 and so on fall about a second apart.
                if (loop_cnt % 5 == 0) {
                    mRenderer.update_bmp_timestamp(System.currentTimeMillis(), CameraSurfaceRenderer.get_time_now(0, ""));
                    if (use_gps_flag) gps_info.process_gps_info(main_context);
                    if (load_crop_thumbnail_flag) {
                        load_crop_thumbnail_flag = false;
                        ((ImageButton) findViewById(R.id.button_past)).setImageBitmap(last_file_bitmap);
                    }
                    // move_ext_sd_files starts a worker only when none is running.
                    if (move_file_list.size() > 0) move_ext_sd_files();
                }
                loop_cnt++;
            } catch (Exception e) {}
            loop_handler.postDelayed(this, 200);
        }
    };

    //-----------------camera-------------------------------------------------------------------
    static void open_camera() {
        // Opens only when no camera is held; a failing open leaves mCamera null.
        try {
            if (mCamera == null) mCamera = Camera.open(camera_select_index);
        } catch (Exception e) {}
    }

    static void release_camera() {
        try {
            if (mCamera != null) {
                // Preview stops before release, and mCamera is cleared even when either call
                // throws.
                mCamera.stopPreview();
                mCamera.release();
            }
        } catch (Exception e) {}
        mCamera = null;
    }

    /** The renderer's SurfaceTexture becomes the camera's preview target; each frame asks for a render. */
    static void handleSetSurfaceTexture(SurfaceTexture st) {
        // The view renders only when dirty, so each camera frame asks for one render.
        try {
            st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // the recording's clock resumes once the encoder has taken the switch's gap
                    if (sw_front_rear_flag == 1 && sw_front_rear_button_cnt == 5) {
                        VideoEncoderCore.calc_delay_time_video = false;
                        sw_front_rear_flag = 0;
                    }
                    mGLView.requestRender();
                }
            });
            mCamera.setPreviewTexture(st);
            mCamera.startPreview();
        } catch (Exception e) {}
        // Runs even when the preview setup throws, so the filter follows color_effect on each new
        // camera or surface.
        apply_color_effect();
    }

    /**
     * Handles messages on the main Looper; the weak reference lets the activity be collected with
     * messages pending, which are then dropped.
     */
    static class CameraHandler extends Handler {
        private final WeakReference<CameraCaptureActivity> mWeakActivity;

        CameraHandler(CameraCaptureActivity activity) {
            super(Looper.getMainLooper());
            mWeakActivity = new WeakReference<CameraCaptureActivity>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // message 0 carries the renderer's SurfaceTexture
            if (inputMessage.what == 0 && mWeakActivity.get() != null) {
                handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
            }
        }
    }

    static void switch_camera() {
        // With fewer than two cameras the switch does nothing.
        if (Camera.getNumberOfCameras() < 2) return;
        camera_select_index = (camera_select_index == 0) ? 1 : 0;
        if (mRecordingEnabled) {
            // while the camera is away the encoder folds the gap out of the file's clock
            sw_front_rear_flag = 1;
            sw_front_rear_button_cnt = 0;
            VideoEncoderCore.calc_delay_time_video = true;
        }
        // The old camera is released before the new one opens, then the existing SurfaceTexture is
        // rebound so the preview continues on the same surface.
        release_camera();
        open_camera();
        if (mRenderer.mSurfaceTexture != null) handleSetSurfaceTexture(mRenderer.mSurfaceTexture);
    }

    //-----------------touch: zoom, exposure, focus, long press---------------------------------
    View.OnTouchListener preview_touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Each touch down starts a long-press timer; when it fires, has_longpress is set
                // and a picture is taken.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    camera_tools.has_longpress = false;
                    handler_touch = new Handler(Looper.getMainLooper());
                    handler_touch.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            camera_tools.has_longpress = true;
                            take_picture();
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
                // Every event, down, move and up alike, goes to the zoom and exposure gesture
                // handling with the view's size.
                camera_tools.gesture_expcom_zoom(mCamera, event, v.getWidth(), v.getHeight());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On lift the pending long-press is cancelled, so a short tap takes no picture
                    // here.
                    if (handler_touch != null) handler_touch.removeCallbacksAndMessages(null);
                    handler_touch = null;
                    camera_tools.clear_touch_event_reg();
                    camera_tools.has_longpress = false;
                }
            } catch (Exception e) {}
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    //-----------------capture, recording, sound, filter----------------------------------------
    /** save_pic reads the pixels, so it runs on the GL thread. */
    static void take_picture() {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.save_pic();
            }
        });
    }

    static void toggle_recording(View v) {
        mRecordingEnabled = !mRecordingEnabled;
        if (mRecordingEnabled) {
            // The orientation is fixed at start so one value covers the whole recording.
            portrait_landscape_flag = sensor_orientation;
            String target_dir = OUTPUT_DIR.getAbsolutePath();
            // With a writable card folder the file is first written to app storage, from which the
            // card move queue takes files.
            if (check_storage_card_now(false) >= 1) target_dir = ext_sd_temp_folder;
            outputFile = new File(target_dir, CameraSurfaceRenderer.get_time_now(2, "") + ".mp4");
        }
        // A final copy lets the GL-thread runnable see this click's state, not a later one.
        final boolean recording = mRecordingEnabled;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeRecordingState(recording);
            }
        });
        setbackground_sub(v, recording ? R.raw.mark_camera_rec_stop : R.raw.mark_camera_rec, 1);
    }

    static void toggle_sound(View v) {
        VideoEncoderCore.audio_mute = !VideoEncoderCore.audio_mute;
        settings.edit().putBoolean("audio_mute", VideoEncoderCore.audio_mute).commit();
        try {
            // A running encoder core is told at once as well as the static.
            if (TextureMovieEncoder.encoder_core != null) TextureMovieEncoder.encoder_core.set_audio_mute(VideoEncoderCore.audio_mute);
        } catch (Exception e) {}
        setbackground_sub(v, VideoEncoderCore.audio_mute ? R.raw.mark_camera_mic_off : R.raw.mark_camera_mic_on, 1);
    }

    static void step_color_effect() {
        // Cycles through 0 to 5 and wraps: 5 becomes 0.
        color_effect = (color_effect + 1) % 6;
        settings.edit().putInt("color_effect", color_effect).commit();
        apply_color_effect();
    }

    static void apply_color_effect() {
        // Captured now so the GL thread applies the value chosen by this call.
        final int filter = color_effect;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    mRenderer.changeFilterMode(filter);
                    mRenderer.updateFilter();
                } catch (Exception e) {}
            }
        });
    }

    //-----------------position and address settings-------------------------------------------
    static void gps_setting_changed() {
        // Position use follows the two overlay switches: turning one on asks the next loop pass to
        // process position at once, while both off removes position use.
        use_gps_flag = show_latlon || show_location_string;
        Texture2dProgram.create_bitmap_force_reset = true;
        if (use_gps_flag) force_process_gps_info = true;
        else gps_info.remove_gps_info();
    }

    void open_latlon_format() {
        if (latlon_format_dialog == null) {
            // latlon_format%3 is the coordinate style, latlon_format/3 the suffix
            String[] suffix = { "", ", speed", ", satellites", ", speed, satellites" };
            // Twelve entries, e.g. i = 7 gives style 7 % 3 = 1 with suffix 7 / 3 = 2, ",
            // satellites"; all use the same fixed coordinates so the styles can be compared.
            String[] formats = new String[12];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = latlon_format_converter.latlon_convert(i % 3, 22.61255, 120.29368) + suffix[i / 3];
            }
            latlon_format_dialog = new dialog_select_class(this, "Lat/Lon format", formats, 16, "Speed", "Km/h", "mph", speed_unit) {
                @Override
                public void item_click_sub(View view, int i, int speed) {
                    // The stored format is the row index, 0 to 11.
                    latlon_format = i;
                    settings.edit().putInt("latlon_format", i).commit();
                    Texture2dProgram.create_bitmap_force_reset = true;
                    try { sdialog_select.dialog.cancel(); } catch (Exception e) {}
                }

                @Override
                public void speed_item_click_sub(int speed) {
                    speed_unit = speed;
                    settings.edit().putInt("speed_unit", speed).commit();
                }
            };
        }
        // Each open starts on the stored choice.
        latlon_format_dialog.item_select_index = latlon_format;
        latlon_format_dialog.set_dialog_select(sensor_orientation, glsurfaceview_height_active, glsurfaceview_width, "", false, null);
    }

    void open_location_address() {
        if (location_address_dialog == null) {
            location_address_dialog = new dialog_select_class(this, "Address", address_fields, 16, "", "", "", 0) {
                @Override
                public void item_click_sub(View view, int i, int speed) {
                    // Asks the next loop pass to process position again so the address line shows
                    // the new field.
                    location_address = address_fields[i];
                    put_settings("location_address", location_address);
                    force_process_gps_info = true;
                    try { sdialog_select.dialog.cancel(); } catch (Exception e) {}
                }

                @Override
                public void checkbox_change_sub(View mview, boolean is_checked) {
                    location_address_locale_english = is_checked;
                    settings.edit().putBoolean("location_address_locale_english", is_checked).commit();
                    // the geocoders are made again in the chosen locale
                    gps_info.force_gc_null = true;
                }
            };
        }
        // indexOf gives -1 when the stored name is not among address_fields.
        location_address_dialog.item_select_index = Arrays.asList(address_fields).indexOf(location_address);
        location_address_dialog.set_dialog_select(sensor_orientation, glsurfaceview_height_active, glsurfaceview_width, "English address", location_address_locale_english, null);
    }

    //-----------------viewer-------------------------------------------------------------------
    void open_viewer() {
        // page_index becomes 1 even when an outside viewer is launched, so the next Back press
        // goes to close_viewer.
        page_index = 1;
        if (has_internal_viewer) {
            findViewById(R.id.RelativeLayout_internal_viewer).setVisibility(View.VISIBLE);
            refresh_viewer(true, "", -1);
        } else if (last_file != null) {
            set_default_viewer.set_launch_viewer(this, last_file);
        }
    }

    void close_viewer() {
        page_index = 0;
        findViewById(R.id.RelativeLayout_internal_viewer).setVisibility(View.GONE);
    }

    /** The card folder while a card is in use, else OUTPUT_DIR. */
    static String viewer_root_folder() {
        String root = null;
        // When the card path cannot be resolved, OUTPUT_DIR serves.
        if (check_storage_card_now(false) >= 1) root = FileUtil.get_extsd_path(main_context, Uri.parse(extsd_uri_string));
        if (root == null) root = OUTPUT_DIR.getAbsolutePath();
        return root;
    }

    /** A new adapter over root (the viewer's folder when blank), set on the pager on the main thread; position -1 is the newest. */
    static void refresh_viewer(final boolean clear_flag, final String root, final int position) {
        try {
            ((Activity) main_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String root_path = root;
                        if (root_path.trim().length() <= 0) root_path = viewer_root_folder();
                        mViewPager_adapter = new TouchImageAdapter(root_path, clear_flag, 0, true, -1);
                        mViewPager.setAdapter(mViewPager_adapter);
                        int page = position;
                        // Out-of-range positions, -1 included, go to the last page; after deleting
                        // the last page its old index equals the new count and so also lands on
                        // the new last page.
                        if (page < 0 || page >= mViewPager_adapter.getCount()) page = mViewPager_adapter.getCount() - 1;
                        mViewPager.setCurrentItem(page, false);
                        viewer_page_selected(page);
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    static void viewer_page_selected(int position) {
        // The selected page and both neighbours load their images.
        TouchImageAdapter.thread_exec_set_image(position);
        TouchImageAdapter.thread_exec_set_image(position - 1);
        TouchImageAdapter.thread_exec_set_image(position + 1);
        TouchImageAdapter.check_is_video(position);
    }

    /** The file of a page; pages run in reverse of root_files. */
    static File viewer_file(int position) {
        // Example: with 10 files, page 0 is root_files[9] and page 9 is root_files[0].
        return TouchImageAdapter.root_files[TouchImageAdapter.root_files.length - 1 - position];
    }

    /** is_video's tag is "path,index". */
    void play_video(String tag) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path is everything before the last comma, so "/x/a,b.mp4,3" gives "/x/a,b.mp4" and
        // commas inside the path are kept.
        intent.setDataAndType(Uri.fromFile(new File(tag.substring(0, tag.lastIndexOf(",")))), "video/mp4");
        startActivity(intent);
    }

    void delete_viewer_file() {
        // The page is read when the dialog opens, so confirming deletes the file shown then.
        final int position = mViewPager.getCurrentItem();
        if (mViewPager_adapter == null || mViewPager_adapter.getCount() <= 0) return;
        new dialog_confirm_select_class(this, "Delete", viewer_file(position).getName(), "Delete", "Cancel", true, true) {
            @Override
            public void pos_sub() {
                // Deletes through the adapter, telling it whether the card is in use, then
                // rebuilds the pager at the same position.
                mViewPager_adapter.delete_file(position, check_storage_card_now(false) >= 1);
                refresh_viewer(true, "", position);
                sdialog_confirm_select.dialog.dismiss();
            }

            @Override
            public void neg_sub() {
                sdialog_confirm_select.dialog.dismiss();
            }
        }.set_dialog_confirm(sensor_orientation, glsurfaceview_height_active, glsurfaceview_width);
    }

    //-----------------storage------------------------------------------------------------------
    /**
     * 1 while a card folder is chosen and can be written, 0 otherwise. force_check asks the card
     * again; otherwise the last answer serves.
     */
    static int check_storage_card_now(boolean force_check) {
        try {
            // A blank folder string means internal storage, so 0 without asking the card.
            if (extsd_uri_string.trim().length() <= 0) return 0;
            // storage_card_state caches the answer: -1 or force_check asks can_write_extsd again.
            // After load_settings resets it to -1, the first call asks and later calls return the
            // cached 1 or 0.
            if (force_check || storage_card_state < 0) {
                storage_card_state = FileUtil.can_write_extsd(main_context.getContentResolver(), Uri.parse(extsd_uri_string)) ? 1 : 0;
            }
            return storage_card_state;
        } catch (Exception e) {
            // Any failure counts as no card.
            return 0;
        }
    }

    /** Asks the card again and shows its folder, or nothing while internal storage serves. */
    void show_sd_path() {
        try {
            String path = "";
            // Forces a fresh check each time the path is shown.
            if (check_storage_card_now(true) >= 1) path = viewer_root_folder();
            ((TextView) findViewById(R.id.TextView_sd_path_demo)).setText(path);
        } catch (Exception e) {}
    }

    static Thread tmove_ext_sd_files = null;

    static void move_ext_sd_files() {
        // A worker starts only when none exists or the last has ended, so one thread at a time
        // works the queue.
        if (tmove_ext_sd_files == null || tmove_ext_sd_files.getState() == Thread.State.TERMINATED) {
            tmove_ext_sd_files = new Thread(move_ext_sd_files_thread);
            tmove_ext_sd_files.start();
        }
    }

    /** Moves the queued files from ext_sd_temp_folder to the card; a failed copy stays queued. */
    static Runnable move_ext_sd_files_thread = new Runnable() {
        @Override
        public void run() {
            try {
                // Files stay queued while no writable card folder is chosen.
                if (check_storage_card_now(false) < 1) return;
                Uri tree_uri = Uri.parse(extsd_uri_string);
                String card_path = FileUtil.get_extsd_path(main_context, tree_uri);
                while (move_file_list.size() > 0) {
                    File tfile = new File(move_file_list.get(0));
                    // A queued path that no longer exists is dropped without copying.
                    boolean moved = tfile.exists();
                    // A failed copy stops the loop, leaving that file first in the queue for a
                    // later pass.
                    if (moved && !FileUtil.copy_to_extsd(main_context.getContentResolver(), tree_uri, tfile)) break;
                    move_file_list.remove(0);
                    // The remembered list is rewritten after each file so a restart resumes from
                    // this point.
                    settings.edit().putString("move_file_list_remember", TextUtils.join(";", move_file_list)).commit();
                    if (moved) {
                        // The temporary file is deleted only after its copy succeeded; the card's
                        // file is then passed to VideoEncoderCore.hand_on_file.
                        tfile.delete();
                        if (card_path != null) VideoEncoderCore.hand_on_file(new File(card_path, tfile.getName()));
                    }
                }
            } catch (Exception e) {}
        }
    };

    //-----------------helpers the other classes call-------------------------------------------
    /** Shows a raw image as the view's background, decoded at 1/sample_size; from any thread. */
    static void setbackground_sub(final View view, final int raw_id, final int sample_size) {
        Runnable set_background = new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 would decode at half width and height; 1 keeps full size.
                    options.inSampleSize = sample_size;
                    Bitmap bitmap = BitmapFactory.decodeResource(main_context.getResources(), raw_id, options);
                    view.setBackground(new BitmapDrawable(main_context.getResources(), bitmap));
                } catch (Exception e) {}
            }
        };
        // Views may be touched only on the main thread, so this runs at once there and is posted
        // to it from elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) set_background.run();
        else new Handler(Looper.getMainLooper()).post(set_background);
    }

    static boolean isNetworkConnected() {
        try {
            NetworkInfo network_info = ((ConnectivityManager) main_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network counts as not connected.
            return network_info != null && network_info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    static void show_toast_now(String message) {
        tools.show_toast(main_context, message);
    }

    static void update_media_file_to_system_gallery(File file) {
        try {
            // Asks the media scanner to index the file so gallery apps list it.
            MediaScannerConnection.scanFile(main_context, new String[] { file.getAbsolutePath() }, null, null);
        } catch (Exception e) {}
    }
}
