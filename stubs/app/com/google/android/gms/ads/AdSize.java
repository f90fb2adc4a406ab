// Stand-in for the Google Mobile Ads SDK's AdSize: a banner's size in dp.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width_dp;
    final int height_dp;

    public AdSize(int width_dp, int height_dp) {
        this.width_dp = width_dp;
        this.height_dp = height_dp;
    }
}
