package com.renrolor.markcamera;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.util.List;

public class set_default_viewer {
	/**
	 * Held statically so the item-click listener can dismiss the dialog that was created after it.
	 */
	static AlertDialog set_launch_viewer_alertDialog = null;
	
	public static void reset_default_viewer_old() {
		try{
			// Writing an empty string clears the default, because set_launch_viewer never treats a
			// blank stored value as a match.
			CameraCaptureActivity.settings.edit().putString("get_def_viewer", "").commit();
        }
        catch (Exception e){
        	
        }
	}
	
	public static  void set_launch_viewer(final Context conx, final File fpath) {
		try{
			LayoutInflater inflater = (LayoutInflater)conx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View formElementsView = inflater.inflate(R.layout.form_elements, null, false);
	        final CheckBox set_def_checkbox = (CheckBox) formElementsView.findViewById(R.id.set_def_checkbox);
	        
	        final ListView viewer_list = (ListView) formElementsView.findViewById(R.id.listView_viewer_list);
	        final List<ResolveInfo> gdv_list = get_default_viewer(conx);
	        // Parallel arrays are indexed like gdv_list, so a row position in the list maps back
	        // to the same ResolveInfo.
	        String package_name[] = new String[gdv_list.size()];
	        String app_name[] = new String[gdv_list.size()];
	        String get_def_viewer = CameraCaptureActivity.settings.getString("get_def_viewer", "");
	        boolean match_def_viewer = false;
	        
	        if (gdv_list != null) {
	        	for (int i = 0; i < gdv_list.size(); i++) 
	        	{
	        		package_name[i] = gdv_list.get(i).activityInfo.packageName;
	        		app_name[i] = gdv_list.get(i).activityInfo.loadLabel(conx.getPackageManager()).toString();
	 
	 	        	if (get_def_viewer.equals(gdv_list.get(i).activityInfo.packageName)) {
	 	        		
	 	        		// A blank stored value never counts as a match, so a cleared default
	 	        		// always leads to the chooser.
	 	        		if (get_def_viewer.trim().length()>0) match_def_viewer = true;
	 	        	}
	        	}
	        }
	        
	        // With no match and no handler at all, nothing is shown or launched.
	        if (match_def_viewer) 
	        	launch_and_set_data(conx, get_def_viewer, fpath);
	        else if (gdv_list.size()>0) {
	        	CustomAdapter adapter = new CustomAdapter(conx, app_name, package_name);
	        	viewer_list.setAdapter(adapter);
	        	
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(conx);
	        	alertDialogBuilder.setTitle("Select default viewer");
		        alertDialogBuilder.setView(formElementsView);

		        viewer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parent, final View view, int position,long id) {
				    	try{
				    		launch_and_set_data(conx, gdv_list.get(position).activityInfo.packageName, fpath);
						}
				    	catch (Exception e){
				    		
				    	}
				    	// The default is saved even when the launch above threw.
				    	if (set_def_checkbox.isChecked()) {
				    		CameraCaptureActivity.settings.edit().putString("get_def_viewer", gdv_list.get(position).activityInfo.packageName).commit();
				    	}
				    	
				    	try{
				    		// The dialog is dismissed after a tap whether or not the launch
				    		// succeeded.
				    		set_launch_viewer_alertDialog.dismiss();
						}
				    	catch (Exception e){
					  
				    	}
				    }
				});
		        set_launch_viewer_alertDialog = alertDialogBuilder.create();
		        set_launch_viewer_alertDialog.show();
		        
		        set_launch_viewer_alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						CameraCaptureActivity.page_index = 0;
					} 
				});
		        
		        set_launch_viewer_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		     	    @Override
		     	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		     	    	// Acting only on ACTION_UP handles each back press once. Returning false
		     	    	// lets the dialog process the key as well.
		     	    	if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP){
		     	    		CameraCaptureActivity.page_index = 0;
		         	    	
		     	    		try{
		         	    		dialog.dismiss();
		         			}
		     	    		catch (Exception e){
		     	    		  
		     	    		}
		     		  	}
		     		    return false;
		     	    }
		     	});
	        }
		}
		catch (Exception e){
  
		}    
	}
	
	public static List<ResolveInfo> get_default_viewer(Context conx) {
		List<ResolveInfo> gdv_list = null;
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("image/*");
			gdv_list = conx.getPackageManager().queryIntentActivities(intent, 0);
        }
        catch (Exception e){
        	
        }
		return gdv_list;
	}
	
	public static  void launch_and_set_data(Context conx, String packagename, File fpath) {
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage(packagename); 
			// NEW_TASK allows starting the activity from a context that is not an activity. The
			// read grant lets the viewer open a content URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// From Android N, passing a file URI to another app raises an exception, so a
			// media-store content URI is used there. If that lookup returns null, the intent is
			// sent without data.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setDataAndType(getImageContentUri(conx, fpath), "image/*");
			}
			else { 
				intent.setDataAndType(Uri.fromFile(fpath), "image/*");
			}
			
			conx.startActivity(intent);
        }
        catch (Exception e){
        	
        }
	}
	
	
	/**
	 * Looks up the file's _ID by its DATA path. If found, it returns EXTERNAL_CONTENT_URI with the
	 * ID appended, so ID 42 gives ".../images/media/42". Otherwise it inserts a row holding only
	 * the path if the file exists. It returns null when the file is missing or on error.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		Uri muri = null;
		try{
			String filePath = imageFile.getAbsolutePath();
			Cursor cursor = context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
		        		MediaStore.Images.Media._ID },
		                	MediaStore.Images.Media.DATA + "=? ",
		                	new String[] { filePath }, null);


		    if (cursor != null && cursor.moveToFirst()) {
		    	int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
		    	// The cursor is closed before the early return, so it is released on both
		    	// branches.
		    	cursor.close();
		    	return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		    } else {
		    	if (cursor != null) cursor.close();
		    	// not in the media store yet: insert it if the file exists
		        if (imageFile.exists()) {
		        	ContentValues values = new ContentValues();
		            values.put(MediaStore.Images.Media.DATA, filePath);
		            muri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        } 
		    	else {
		            muri = null;
		        }
			}
        }
        catch (Exception e){
        	
        }
		return muri;
	}
}
