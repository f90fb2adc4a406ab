/*
 * Backs a ViewPager gallery of the .jpg and .mp4 files in one folder, with thumbnails decoded on
 * the UI thread or by one background worker. The constructor lists the folder and sorts the files
 * by the number in each name. Pager position p maps to root_files[length-1-p]. Thumbnails pass
 * through a ten-slot static bitmap cache: the worker started by thread_exec_set_image fills it and
 * also writes each new thumbnail as a JPEG into a cache folder on a second worker, while
 * instantiateItem, setPrimaryItem and re_set_image read it. All of this state is static, so every
 * adapter instance and both workers share one file list and one cache.
 */
package com.renrolor.markcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class TouchImageAdapter extends PagerAdapter {
	/**
	 * Handle on the single thumbnail worker; a new one starts only when none exists or the last
	 * has terminated.
	 */
	static Thread tthread_exec_set_image;
	/**
	 * Handle on the single cache-file writer, restarted under the same rule as the thumbnail
	 * worker.
	 */
	static Thread tthumb_save_file;
	public static File[] root_files = null;
	// thumbnail cache slots, a position is stored at slot (position % length)
	public static Bitmap[] storage_bm = new Bitmap[10];
	/**
	 * Holds the pager position cached in the matching storage_bm slot; -1 marks a slot that was
	 * cleared or already taken by instantiateItem.
	 */
	public static int[] storage_bm_index = new int[10];
	static boolean had_busy = false;
	static TouchImageView current_img = null;
	static ViewGroup current_container = null;
	static int current_position = -1;
	static int current_bitmap_position = -1;
	static int focus_current_bitmap_position = -1;
	static int inv_sort_dir_temp = 0;
	static int high_resolution_width = 1365;
	static int high_resolution_height = 768;
	static int low_resolution_width = 640;
	static int low_resolution_height = 480;
	static int video_thumb_size_width = 480;
	/**
	 * Queue of pager positions waiting for the thumbnail worker; thread_exec_set_image keeps each
	 * position in it at most once.
	 */
	static ArrayList<Integer> thread_exec_set_image_array = new ArrayList<>();
	/**
	 * When true, setPrimaryItem reloads the current page from the cache even while its view is
	 * shown; it is cleared once a bitmap is applied or polling gives up.
	 */
	public static boolean force_update = false;
	static int handler_break_cnt = 0;
	static Handler handler = null;
	static int check_index = -1;
	/**
	 * Set inside the UI-thread block of instantiateItem so the placeholder step can tell whether a
	 * real thumbnail was already applied.
	 */
	boolean had_load = false;

	public TouchImageAdapter(String mroot_path,
			boolean clear_flag,
			int num,
			boolean has_mp4,
			int inv_sort_dir
	){
		try {

			had_busy=false;

			// A negative argument keeps the sort direction from the previous adapter, because the
			// value is static.
			if(inv_sort_dir>=0){
				inv_sort_dir_temp=inv_sort_dir;
			}

			// Each slot is only marked free here, so old bitmaps stay in storage_bm but can no
			// longer match any position.
			if(clear_flag){
				for(int i=0;i<storage_bm_index.length;i++){
					storage_bm_index[i]=-1;
				}


			}

			// With an empty path the previous static root_files list is kept and sorted again.
			if(mroot_path.trim().length()>0) {
				root_files=calc_file_format(mroot_path,has_mp4);
			}


			if(root_files!=null){
				// file names are numeric once "_" and the extension are stripped
				if(inv_sort_dir_temp>=0) {
					Arrays.sort(root_files, new Comparator<File>() {
						@Override
						public int compare(File arg0, File arg1) {

							long isort_long = 0;
							if (inv_sort_dir_temp == 0) {
								// Descending by number: "123_456.jpg" becomes 123456, so 123456
								// sorts before 99. Because positions read the array from its end,
								// position 0 is then the smallest number. Long.compare yields only
								// -1, 0 or 1, so the cast to int keeps the sign.
								isort_long = Long.compare(Long.valueOf(arg1.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")), Long.valueOf(arg0.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")));
							} else {
								isort_long = Long.compare(Long.valueOf(arg0.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")), Long.valueOf(arg1.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")));
							}

							// A name that does not parse as a long throws here, and the exception
							// ends the constructor in the empty catch below.
							return (int) isort_long;
						}
					});
				}else{
					Arrays.sort(root_files, new Comparator<File>() {
						@Override
						public int compare(File arg0, File arg1) {

							long isort_long = 0;
							// Direction follows the activity's swipe setting and, for swipe mode
							// 0, the sensor orientation: descending unless the sensor reports 90.
							if (CameraCaptureActivity.internal_viewer_swipe_dir == 0) {
								if(CameraCaptureActivity.sensor_orientation != 90) {
									isort_long = Long.compare(Long.valueOf(arg1.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")), Long.valueOf(arg0.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")));
								}else{
									isort_long = Long.compare(Long.valueOf(arg0.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")), Long.valueOf(arg1.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")));
								}
							} else {
								isort_long = Long.compare(Long.valueOf(arg0.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")), Long.valueOf(arg1.getName().replace("_", "").replace(".jpg", "").replace(".mp4", "")));
							}

							return (int) isort_long;
						}
					});
				}
			}
		}catch(Exception e){

		}

	}
	
    @Override
    public int getCount() {
        // Zero pages when the folder held no matching file, because calc_file_format returns null
        // rather than an empty array.
        return root_files != null ? root_files.length : 0;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        final TouchImageView img = new TouchImageView(container.getContext());
		// When this runs on the UI thread, runOnUiThread executes the block at once, so had_load
		// is already final when the placeholder check below reads it.
		had_load=false;

		((CameraCaptureActivity) CameraCaptureActivity.main_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					Bitmap match_bm=null;
					for(int i=0;i<storage_bm_index.length;i++){
						if(storage_bm_index[i]==position){
							match_bm=storage_bm[i];
							// Taking the slot stops it from matching this position again until the
							// worker fills it once more.
							storage_bm_index[i]=-1;
							break;
						}
					}
					if(match_bm!=null){
						// The view gets its own mutable copy because the cached bitmap is recycled
						// right after; its slot was emptied above.
						img.setImageBitmap(match_bm.copy(Bitmap.Config.ARGB_8888, true));

						container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

						force_update=false;
						match_bm.recycle();
						had_load = true;
					}else{
						// A cache miss decodes the file synchronously on the UI thread, using the
						// reversed index mapping.
						String file_path=root_files[root_files.length-1-position].getAbsolutePath();
						Bitmap tbitmap=null;
						if(file_path.indexOf(".mp4")==-1){
							tbitmap=create_picture_thumbnail_sub(file_path);
						}else{
							tbitmap=createVideoThumbnail(file_path);
						}

						img.setImageBitmap(tbitmap);
						container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						had_load = true;
					}
				}catch (Exception e){

				}
			}
		});

		// placeholder until the thumbnail is loaded
		try{
			if(!had_load) {
				// The black placeholder is shown only when no thumbnail was applied; RGB_565
				// halves the memory of the copy.
				img.setImageBitmap(BitmapFactory.decodeResource(CameraCaptureActivity.main_context.getResources(),
						R.raw.black_1080_1920).copy(Bitmap.Config.RGB_565, true));
			}
		}catch (Exception e){

		}

		return img;
    }

	/**
	 * Returns null, never an empty array, when the folder cannot be listed or nothing matches,
	 * which getCount turns into zero pages.
	 */
	public static File[] calc_file_format(String file_list_path, boolean has_mp4){
		File[] return_file=null;
		try{
			if(new File(file_list_path).listFiles() != null){
				ArrayList<File> pre_file_array=new ArrayList<>();
				try {
					File[] pre_file_list = new File(file_list_path).listFiles();
					for (int i = 0; i < pre_file_list.length; i++) {
						try {
							if (pre_file_list[i].exists()) {
								// The match is a substring test on the whole path, so ".jpg" or
								// ".mp4" anywhere in it qualifies; .mp4 files count only when
								// has_mp4 is true.
								if (pre_file_list[i].getAbsolutePath().indexOf(".jpg") != -1 || (pre_file_list[i].getAbsolutePath().indexOf(".mp4") != -1 && has_mp4)) {
									// A non-empty mask hides every file whose path contains it.
									if(CameraCaptureActivity.mask_file_name_viewer_rootfile.trim().length()<=0){
										pre_file_array.add(pre_file_list[i]);
									}else{
										if(pre_file_list[i].getAbsolutePath().indexOf(CameraCaptureActivity.mask_file_name_viewer_rootfile)==-1){
											pre_file_array.add(pre_file_list[i]);
										}
									}
								}
							}
						} catch (Exception efile) {

						}
					}
				}catch (Exception efirstlist){

				}

				if(pre_file_array.size()>0){
					return_file=new File[pre_file_array.size()];
					for(int i=0;i<pre_file_array.size();i++)
						return_file[i]=pre_file_array.get(i);
				}
			}
		}catch (Exception ex){

		}

		return return_file;
	}

	public static void thumb_save_file (File cache_file,final Bitmap sbitmap){
		// When a write is still running the request is dropped: the bitmap is neither written nor
		// recycled here.
		if(tthumb_save_file==null){
			tthumb_save_file=new Thread(thumb_save_file_thread(cache_file,sbitmap));
			tthumb_save_file.start();
		}else{
			if(tthumb_save_file.getState()== Thread.State.TERMINATED){
				tthumb_save_file=new Thread(thumb_save_file_thread(cache_file,sbitmap));
				tthumb_save_file.start();
			}
		}
	}

	public static Runnable thumb_save_file_thread(final File cache_file, final Bitmap sbitmap){
		return new Runnable(){
			@Override
			public void run(){
				FileOutputStream outStream = null;
				try{
					outStream = new FileOutputStream(cache_file);
					// JPEG at quality 80, and the bitmap is recycled only after a successful
					// write, so callers must not use it after handing it over.
					sbitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
					outStream.flush();
      				outStream.close();
      				sbitmap.recycle();
				}catch(Exception eouts){
					// a failed write leaves no open stream and no partial cache file
					try{outStream.close();}catch(Exception e){}
					cache_file.delete();
				}
			}
		};
	}
	
	/**
	 * Decodes twice: the first pass reads only the image bounds into opts, and
	 * calculateInSampleSize needs them to choose the power-of-two sample size for the second, real
	 * decode.
	 */
	public static Bitmap create_picture_thumbnail_sub(String file_path){
		Bitmap bitmap=null;
      	try{
      		final BitmapFactory.Options opts = new BitmapFactory.Options();
      		opts.inJustDecodeBounds = true;
      		BitmapFactory.decodeFile(file_path,opts);
      		
      		opts.inJustDecodeBounds = false;
      		
      		// The middle and lower tiers currently set the same values: RGB_565 at the low target
      		// size.
      		if (CameraCaptureActivity.mac_total_ram_size>3500){
      			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      			opts.inSampleSize = calculateInSampleSize(opts, high_resolution_width, high_resolution_height);
      		}else if(CameraCaptureActivity.mac_total_ram_size>2500){
      			opts.inPreferredConfig = Bitmap.Config.RGB_565;
      			opts.inSampleSize = calculateInSampleSize(opts, low_resolution_width, low_resolution_height);
      		}else{
      			opts.inPreferredConfig = Bitmap.Config.RGB_565;
      			opts.inSampleSize = calculateInSampleSize(opts, low_resolution_width, low_resolution_height);
      		}
			// A sample size of 1 becomes 2, so every thumbnail is decoded at half size or smaller.
			if(opts.inSampleSize<2) opts.inSampleSize*=2;
			bitmap = BitmapFactory.decodeFile(file_path,opts);
      	}catch(Exception e){
      		
      	}
      	
      	return bitmap;
	}
	
	public static void check_cache_thumbnail_or_create_picture(String file_path, final int position, boolean create_only){
		try{
			Bitmap sbitmap=null;
			// The cache file reuses the source file's name, so two sources with the same name
			// share one cache entry.
			String sfile_name=file_path.substring(file_path.lastIndexOf("/")+1);
      		final File cache_file=new File(CameraCaptureActivity.cache_folder_temp+"/"+sfile_name);
      		if(!cache_file.exists()){
				// wait up to about 5 seconds for the file to become readable
				int break_cnt=0;
				// Up to 51 checks 100 ms apart while the file is still being written.
				while(!new File(file_path).canRead()){
					if(break_cnt>50){
						break;
					}else{
						break_cnt++;
						try{Thread.sleep(100);}catch(Exception e){};
					}
				}
				if(new File(file_path).canRead()){
					sbitmap=TouchImageAdapter.create_picture_thumbnail_sub(file_path);
				}
				if(sbitmap!=null){
					try{
						if(!CameraCaptureActivity.onDestroy_flag) {
							// Slot position % 10, so positions 3 and 13 overwrite each other. The
							// cache gets a copy because the original goes to thumb_save_file,
							// which recycles it. Nothing is stored once the activity is being
							// destroyed.
							storage_bm[position % storage_bm_index.length] = sbitmap.copy(Bitmap.Config.ARGB_8888, true);
							storage_bm_index[position % storage_bm_index.length] = position;
						}
					}catch (Exception ee){

					}
					thumb_save_file(cache_file, sbitmap);
				}
      		}else{
      			// With create_only set an existing cache file is left alone and nothing is loaded
      			// into the slot.
      			if(!create_only) {
					if (cache_file.canRead()) {
						sbitmap = BitmapFactory.decodeFile(cache_file.getAbsolutePath());
						if (sbitmap != null) {
							if (!CameraCaptureActivity.onDestroy_flag) {
								storage_bm[position % storage_bm_index.length] = sbitmap.copy(Bitmap.Config.ARGB_8888, true);
								storage_bm_index[position % storage_bm_index.length] = position;
							}
						}
					}
				}
      		}
		}catch (Exception e){

		}
	}
	  
	public static void check_cache_thumbnail_or_create_video(String file_path, final int position, boolean create_only){
		try{
			Bitmap sbitmap=null;
			String sfile_name=file_path.substring(file_path.lastIndexOf("/")+1);
	  		// Every "mp4" in the name becomes "jpg", so "123.mp4" is cached as "123.jpg".
	  		final File cache_file=new File(CameraCaptureActivity.cache_folder_temp+"/"+sfile_name.replace("mp4", "jpg"));
	  		if(!cache_file.exists()){
				int break_cnt=0;
				// Waits only about 1.1 s (11 checks), far shorter than for pictures.
				while(!new File(file_path).canRead()){
					if(break_cnt>10){
						break;
					}else{
						break_cnt++;
						try{Thread.sleep(100);}catch(Exception e){};
					}
				}
				if(new File(file_path).canRead()){
					sbitmap=createVideoThumbnail(file_path);
				}
				if(sbitmap!=null){
					try{
						if(!CameraCaptureActivity.onDestroy_flag) {
							storage_bm[position % storage_bm_index.length] = sbitmap.copy(Bitmap.Config.ARGB_8888, true);
							storage_bm_index[position % storage_bm_index.length] = position;
						}
					}catch(Exception ee){

					}

					thumb_save_file(cache_file, sbitmap);
				}
	  		}else{
	  			if(!create_only) {
					if (cache_file.canRead()) {
						sbitmap = BitmapFactory.decodeFile(cache_file.getAbsolutePath());
						if (sbitmap != null) {
							if (!CameraCaptureActivity.onDestroy_flag) {
								storage_bm[position % storage_bm_index.length] = sbitmap.copy(Bitmap.Config.ARGB_8888, true);
								storage_bm_index[position % storage_bm_index.length] = position;
							}
						}
					}
				}
	  		}
		}catch (Exception e){

		}
	}
	
	
	public static Bitmap createVideoThumbnail(String file_path){
	    Bitmap bitmap = null; 	 	
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    try{
	        retriever.setDataSource(file_path);
	        // With no time argument the retriever picks a representative frame; a null frame makes
	        // getWidth throw, and the catch returns null.
	        bitmap = retriever.getFrameAtTime();
	        int probitmap_width=video_thumb_size_width;
	        // Keeps the aspect ratio at a fixed width: a 1920x1080 frame becomes 480x270.
	        int bitmap_height=(int)(probitmap_width*((float)bitmap.getHeight()/(float)bitmap.getWidth()));
	        bitmap=Bitmap.createScaledBitmap(bitmap, probitmap_width, bitmap_height, true);
	    } 	catch(RuntimeException ex){
	    }finally{
	        try{
	            retriever.release();
	        }catch(Exception ex){
	        }
	    }
	    
		return bitmap;
	}  
	
    /**
     * Doubles the sample size while both halved sides stay above the targets. Example, 4000x3000
     * against 640x480: halves are 1500 and 2000, giving 2, then 4, and it stops at 375 <= 480, so
     * the decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
       int height = options.outHeight;
       int width = options.outWidth;
       int inSampleSize = 1;
       try{
       		// For portrait images width and height are swapped before the test, so 3000x4000 also
       		// yields 4, as if it were landscape.
       		if(height>width){
       			if ((width > reqHeight) || (height > reqWidth)) {
       				final int halfHeight = width / 2;
       				final int halfWidth = height / 2;
        		   int breakcnt=0;
       				while ((halfHeight / inSampleSize) > reqHeight
       						&& (halfWidth / inSampleSize) > reqWidth) {
       					inSampleSize *= 2;
       					// Caps the loop at about a hundred doublings.
       					if(breakcnt>100){
          						break;
       					}
       					breakcnt++;
       				}
       			}
       		}
       		else{
       			if ((height > reqHeight) || (width > reqWidth)) {
        		   final int halfHeight = height / 2;
        		   final int halfWidth = width / 2;
        		   int breakcnt=0;
        		   while ((halfHeight / inSampleSize) > reqHeight
        		         && (halfWidth / inSampleSize) > reqWidth) {
        		      inSampleSize *= 2;
        		      if(breakcnt>100){
        		         break;
        		       }
        		      breakcnt++;
        		   }
       			}
       		}
       }catch(Exception e){
       	
       }
       return inSampleSize;
    }
	
	  @Override
	  public void destroyItem(ViewGroup container, int position, Object object) {
		 try{
			 container.removeView((View) object);
		 }catch(Exception e){
			 
		 }
	  }

	  @Override
	  public boolean isViewFromObject(View view, Object object) {
	    // Each page's key object is its own view, as returned by instantiateItem.
	    return view == object;
	  }
	  
		public static void thread_exec_set_image(int index){
			try{
				boolean has_match=false;
				for(int i=0;i<thread_exec_set_image_array.size();i++){
					// The int argument makes this compare unboxed values, so duplicates are found
					// by value.
					if(thread_exec_set_image_array.get(i)==index){
						has_match=true;
						break;
					}
				}
				if(!has_match){
					thread_exec_set_image_array.add(index);
				}
			}catch (Exception e){

			}

			// A running worker loops until the queue is empty, so a position added while it runs
			// is still handled without a second thread.
			if(tthread_exec_set_image==null){
				tthread_exec_set_image=new Thread(thread_exec_set_image_thread(index));
				tthread_exec_set_image.start();

			}else{
				if(tthread_exec_set_image.getState()== Thread.State.TERMINATED){
					tthread_exec_set_image=new Thread(thread_exec_set_image_thread(index));
					tthread_exec_set_image.start();
				}
			}
		}

    public static Runnable thread_exec_set_image_thread(final int void_value){
        return new Runnable(){
            @Override
            public void run() {
				try{
					if(thread_exec_set_image_array.size()>0) {
						do {
							int index = thread_exec_set_image_array.get(0);
							// Converts the pager position back to an array index; positions past
							// the end give a negative index and are skipped.
							int file_index = root_files.length - 1 - index;
							if (file_index >= 0) {
								try {
									if (file_index <= root_files.length - 1) {
										try {
											String file_path = root_files[file_index].getAbsolutePath();
											if (file_path.indexOf(".mp4") == -1) {
												check_cache_thumbnail_or_create_picture(file_path, index, false);
											} else {
												check_cache_thumbnail_or_create_video(file_path, index, false);
											}
										} catch (Exception eindex) {

										}
									}
								} catch (Exception eindex) {

								}
							}
							// The head is removed only after it has been processed, so
							// thread_exec_set_image sees it as queued until then and does not add
							// it again.
							thread_exec_set_image_array.remove(0);
						} while (thread_exec_set_image_array.size() > 0);
					}
				}catch (Exception e){

				}
            }
        };
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and re-create all pages, which
        // re_set_image relies on to refresh after a late thumbnail.
        return POSITION_NONE;
    }
	
    
	
	  @Override
	  public void setPrimaryItem(ViewGroup container, int position, Object object) {
		  try{
		    current_img = (TouchImageView) object;
		    current_container=container;
		    current_position=position;

		    // Unlike instantiateItem, a match here uses the cached bitmap directly and leaves the
		    // slot in place.
		    if(!current_img.isShown() || force_update) {
				boolean has_match = false;
				try {
					for (int i = 0; i < storage_bm_index.length; i++) {
						if (storage_bm_index[i] == current_position) {
							try {
								current_img.setImageBitmap(storage_bm[i]);
								container.addView(current_img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								has_match = true;
								force_update = false;
								break;
							} catch (Exception e) {

							}
						}
					}
				} catch (Exception e) {

				}

				if (!has_match) {
					// The retry counter must be reset before each new polling run, or re_set_image
					// would give up at once.
					handler_break_cnt = 0;
					re_set_image();
				}
			}

		  }catch(Exception e){
			  
		  }
		  super.setPrimaryItem(container, position, object);
	  }
	  
		// polls every 200 ms (up to 25 retries) until the current position's thumbnail is cached
		public static void re_set_image(){
			try {
				// The Handler binds to the calling thread's looper, so this must be called from a
				// thread with one, such as the UI thread.
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							boolean has_match = false;
							for (int i = 0; i < storage_bm_index.length; i++) {
								if (storage_bm_index[i] == current_position) {
									try {
										current_img.setImageBitmap(storage_bm[i]);
										current_container.addView(current_img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
										try {
											// Rebuilds the pages so the new bitmap replaces the
											// placeholder.
											CameraCaptureActivity.mViewPager_adapter.notifyDataSetChanged();
										} catch (Exception e) {

										}
										has_match = true;
										force_update = false;
										break;
									} catch (Exception e) {

									}
								}
							}

							if (!has_match) {
								// Counting the first try, there are at most 26 checks, about 5.2
								// s, before it stops and clears force_update.
								if (handler_break_cnt < 25) {
									re_set_image();
									handler_break_cnt++;
									return;
								}
							}

							force_update = false;
						} catch (Exception e) {

						}
					}
				}, 200);
			}catch (Exception e){

			}
		}
		
		public static void check_is_video(int index){
			// The local copy shadows the static field; the tile is updated only when index differs
			// from it.
			int check_index=TouchImageAdapter.check_index;
				try{
					if(check_index!=index){
						String has_match="";
						if(root_files!=null) {
							int file_index=root_files.length - 1;
							// Uses the same reversed mapping as instantiateItem, so index is a
							// pager position.
							if (root_files[file_index - index].getAbsolutePath().indexOf(".mp4")!=-1){
								// The tag carries "path,index", for example "…/123.mp4,3";
								// non-video pages get an empty tag.
								has_match=root_files[file_index - index].getAbsolutePath() + "," + String.valueOf(index);
							}
						}
						if(has_match.trim().length()>0) {
							CameraCaptureActivity.is_video.setVisibility(View.VISIBLE);
							CameraCaptureActivity.is_video.setTag(has_match);
						}else {
							CameraCaptureActivity.is_video.setVisibility(View.GONE);
							CameraCaptureActivity.is_video.setTag(has_match);
						}
					}
				}catch (Exception e){

				}
		}
		
		public  boolean delete_file(int file_index, boolean ext_sd){
			boolean return_flag=false;
			try{
				// file_index is a pager position, checked against the array length and then
				// reversed like the other lookups.
				if(root_files.length>file_index) {

					if(!ext_sd) {
						// The gallery is notified before the file is deleted.
						CameraCaptureActivity.update_media_file_to_system_gallery(root_files[root_files.length - 1 - file_index]);
						return_flag=root_files[root_files.length - 1 - file_index].delete();
					}else{
						CameraCaptureActivity.update_media_file_to_system_gallery(root_files[root_files.length - 1 - file_index]);
						CameraCaptureActivity.show_toast_now(String.valueOf(CameraCaptureActivity.extsd_uri_string));
						// On external storage the delete goes through FileUtil with the stored
						// tree URI, after a toast showing that URI.
						return_flag=FileUtil.delete_extsd_file(CameraCaptureActivity.main_context.getContentResolver(), Uri.parse(CameraCaptureActivity.extsd_uri_string),root_files[root_files.length - 1 - file_index]);
					}

				}
			}catch(Exception e){
				
			}
			// False when the position is out of range, the delete fails, or any exception occurs.
			return return_flag;
		}
}
