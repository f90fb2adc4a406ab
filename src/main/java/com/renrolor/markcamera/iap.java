/*
 * Wraps an in-app billing helper for one activity. The constructor starts setup asynchronously. On
 * success, the setup callback builds the SKU list and queries inventory. The inventory listener
 * fills sku_output_String and clears wait_flag. purchase_item launches the purchase flow, and its
 * listener records the bought SKU in CameraCaptureActivity.purchase_feature and persists it. After
 * close_iap nulls the helper, the setup and consume callbacks return early. Exceptions are
 * swallowed throughout.
 */
package com.renrolor.markcamera;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tag.trivialdrivesample.util.IabHelper;
import com.tag.trivialdrivesample.util.IabResult;
import com.tag.trivialdrivesample.util.Inventory;
import com.tag.trivialdrivesample.util.Purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class iap{
	/**
	 * This request code is passed to launchPurchaseFlow, so the activity result carrying it can be
	 * matched to the purchase.
	 */
	final int RC_REQUEST = 10001; // Unique code for purchase activity
	IabHelper mHelper = null;
	Context context = null;
	List<String> sku_input_String = new ArrayList<String>();;
	List<String> sku_output_String = new ArrayList<String>();;
	/**
	 * Set true when setup starts and cleared only when the inventory listener runs, so a failed
	 * setup leaves it true.
	 */
	boolean wait_flag=false;
	
	public iap(Context conx) {
		context = conx;
		try{
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

			 if (mHelper == null) mHelper = new IabHelper(context, base64EncodedPublicKey);
			 
			 // debug logging stays off
			 mHelper.enableDebugLogging(false);

			 // Start setup. This is asynchronous and the specified listener will be called
			 // once setup completes.
			 wait_flag=true;
			 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				 public void onIabSetupFinished(IabResult result) {
					 try{
						 if (!result.isSuccess()) {
							 return;
						 }

						 // Have we been disposed of in the meantime? If so, quit.
						 if (mHelper == null) return;

						 // Cleared first so that a repeated setup does not duplicate entries. The
						 // inventory listener later iterates this same list.
						 sku_input_String.clear();
						 sku_input_String.add("trigger_recording");
						 sku_input_String.add("timestamp_position");
						 sku_input_String.add("key_shortcut");
						 sku_input_String.add("loop_video_file_size");
						 sku_input_String.add("backtrack_pic");
						 sku_input_String.add("remove_ad");
						 sku_input_String.add("purchase_all");
						 
						 
						
							 try{
								 String date_time=null;
								 SimpleDateFormat date_time_format = new SimpleDateFormat("yyyyMM");
								 // Three time-stamped SKUs are added, at month, day and minute
								 // granularity. The formats use the default locale and the current
								 // clock.
								 date_time = "h_function_1_"+date_time_format.format(Calendar.getInstance().getTime());
								 sku_input_String.add(date_time);
							 }
							 catch(Exception e){
								 
							 }
							 
							 try{
								 String date_time=null;
								 SimpleDateFormat date_time_format = new SimpleDateFormat("yyyyMMdd");
								 date_time = "h_function_1_"+date_time_format.format(Calendar.getInstance().getTime());
								 sku_input_String.add(date_time);
							 }
							 catch(Exception e){
								 
							 }
							 
							 try{
								 String date_time=null;
								 SimpleDateFormat date_time_format = new SimpleDateFormat("yyyyMMddHHmm");
								 date_time = "h_function_1_"+date_time_format.format(Calendar.getInstance().getTime());
								 sku_input_String.add(date_time);
							 }
							 catch(Exception e){
								 
							 }
							
						
						 // Passing true asks for store details of every listed SKU, which the
						 // inventory listener reads.
						 mHelper.queryInventoryAsync(true, sku_input_String, mGotInventoryListener);
					 }
					 catch (Exception e){

					 }
				 }
			 });
    	 }
		 catch (Exception e){

		 }
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                // Is it a success?
                if (result.isSuccess()) {
                	try{
                    	sku_output_String.clear();
                    	for (int i=0; i<sku_input_String.size(); i++){
                    		try {
                        		// Each entry has the form "sku,owned,description", for example
                        		// "remove_ad,true,..." when that item is owned. An SKU that throws
                        		// here is skipped, so sku_output_String can be shorter than
                        		// sku_input_String and its positions need not line up.
                        		sku_output_String.add(inventory.getSkuDetails(sku_input_String.get(i)).getSku()+","+inventory.hasPurchase(sku_input_String.get(i))+","+inventory.getSkuDetails(sku_input_String.get(i)).getDescription());
                    		}
                    		catch(Exception e){
                    			
                    		}
                    	}
                    }
                    catch (Exception e){
                    	
                    }
                }

                // Runs whether or not the query succeeded, so callers waiting on the flag are
                // released either way.
                wait_flag=false;
            }
            catch (Exception e){
            	
            }
    	}
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	try{
                // A purchase state of 0 means purchased in this billing API. Other states leave
                // purchase_feature untouched.
                if (result.isSuccess() && purchase.getPurchaseState()==0) 
    			{
                	// purchase_feature is a comma-separated list of "sku_true" and "sku_false"
                	// items. If the SKU is absent, "sku_true," is appended. If it is present as
                	// "_true", the replace leaves the text unchanged. If it is present as
                	// "_false", it becomes "_true". If it is present only as a substring with
                	// neither suffix, the whole string is reset to empty.
                	if (CameraCaptureActivity.purchase_feature.indexOf(purchase.getSku()) == -1)
                		CameraCaptureActivity.purchase_feature += purchase.getSku() + "_" +"true" + ",";
                	else if (CameraCaptureActivity.purchase_feature.indexOf(purchase.getSku() + "_true") != -1)
                		CameraCaptureActivity.purchase_feature = CameraCaptureActivity.purchase_feature.replace(purchase.getSku() + "_true",purchase.getSku() + "_" +"true");
                	else if (CameraCaptureActivity.purchase_feature.indexOf(purchase.getSku() + "_false") != -1)
                		CameraCaptureActivity.purchase_feature = CameraCaptureActivity.purchase_feature.replace(purchase.getSku() + "_false",purchase.getSku() + "_" +"true");
                	else
                		CameraCaptureActivity.purchase_feature = "";
                	// commit writes the preference synchronously before the listener returns.
                	CameraCaptureActivity.settings.edit().putString("purchase_feature", CameraCaptureActivity.purchase_feature).commit();
    			}
        	}
        	catch (Exception e){
        		return;
        	}
        }
    };
    
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try {
                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                // A successful consumption triggers no action.
                if (result.isSuccess()) {
                }
            }
            catch (Exception e){
            	
            }
        }
    };
    
    public void purchase_item(String purchase_string, String payload_string) {
    	try{
    		// The context must be a CameraCaptureActivity. A failed cast is swallowed, and then no
    		// flow starts.
    		if (mHelper != null)
    			mHelper.launchPurchaseFlow((CameraCaptureActivity) context, purchase_string, RC_REQUEST, mPurchaseFinishedListener, payload_string);
        }
        catch (Exception e){
        	
        }
    }
    
    public void close_iap() {
    	try{
    		if (mHelper != null) {
    			mHelper.dispose();
    			// Nulling the helper is what makes pending callbacks quit through their mHelper
    			// null checks.
    			mHelper = null;
    		}
        }  
        catch (Exception e){
        	
        }
    }
    
    /**
     * Returns false when services are unavailable and also when the check throws.
     */
    public static boolean checkPlayServices(Context conx) {
        boolean return_flag=false;
        try {
        	// Check that Google Play services is available
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(conx);
            // If Google Play services is available
            if (resultCode != ConnectionResult.SUCCESS) {
            	return_flag=false;
            }
            else {
            	return_flag=true;
            }
        }  
        catch (Exception e){
        	
        }
        
        return return_flag;
    }
}
