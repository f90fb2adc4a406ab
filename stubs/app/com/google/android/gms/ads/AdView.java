// Stand-in for the Google Mobile Ads SDK's AdView (the ad service's banner): a view reading "Ad".
// loadAd reports a loaded ad to the listener on the main thread; a tap on a loaded banner opens it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    final Handler handler = new Handler(Looper.getMainLooper());
    String ad_unit_id = null;
    AdListener listener = null;
    boolean loaded = false;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onAdOpened();
        });
    }

    public void setAdUnitId(String ad_unit_id) {
        this.ad_unit_id = ad_unit_id;
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setWidth(Math.round(size.width_dp * density));
        setHeight(Math.round(size.height_dp * density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // The answer arrives later on the main thread, so a listener set right after loadAd hears it.
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
    }
}
