// Stand-in for the Google Mobile Ads SDK's MobileAds (the ad service): no service to start here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String app_id) {
    }
}
