/*
 * Renders the camera preview on a GLSurfaceView and drives the video encoder and still-picture
 * saving from the GL thread. onSurfaceCreated builds the external-texture blitter, wraps its
 * texture in a SurfaceTexture and posts it to the camera handler. Each onDrawFrame then latches
 * the newest camera frame, starts or stops the encoder to match mRecordingEnabled, forwards the
 * frame to the encoder and draws it on screen. save_pic copies the drawn framebuffer into a direct
 * buffer that a background thread rotates, scales and writes as a JPEG with EXIF tags.
 * update_bmp_timestamp rebuilds the overlay text bitmap from the activity's shared static state.
 */
package com.renrolor.markcamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.renrolor.gles.FullFrameRect;
import com.renrolor.gles.Texture2dProgram;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "Camera_surface_render";


	/**
	 * Recording state machine values; mRecordingStatus starts at -1 and becomes OFF or RESUMED in
	 * onSurfaceCreated, after which only onDrawFrame and changeRecordingState move it.
	 */
	private static final int RECORDING_OFF = 0;
	private static final int RECORDING_ON = 1;
	private static final int RECORDING_RESUMED = 2;
	
	private FullFrameRect mFullScreen;

	/**
	 * 4x4 texture transform that getTransformMatrix refills every frame before drawFrame uses it.
	 */
	private final float[] mSTMatrix = new float[16];

	/**
	 * GL texture name backing mSurfaceTexture; -1 until onSurfaceCreated creates it, and it is
	 * also handed to the encoder.
	 */
	private int mTextureId;

	public SurfaceTexture mSurfaceTexture;
	/**
	 * Static, so every renderer instance and other classes share the requested recording flag; the
	 * status field records what was actually done about it.
	 */
	static boolean mRecordingEnabled;
	private int mRecordingStatus;
	private int mFrameCount;

	private boolean mIncomingSizeUpdated;
	private int mIncomingWidth;
	private int mIncomingHeight;
	/**
	 * Output size used both for the encoder config and for scaling saved pictures.
	 */
	int final_width, final_height;

	private int mCurrentFilter;
	private int mNewFilter;

	private CameraCaptureActivity.CameraHandler mCameraHandler;
	static TextureMovieEncoder mVideoEncoder;
	/**
	 * Pixels handed from save_pic on the GL thread to the save thread; save_pic refuses to refill
	 * it while a save thread is still alive.
	 */
	ByteBuffer mPixelBuf;
	Thread tsave_pic;
	long before_timestamp = 0;
	long req_render_pts = 0;

	/**
	 * Builds a bitmap from mPixelBuf at the full surface size, reorients and scales it to
	 * final_width x final_height, writes JPEG quality 90, then tags EXIF and routes the file by
	 * storage state.
	 */
	public Runnable save_pic_thread = new Runnable() {
		@Override
		public void run() {
			// kept out here so a save that fails can close its stream and remove the partial file
			BufferedOutputStream bos = null;
			String filename = "";
			try{
				String target_dir = CameraCaptureActivity.OUTPUT_DIR.getAbsolutePath();
				// A result of 1 or more selects the temporary folder on the external card instead
				// of the internal output directory.
				if(CameraCaptureActivity.check_storage_card_now(false) >= 1){
					target_dir = CameraCaptureActivity.ext_sd_temp_folder;
				}

				// Mode 2 names the file year_month_day_hour_minute_second_millis, so two saves
				// within the same millisecond would share a name.
				filename = target_dir + "/" + get_time_now(2,"") + ".jpg";
				
				bos = new BufferedOutputStream(new FileOutputStream(filename));
				Bitmap nbmp;
				Bitmap nbmp_p;
				
				Bitmap bmp = Bitmap.createBitmap(CameraCaptureActivity.glsurfaceview_width, CameraCaptureActivity.glsurfaceview_height, Bitmap.Config.ARGB_8888);
				bmp.copyPixelsFromBuffer(mPixelBuf);
				
				Matrix matrix = new Matrix();
				int rotate_value;

				// Recording or the flag value 1 uses the portrait/landscape flag; otherwise the
				// sensor orientation picks the rotation branch.
				if(CameraCaptureActivity.mRecordingEnabled == true || CameraCaptureActivity.sw_front_rear_flag == 1){
					rotate_value = CameraCaptureActivity.portrait_landscape_flag;
				}else{
					rotate_value = CameraCaptureActivity.sensor_orientation;
				}
				// glReadPixels delivers rows starting at the bottom, and each branch mirrors
				// horizontally then turns by a quarter turn; a rotate_value other than 0, 90, 180
				// or 270 writes nothing to the file.
				if(rotate_value == 0){
					matrix.preScale(-1, 1);
					matrix.postRotate(90F);
					nbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
					nbmp = Bitmap.createScaledBitmap(nbmp, final_width, final_height, false);
					
					Matrix matrix_p = new Matrix();
					// In the 0 and 180 branches the JPEG is written only when the scaled image is
					// wider than tall, after a further 90-degree turn; otherwise the stream gets
					// no image data.
					if(nbmp.getWidth()>nbmp.getHeight()){
						matrix_p.setRotate(90F);
						nbmp_p = Bitmap.createBitmap(nbmp, 0, 0, nbmp.getWidth(), nbmp.getHeight(), matrix_p, true);
						nbmp_p.compress(Bitmap.CompressFormat.JPEG, 90, bos);
						nbmp_p.recycle();
					}
					nbmp.recycle();
				}else if(rotate_value == 90){
					matrix.preScale(-1, 1);
					matrix.postRotate(270F);
					nbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
					nbmp = Bitmap.createScaledBitmap(nbmp, final_width, final_height, false);
					nbmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					nbmp.recycle();
				}else if(rotate_value == 180){
					matrix.preScale(-1, 1);
					matrix.postRotate(270F);
					nbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
					nbmp = Bitmap.createScaledBitmap(nbmp, final_width, final_height, false);
					
					Matrix matrix_p = new Matrix();
					if(nbmp.getWidth()>nbmp.getHeight()){
						matrix_p.setRotate(90F);
						nbmp_p = Bitmap.createBitmap(nbmp, 0, 0, nbmp.getWidth(), nbmp.getHeight(), matrix_p, true);
						nbmp_p.compress(Bitmap.CompressFormat.JPEG, 90, bos);
						nbmp_p.recycle();
					}
					nbmp.recycle();
				}else if(rotate_value == 270){
					matrix.preScale(-1, 1);
					matrix.postRotate(90F);
					nbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					
					nbmp = Bitmap.createScaledBitmap(nbmp, final_width, final_height, false);
					nbmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					nbmp.recycle();
				}
				
				bmp.recycle();
				bos.flush();
				bos.close();
				// Cleared so the catch below does not close the stream again or delete the
				// finished file if a later EXIF or routing step throws.
				bos = null;
				
				exif.insert_exif(new File(filename), "Model", "Mark Camera");
				// GPS EXIF is added only when an overlay asks for location and there are enough
				// satellites in use or the assisted-fix time test passes.
				if((CameraCaptureActivity.show_location_string || CameraCaptureActivity.show_latlon) && (gps_info.inused >= CameraCaptureActivity.gps_inused_cnt || gps_info.calc_agps_limit_time())){
					exif.setGPS_latlon(new File(filename), gps_info.gps_lat, gps_info.gps_lon);
				}
				
				// Files on the card are queued for a later move, and the whole queue is saved as
				// one semicolon-joined preference so it survives a restart.
				if(CameraCaptureActivity.check_storage_card_now(false) >= 1){
					CameraCaptureActivity.move_file_list.add(filename);
					CameraCaptureActivity.settings.edit().putString("move_file_list_remember",TextUtils.join(";", CameraCaptureActivity.move_file_list)).commit();
				}else{
					if(CameraCaptureActivity.has_internal_viewer){
						TouchImageAdapter.check_cache_thumbnail_or_create_picture(filename, -1, true);
					}
					VideoEncoderCore.hand_on_file(new File(filename));
				}
			}catch(Exception e){
				try{ if(bos != null){ bos.close(); new File(filename).delete(); } }catch(Exception e2){ }
			}
		}
	};
	long update_bmp_timestamp_interval_cnt = 0;

	/**
	 * Only stores configuration; no GL work can happen here because no EGL context is current
	 * until onSurfaceCreated.
	 */
	public CameraSurfaceRenderer(CameraCaptureActivity.CameraHandler cameraHandler,
	        TextureMovieEncoder movieEncoder, int fwidth, int fheight, int fbitrate) {
		super();
		mCameraHandler = cameraHandler;
		mVideoEncoder = movieEncoder;
		
		final_width = fwidth;
		final_height = fheight;

		mTextureId = -1;

		mRecordingStatus = -1;
		mRecordingEnabled = false;

		mFrameCount = -1;

		mIncomingSizeUpdated = false;
		mIncomingWidth = mIncomingHeight = -1;

		mCurrentFilter = -1;
		mNewFilter = 0;
	}

	/**
	 * Releases GL-side objects while the surface is going away and resets the incoming size to -1,
	 * so a new size must be set again after resuming.
	 */
	public void notifyPausing() {
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		if (mFullScreen != null) {
			mFullScreen.release(false);
			mFullScreen = null;
		}
		mIncomingWidth = mIncomingHeight = -1;
	}

	/**
	 * Stopping is done immediately here, but a start is deferred to onDrawFrame, which has the EGL
	 * context that the encoder config needs.
	 */
	public void changeRecordingState(boolean isRecording) {
		mRecordingEnabled = isRecording;
		try {
			if (mRecordingEnabled == false) {
				switch (mRecordingStatus) {
					case RECORDING_ON:
					case RECORDING_RESUMED:
						// stop recording
						mVideoEncoder.stopRecording();
						mRecordingStatus = RECORDING_OFF;
						break;
					case RECORDING_OFF:
						break;
					default:
						break;
				}
			}
		}catch (Exception e) {
		}
	}

	/**
	 * Changes the filter that we're applying to the camera preview.
	 */
	public void changeFilterMode(int filter) {
		// Only records the request; updateFilter applies it, and it must run on the GL thread
		// after onSurfaceCreated because it dereferences mFullScreen and may compile a program.
		mNewFilter = filter;
	}

	/**
	 * Updates the filter program.
	 */
	public void updateFilter() {
		Texture2dProgram.ProgramType programType;
		float[] kernel = null;
		float colorAdj = 0.0f;

		// Modes 2 to 5 share one convolution program and differ only in the 3x3 kernel; the mode 2
		// weights sum to 16/16 = 1, so overall brightness is kept.
		switch (mNewFilter) {
			case 0:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
				break;
			case 1:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
				break;
			case 2:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
				kernel = new float[] { 1f / 16f, 2f / 16f, 1f / 16f,
				        2f / 16f, 4f / 16f, 2f / 16f, 1f / 16f, 2f / 16f,
				        1f / 16f };
				break;
			case 3:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
				kernel = new float[] { 0f, -1f, 0f, -1f, 5f, -1f, 0f, -1f, 0f };
				break;
			case 4:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
				kernel = new float[] { -1f, -1f, -1f, -1f, 8f, -1f, -1f, -1f,
				        -1f };
				break;
			case 5:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
				// This kernel sums to 0, so colorAdj 0.5 is passed with it to lift results back
				// into visible range.
				kernel = new float[] { 2f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, -1f };
				colorAdj = 0.5f;
				break;
			default:
				// Any mode outside 0 to 5 throws here, before mCurrentFilter changes.
				throw new RuntimeException("Unknown filter mode "
				        + mNewFilter);
		}

		// Do we need a whole new program?
		if (programType != mFullScreen.getProgram().getProgramType()) {

			mFullScreen.changeProgram(new Texture2dProgram(programType));
			// Marks the incoming size as updated again, the same flag that setCameraPreviewSize
			// raises.
			mIncomingSizeUpdated = true;
		}

		// Update the filter kernel (if any).
		if (kernel != null) {
			mFullScreen.getProgram().setKernel(kernel, colorAdj);
		}

		mCurrentFilter = mNewFilter;
	}

	/**
	 * Records the size of the incoming camera preview frames.
	 */
	public void setCameraPreviewSize(int width, int height) {
		mIncomingWidth = width;
		mIncomingHeight = height;
		mIncomingSizeUpdated = true;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		try{
	        // When the surface is recreated while the encoder is still recording, status becomes
	        // RESUMED, so onDrawFrame does not start a second recording but will still stop it
	        // later.
	        mRecordingEnabled = mVideoEncoder.isRecording();
	        if (mRecordingEnabled) {
	        	mRecordingStatus = RECORDING_RESUMED;
	        } else {
	        	mRecordingStatus = RECORDING_OFF;
	        }
	
			// Set up the texture blitter that will be used for on-screen display.
			mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
	
			mTextureId = mFullScreen.createTextureObject();
	
			// Create a SurfaceTexture, with an external texture, in this EGL context, and hand it to the camera handler.
			mSurfaceTexture = new SurfaceTexture(mTextureId);
	        // Message code 0 carries the new SurfaceTexture to the camera handler, which is
	        // expected to attach the camera preview to it.
	        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(0, mSurfaceTexture));
	        
	        CameraCaptureActivity.glsurfaceview_width = CameraCaptureActivity.mGLView.getRootView().getWidth();
	        CameraCaptureActivity.glsurfaceview_height = CameraCaptureActivity.mGLView.getRootView().getHeight();
	        CameraCaptureActivity.glsurfaceview_width_active = CameraCaptureActivity.mGLView.getWidth();
	        CameraCaptureActivity.glsurfaceview_height_active = CameraCaptureActivity.mGLView.getHeight();
	        // Ratio of the active view width to 1080; for example a 720-pixel-wide view gives
	        // about 0.667.
	        CameraCaptureActivity.screen_size_ratio = CameraCaptureActivity.glsurfaceview_width_active/1080F;
	        
	        CameraCaptureActivity.past_capture = true;

		}catch (Exception e) {
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Set before the try, so it is raised even when the frame fails.
		CameraCaptureActivity.onDrawFrame_start = true;
		try{
			// Latch the latest frame.  If there isn't anything new, we'll just re-use whatever
			// was there before.
			mSurfaceTexture.updateTexImage();
	
			// If the recording state is changing, take care of it here.
			if (mRecordingEnabled) {
				switch (mRecordingStatus) {
				// Only OFF starts recording; the encoder config captures the current EGL context
				// so the encoder can share this texture.
				case RECORDING_OFF:
					// start recording
					mVideoEncoder
					        .startRecording(new TextureMovieEncoder.EncoderConfig(
					                CameraCaptureActivity.outputFile,
					                final_width, final_height, CameraCaptureActivity.final_bitrate,
					                EGL14.eglGetCurrentContext()));
					mRecordingStatus = RECORDING_ON;
					break;
				default:
					break;
				}
			} else {
				try{
					switch (mRecordingStatus) {
						case RECORDING_ON:
						case RECORDING_RESUMED:
							// stop recording
							mVideoEncoder.stopRecording();
							mRecordingStatus = RECORDING_OFF;
							break;
						case RECORDING_OFF:
							break;
						default:
							break;
					}
				}catch (Exception e) {
				}
			}
	
			// Set the video encoder's texture name once, after the video encoder is started.
			if (mRecordingEnabled) {
				// The encoder's static texture id is -1 until set, so the name is passed once per
				// recording rather than every frame.
				if (TextureMovieEncoder.mTextureId == -1) {
					mVideoEncoder.setTextureId(mTextureId);
				}
	
				// Tell the video encoder thread that a new frame is available.
				mVideoEncoder.frameAvailable(mSurfaceTexture, req_render_pts);
			}
	
			// Draw the video frame.
			mSurfaceTexture.getTransformMatrix(mSTMatrix);
	
			// Draws to the screen using the transform just fetched; onDrawFrame_flag is set only
			// if this draw did not throw.
			mFullScreen.drawFrame(FullFrameRect.TARGET_SCREEN, mTextureId, mSTMatrix);
			CameraCaptureActivity.onDrawFrame_flag = true;
		}catch (Exception e) {
		}
	}
	
    /**
     * Must be called on the GL thread right after a frame is drawn, since glReadPixels reads the
     * framebuffer of whatever EGL context is current on the calling thread.
     */
    public void save_pic() {
    	// a save still running keeps its pixels; this call starts no save thread, as below
    	if(tsave_pic != null && tsave_pic.isAlive()) return;
    	try{
    		// Four bytes per RGBA pixel, for example 1080 x 1920 x 4 = 8,294,400 bytes, sized from
    		// the same dimensions the save thread uses for its bitmap.
    		mPixelBuf = ByteBuffer.allocateDirect(CameraCaptureActivity.glsurfaceview_width * CameraCaptureActivity.glsurfaceview_height * 4);
            mPixelBuf.order(ByteOrder.LITTLE_ENDIAN);
            mPixelBuf.rewind();
			GLES20.glReadPixels(0, 0, CameraCaptureActivity.glsurfaceview_width, CameraCaptureActivity.glsurfaceview_height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuf);
    	}catch(Exception e){
		}
        
        // Past the early return a non-null thread can only have finished, so a fresh Thread is
        // created each time because a Thread object cannot be restarted.
        if(tsave_pic == null){
        	tsave_pic = new Thread(save_pic_thread);
        	tsave_pic.start();
       	}else{
       		if(tsave_pic.getState() == Thread.State.TERMINATED){
       			tsave_pic = new Thread(save_pic_thread);
       			tsave_pic.start();
            }
        }
    }

	/**
	 * Formats the current time in one of six fixed layouts, with mode 3 using the caller's pattern
	 * in an English locale; other modes or a bad pattern give an empty string.
	 */
	public static String get_time_now(int datetime_mode, String datetime_format){
		String return_string = "";
		SimpleDateFormat date_time_format;
		try{
			if(datetime_mode == 0){
				date_time_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				return_string = date_time_format.format(Calendar.getInstance().getTime());
			}else if(datetime_mode == 1){
				date_time_format = new SimpleDateFormat("HH:mm:ss");
				return_string = date_time_format.format(Calendar.getInstance().getTime());
			}else if(datetime_mode == 2){
				date_time_format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
				return_string = date_time_format.format(Calendar.getInstance().getTime());
			}else if(datetime_mode == 3){
				date_time_format = new SimpleDateFormat(datetime_format,Locale.ENGLISH);
				return_string = date_time_format.format(Calendar.getInstance().getTime());
			}else if(datetime_mode == 4){
				date_time_format = new SimpleDateFormat("yyyyMMddHHmmss");
				return_string = date_time_format.format(Calendar.getInstance().getTime());
			}else if(datetime_mode == 5){
				date_time_format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				return_string = date_time_format.format(Calendar.getInstance().getTime());
			}
		}catch (Exception e) {			
		};

		return return_string;
	}
	
	/**
	 * Rebuilds the overlay only when the bitmap does not exist yet or at least 300 rec_now units
	 * have passed, and then only if the timestamp text changed; for example 1000 after 800 is only
	 * 200, so nothing is rebuilt.
	 */
	public void update_bmp_timestamp(long rec_now, String timestamp_string_temp){
		try{
			long calc_interval = rec_now - update_bmp_timestamp_interval_cnt;
			if(Texture2dProgram.bitmap_finish == null || calc_interval >= 300){
				update_bmp_timestamp_interval_cnt = rec_now;
				if(CameraCaptureActivity.timestamp_string.equals(timestamp_string_temp) == false){
					CameraCaptureActivity.timestamp_string = timestamp_string_temp;
					
					if(CameraCaptureActivity.use_gps_flag){
						// Too few satellites with no assisted-fix allowance blanks all GPS and
						// location text, rather than showing stale values.
						if(gps_info.inused < CameraCaptureActivity.gps_inused_cnt && gps_info.calc_agps_limit_time() == false){
							gps_info.location_address="";
							CameraCaptureActivity.gps_string="";
							CameraCaptureActivity.location_string="";
						}else{
							String speed_unit_string = "Km/h";
							if(CameraCaptureActivity.speed_unit == 1)	speed_unit_string = "mph";
							if(gps_info.inused >= CameraCaptureActivity.gps_inused_cnt){
								// latlon_format packs two choices: the remainder by 3 picks the
								// coordinate style and the quotient picks the suffix, so 7 gives
								// style 1 with the satellite count suffix.
								CameraCaptureActivity.gps_string = latlon_format_converter.latlon_convert(CameraCaptureActivity.latlon_format%3 ,gps_info.gps_lat,gps_info.gps_lon);
								if(CameraCaptureActivity.gps_string.trim().length() > 0){
									int latlon_format_index = CameraCaptureActivity.latlon_format/3;
									if(latlon_format_index == 1){
										float speed = gps_info.now_speed;
										// Converts km/h to mph before truncating to an int; for
										// example 50 km/h becomes 31.07 and then 31 mph.
										if(CameraCaptureActivity.speed_unit == 1)	speed = speed * 0.6213712F;
										CameraCaptureActivity.gps_string = CameraCaptureActivity.gps_string +", "+String.valueOf((int)speed)+speed_unit_string;
									}else if(latlon_format_index == 2){
										CameraCaptureActivity.gps_string = CameraCaptureActivity.gps_string +", "+String.valueOf(gps_info.inused)+"/"+String.valueOf(gps_info.inview);
									}else if(latlon_format_index == 3){
										float speed = gps_info.now_speed;
										if(CameraCaptureActivity.speed_unit == 1)	speed = speed * 0.6213712F;
										CameraCaptureActivity.gps_string = CameraCaptureActivity.gps_string +", "+String.valueOf((int)speed)+speed_unit_string+", "+String.valueOf(gps_info.inused)+"/"+String.valueOf(gps_info.inview);
									}
								}
							}else{
								// With only an assisted fix, coordinates are shown but speed and
								// satellite fields are filled with dashes.
								CameraCaptureActivity.gps_string = latlon_format_converter.latlon_convert(CameraCaptureActivity.latlon_format%3 ,gps_info.gps_lat,gps_info.gps_lon);
								if(CameraCaptureActivity.gps_string.trim().length() > 0){
									int latlon_format_index = CameraCaptureActivity.latlon_format/3;
									if(latlon_format_index >= 1){
										CameraCaptureActivity.gps_string = CameraCaptureActivity.gps_string +", ---"+speed_unit_string+", -/-";
									}
								}
							}
							
							CameraCaptureActivity.location_string = gps_info.location_address;
							try{
								// Address text of one character or less is treated as empty; the
								// catch covers a null address.
								if(CameraCaptureActivity.location_string.trim().length() <= 1){
									CameraCaptureActivity.location_string="";
								}
							}catch(Exception e){
								
							}
						}
					}else{
						gps_info.location_address="";
						CameraCaptureActivity.gps_string="";
						CameraCaptureActivity.location_string="";
					}
					
					// A non-blank debug string takes the first overlay line in place of the
					// timestamp.
					if(CameraCaptureActivity.debug_string.trim().length() <= 0){
						Texture2dProgram.create_bitmap(new String[]{CameraCaptureActivity.timestamp_string,CameraCaptureActivity.gps_string,CameraCaptureActivity.location_string},1);
					}else{
						Texture2dProgram.create_bitmap(new String[]{CameraCaptureActivity.debug_string,CameraCaptureActivity.gps_string,CameraCaptureActivity.location_string},1);
					}
				}	
			}else{
				// Between throttled updates the bitmap is redrawn only when a forced reset is
				// requested, using the last stored strings.
				if(Texture2dProgram.create_bitmap_force_reset){
					if(CameraCaptureActivity.debug_string.trim().length() <= 0){
						Texture2dProgram.create_bitmap(new String[]{CameraCaptureActivity.timestamp_string,CameraCaptureActivity.gps_string,CameraCaptureActivity.location_string},1);
					}else{
						Texture2dProgram.create_bitmap(new String[]{CameraCaptureActivity.debug_string,CameraCaptureActivity.gps_string,CameraCaptureActivity.location_string},1);
					}
				}
				
			}
		}catch(Exception e){};
	}
	
	/**
	 * Clears a 100 x 100 corner of the framebuffer to opaque red, with the scissor test limiting
	 * the clear and then turned off so later draws are not clipped.
	 */
	private void drawBox() {
		//... Turn on Scissors and Draw Box
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(0, 0, 100, 100);
		GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}
