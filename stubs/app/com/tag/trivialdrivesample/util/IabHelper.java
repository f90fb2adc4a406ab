// Stand-in for the in-app billing helper (the billing service). It answers UNPAID: setup succeeds,
// the inventory holds no purchase and a purchase flow fails, unless a test recorded the SKU with
// record_purchase_for_test. Callbacks arrive on the main thread, as the asynchronous service's do.
package com.tag.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The service's own record of owned SKUs on the device (the app's prefs are not touched).
    static final String OWNED_PREFS = "iab_stand_in_owned";
    static final String OWNED_KEY = "owned";

    final Handler handler = new Handler(Looper.getMainLooper());
    final Context context;
    boolean debug_log = false;
    OnIabPurchaseFinishedListener pending_listener = null;
    String pending_sku = null;
    int pending_request = 0;

    // The key would verify the service's signatures; the stand-in signs nothing.
    public IabHelper(Context context, String base64_public_key) {
        this.context = context;
    }

    /** TEST ONLY: records that the user paid for sku; no app code may call this. */
    public static void record_purchase_for_test(Context context, String sku) {
        Set<String> owned = owned_skus(context);
        owned.add(sku);
        prefs(context).edit().putStringSet(OWNED_KEY, owned).commit();
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(OWNED_PREFS, Context.MODE_PRIVATE);
    }

    static Set<String> owned_skus(Context context) {
        return new HashSet<>(prefs(context).getStringSet(OWNED_KEY, new HashSet<>()));
    }

    void post(String what, Runnable r) {
        if (debug_log) Log.d("IabHelper", what);
        handler.post(r);
    }

    public void enableDebugLogging(boolean enable) {
        debug_log = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        post("setup", () -> listener.onIabSetupFinished(new IabResult(0, "Setup successful")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        List<String> skus = moreSkus == null ? new ArrayList<>() : new ArrayList<>(moreSkus);
        post("query inventory", () -> {
            Inventory inventory = new Inventory();
            if (querySkuDetails) {
                // The stand-in has no product catalogue: a SKU's description is its id.
                for (String sku : skus) inventory.sku_map.put(sku, new SkuDetails(sku, sku));
            }
            for (String sku : owned_skus(context)) inventory.purchase_map.put(sku, new Purchase(sku, 0));
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), inventory);
        });
    }

    // No purchase screen exists, so the flow's result is posted; an activity result with the same
    // request code ends it first through handleActivityResult.
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        pending_listener = listener;
        pending_sku = sku;
        pending_request = requestCode;
        post("purchase " + sku, () -> finish_purchase(Activity.RESULT_OK));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pending_listener == null || requestCode != pending_request) return false;
        finish_purchase(resultCode);
        return true;
    }

    void finish_purchase(int resultCode) {
        OnIabPurchaseFinishedListener listener = pending_listener;
        if (listener == null) return;
        pending_listener = null;
        if (resultCode == Activity.RESULT_OK && owned_skus(context).contains(pending_sku))
            listener.onIabPurchaseFinished(new IabResult(0, "Purchase successful"), new Purchase(pending_sku, 0));
        else
            listener.onIabPurchaseFinished(new IabResult(1, "Purchase not paid"), null);
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        pending_listener = null;
    }
}
