package com.renrolor.markcamera;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

//===============================ads================================
public class ads {
    static boolean adview_busy = false;
    static LinearLayout ads_layout = null;
        static public void add_adview(Context context,LinearLayout Linearlayout_ads){
        ads_layout=Linearlayout_ads;
        // adview_busy is true only while this method sets the banner up. It is cleared even when
        // setup throws, because the catch swallows the error.
        adview_busy = true;
            try{
                MobileAds.initialize(context, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
                adView = new AdView(context);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.BANNER);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The banner is attached to the layout only after an ad has loaded, so a failed
                // request leaves the layout untouched.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        try{
                            ads_layout.addView(adView);
                        }catch(Exception e){}

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                    }

                    // Opening the ad overlay sets the bonus flag on the capture activity, and
                    // nothing here resets it.
                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                        CameraCaptureActivity.click_ads_bonus=true;
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                    }
                });
            } catch(Exception e1){
            }
        adview_busy = false;
    }//-----------------add_adview------------------------------------------------
    //-----------------release------------------------------------------------------------
    public static AdView adView=null;
    /**
     * Destroys the banner and empties the whole layout, including views not added here. Each step
     * has its own try, so a failure in one still lets the other run.
     */
    static public void release(){
        try {
            if (adView != null) {
                adView.destroy();
            }
            adView = null;
        } catch (Exception e1) {
        }
        try {
            if(ads_layout!=null){
                ads_layout.removeAllViews();
            }
        } catch (Exception e1) {
        }
    }//---------------release------------------------------------------------------------
}
