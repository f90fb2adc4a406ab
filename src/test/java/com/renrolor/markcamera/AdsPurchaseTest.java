/*
 * Drives CameraCaptureActivity under Robolectric to check the ad banner and the remove_ad
 * purchase. Each test launches the activity with Launch.start, idles the main looper so posted
 * work runs, then reads the banner container linearLayout_adview. The static click_ads_bonus flag
 * is cleared before each test and the activity is torn down after, so no earlier test's state
 * leaks in. The purchase tests check both the static purchase_feature and the value kept in
 * settings, and whether the banner comes back on a later launch.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.tag.trivialdrivesample.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The banner (ads) and the remove_ad purchase (iap) through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsPurchaseTest {
    ActivityController<CameraCaptureActivity> controller;

    @Before
    public void reset() {
        CameraCaptureActivity.click_ads_bonus = false;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    LinearLayout start() throws Exception {
        controller = Launch.start();
        // Runs what the launch posted to the main looper, so the banner is in the layout before
        // its children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.linearLayout_adview);
    }

    void buy_remove_ad() {
        // Clicking TextView_remove_ad starts the purchase flow; idling lets its result be handled
        // before the asserts read it.
        controller.get().findViewById(R.id.TextView_remove_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void banner_shows_and_opening_it_sets_bonus() throws Exception {
        LinearLayout layout = start();
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof AdView);
        layout.getChildAt(0).performClick();
        assertTrue(CameraCaptureActivity.click_ads_bonus);
    }

    @Test
    public void unpaid_purchase_changes_nothing() throws Exception {
        LinearLayout layout = start();
        buy_remove_ad();
        // With nothing paid, purchase_feature stays empty both in memory and in settings, and the
        // banner child remains.
        assertEquals("", CameraCaptureActivity.purchase_feature);
        assertEquals("", CameraCaptureActivity.settings.getString("purchase_feature", ""));
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void paid_purchase_is_saved_and_removes_banner_next_start() throws Exception {
        start();
        // A purchase of remove_ad is recorded for this activity before the click, so this run
        // takes the paid path.
        IabHelper.record_purchase_for_test(controller.get(), "remove_ad");
        buy_remove_ad();
        assertEquals("remove_ad_true,", CameraCaptureActivity.settings.getString("purchase_feature", ""));
        // The banner check is made on a new launch, which starts from the saved settings, so the
        // layout ends with no children.
        controller.pause().stop().destroy();
        assertEquals(0, start().getChildCount());
    }

    @Test
    public void no_play_services_on_the_phone() {
        Context context = RuntimeEnvironment.getApplication();
        // The bare Robolectric application gives false here, which is the case this check has to
        // handle.
        assertFalse(iap.checkPlayServices(context));
    }
}
