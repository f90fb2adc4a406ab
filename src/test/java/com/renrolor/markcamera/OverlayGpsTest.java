/*
 * Checks the position, satellite and address lines of the camera overlay and the font choice. Each
 * test launches the activity fresh and feeds it GNSS statuses, GPS and network fixes and geocoder
 * answers through the Robolectric location shadows. Static fields of gps_info,
 * CameraCaptureActivity, Texture2dProgram and CustomFont are set before each launch, because the
 * tests read their results from those fields. Worker threads run in real time, so waits mix idling
 * the main looper with real sleeps, and the drawn overlay is checked by counting pure white pixels
 * in Texture2dProgram.bitmap_finish.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import com.renrolor.gles.Texture2dProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Position, satellites and address on the overlay; the overlay bitmap; the font. */
@RunWith(RobolectricTestRunner.class)
public class OverlayGpsTest {
    ActivityController<CameraCaptureActivity> controller;
    CameraCaptureActivity act;
    /**
     * Time of the last injected fix in milliseconds. Each gps_fix call moves it 10 s forward, so
     * every fix is newer than the one before.
     */
    long fix_time = 0;

    @Before
    public void setUp() throws Exception {
        // Clears the GPS state and the geocoder cache lists a previous test may have left, so a
        // cached address or satellite count cannot carry over into this test.
        gps_info.remove_gps_info();
        gps_info.inused = 0; gps_info.inview = 0; gps_info.gps_refresh_time = ""; gps_info.force_gc_null = false;
        gps_info.rec_gc_value_name.clear(); gps_info.rec_gc_value_latlon.clear(); gps_info.gc_list.clear();
        // These values are set before Launch.start, so the activity starts from them rather than
        // from whatever the last test left.
        CameraCaptureActivity.gps_inused_cnt = 4; CameraCaptureActivity.force_process_gps_info = false;
        CameraCaptureActivity.timestamp_string = ""; CameraCaptureActivity.gps_string = ""; CameraCaptureActivity.location_string = ""; CameraCaptureActivity.debug_string = "";
        CameraCaptureActivity.screen_size_ratio = 1f;
        // With the bitmaps and paint null, overlay drawing starts from nothing; the font test
        // relies on this when it waits for bitmap_finish to appear.
        Texture2dProgram.bitmap = null; Texture2dProgram.bitmap_finish = null; Texture2dProgram.paint = null;
        CustomFont.font_alertDialog = null;
        controller = Launch.start();
        act = controller.get();
    }

    @After
    public void tearDown() {
        // Takes the activity through the rest of its lifecycle, so the next test's launch starts a
        // new one.
        controller.pause().stop().destroy();
    }

    /** Runs the main loop (and real time for the worker threads) until c holds, at most ~10 s. */
    static boolean run_until(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Each round advances the main looper's clock by 200 ms, running the work posted to
            // it, then sleeps 100 ms of real time for threads the looper does not drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (c.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    void click(int id) { act.findViewById(id).performClick(); }

    static void click_item(Dialog d, int list_id, int position) {
        ListView lv = d.findViewById(list_id);
        // The item view is built from the adapter for that position, and the position is passed as
        // its id, so the list's item click listener gets the same arguments a tap on that row
        // would give.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    void choose_format(int i) {
        click(R.id.button_latlon_format);
        // The format dialog is reached through the activity's field, so the button click must
        // already have opened it.
        click_item(act.latlon_format_dialog.sdialog_select.dialog, R.id.listView_dialog_select, i);
    }

    /** Waits for the GPS registration, then the GNSS status (used of 6 in the fix) and a GPS fix. */
    void gps_fix(int used, double lat, double lon) throws Exception {
        assertTrue(run_until(() -> gps_info.locationManager != null));
        GnssStatus.Builder b = new GnssStatus.Builder();
        // Satellites 1 to 6 are all GPS with the same signal and angles, and only the first used
        // ones are flagged as used in the fix; used 5 gives the "5/6" the formats show.
        for (int i = 0; i < 6; i++) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < used, false, 0f, false, 0f);
        shadowOf(gps_info.locationManager).simulateGnssStatus(b.build());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(10f); l.setSpeed(10f);
        // Example: the first call sets 10000 ms and 10000000000 ns, the second 20000 ms; elapsed
        // realtime is the same time scaled from milliseconds to nanoseconds.
        fix_time += 10000; l.setTime(fix_time); l.setElapsedRealtimeNanos(fix_time * 1000000);
        shadowOf(gps_info.locationManager).simulateLocation(l);
    }

    /**
     * A receiver on the move: a fix about every second (real time, as the 5 s speed rule counts),
     * between two spots 46 m apart, until gps_string reads as at one of them.
     */
    void expect_gps(String at_a, String at_b) throws Exception {
        long last = 0;
        // The loop stops as soon as gps_string matches either spot, or after 100 rounds of about
        // 300 ms each.
        for (int i = 0; i < 100 && !Arrays.asList(at_a, at_b).contains(CameraCaptureActivity.gps_string); i++) {
            if (System.currentTimeMillis() - last > 1000) {
                last = System.currentTimeMillis();
                // At latitude -33.5, 0.0005 degrees of longitude is about 111320 m × cos 33.5° ×
                // 0.0005 ≈ 46 m, so successive fixes alternate between the two spots.
                gps_fix(5, -33.5, i % 2 == 0 ? -70.25 : -70.2505);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue(CameraCaptureActivity.gps_string, Arrays.asList(at_a, at_b).contains(CameraCaptureActivity.gps_string));
    }

    static int white_pixels(Bitmap b) {
        int n = 0;
        // Only pixels exactly equal to opaque white are counted, so blended text edges do not add
        // to the count.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == Color.WHITE) n++;
        return n;
    }

    @Test
    public void gps_fix_gives_position_in_each_format_with_speed_and_satellites() throws Exception {
        click(R.id.Button_show_latlon);
        assertTrue(CameraCaptureActivity.settings.getBoolean("show_latlon", false));
        // Format 3 is decimal degrees with speed: the 10 m/s of each fix shows as 36 Km/h (10 ×
        // 3.6).
        choose_format(3);
        assertEquals(3, CameraCaptureActivity.settings.getInt("latlon_format", -1));
        expect_gps("-33.5, -70.25, 36Km/h", "-33.5, -70.2505, 36Km/h");
        choose_format(7);
        // Format 7 is degrees and decimal minutes with satellites: 33.5° is 33°30', and 70.2505°
        // is 70° plus 0.2505 × 60 = 15.03'.
        expect_gps("S 33°30' W 70°15', 5/6", "S 33°30' W 70°15.03', 5/6");
        click(R.id.button_latlon_format);
        // The second radio button switches speed to mph, which is saved as speed_unit 1.
        act.latlon_format_dialog.sdialog_select.dialog.findViewById(R.id.radioButton_select_2).performClick();
        assertEquals(1, CameraCaptureActivity.settings.getInt("speed_unit", -1));
        click_item(act.latlon_format_dialog.sdialog_select.dialog, R.id.listView_dialog_select, 11);
        // Item 11 is degrees, minutes and seconds: 0.03' × 60 = 1.8", and 10 m/s is 22.37 mph,
        // shown as 22mph.
        expect_gps("S 33°30'0\" W 70°15'0\", 22mph, 5/6", "S 33°30'0\" W 70°15'1.8\", 22mph, 5/6");
        // time and position lines are drawn in white into bitmap_finish
        assertTrue(white_pixels(Texture2dProgram.bitmap_finish) > 0);
    }

    @Test
    public void latlon_dialog_opened_on_mph_reports_mph_with_its_items() {
        // Set before the dialog opens, so the dialog has to take its radio state and its speed
        // field from this value.
        CameraCaptureActivity.speed_unit = 1; // chosen earlier
        click(R.id.button_latlon_format);
        assertTrue(((RadioButton) act.latlon_format_dialog.sdialog_select.dialog.findViewById(R.id.radioButton_select_2)).isChecked());
        assertEquals(1, act.latlon_format_dialog.speed);
    }

    @Test
    public void gps_off_ends_its_location_threads() throws Exception {
        click(R.id.Button_show_latlon);
        assertTrue(run_until(() -> gps_info.locationManager != null));
        List<Thread> loopers = new ArrayList<>();
        // The location threads are found by name because the test holds no reference to them; at
        // least one must exist once GPS is registered.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().endsWith("gps_handler")) loopers.add(t);
        assertFalse(loopers.isEmpty());
        click(R.id.Button_show_latlon); // off
        for (Thread t : loopers) {
            // Each thread gets up to 2 s to end after GPS is switched off.
            t.join(2000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void only_a_network_fix_gives_placeholders() throws Exception {
        click(R.id.Button_show_latlon);
        choose_format(3);
        // 3 satellites are too few for the GPS fix, so the network fix of the last 60 s serves
        gps_fix(3, 10.0, 20.0);
        Location n = new Location(LocationManager.NETWORK_PROVIDER);
        n.setLatitude(25.5); n.setLongitude(121.25); n.setAccuracy(30f); n.setTime(1000);
        // The network fix is sent through the second location manager, locationManager_agps, not
        // the GPS one.
        shadowOf(gps_info.locationManager_agps).simulateLocation(n);
        // The result of run_until is ignored here, so that the assertEquals below reports the
        // actual string when it fails.
        run_until(() -> CameraCaptureActivity.gps_string.equals("25.5, 121.25, ---Km/h, -/-"));
        assertEquals("25.5, 121.25, ---Km/h, -/-", CameraCaptureActivity.gps_string);
        // The network latitude is also kept in settings as text.
        assertEquals("25.5", CameraCaptureActivity.settings.getString("gps_lat_agps", ""));
    }

    @Test
    public void geocoder_answer_becomes_address_and_is_cached_within_100m() throws Exception {
        click(R.id.Button_show_location_string);
        click(R.id.Button_location_address);
        // Item 5 of the address dialog stores "Locality", so only the locality is shown as the
        // address.
        click_item(act.location_address_dialog.sdialog_select.dialog, R.id.listView_dialog_select, 5);
        assertEquals("Locality", CameraCaptureActivity.settings.getString("location_address", ""));
        // the worker keeps its geocoders while an address holds; these answer as a geocoder would
        Address a = new Address(Locale.getDefault());
        a.setLocality("Kaohsiung"); a.setCountryName("Taiwan"); a.setAddressLine(0, "1 Road, Kaohsiung");
        // Five geocoders, each answering with the same address, are put in gc_list for the worker
        // to use.
        for (int i = 0; i < 5; i++) {
            Geocoder g = new Geocoder(act, Locale.getDefault());
            shadowOf(g).setFromLocation(Arrays.asList(a));
            gps_info.gc_list.add(g);
        }
        gps_info.avg_location_address = "";
        gps_fix(5, 22.6, 120.3);
        run_until(() -> "Kaohsiung".equals(CameraCaptureActivity.location_string));
        assertEquals("Kaohsiung", CameraCaptureActivity.location_string);

        // off and on again (workers done first): the address is cleared, the cache saved and new
        // geocoders made, which answer nothing
        // (the first worker may start the second as it ends, so the second is read after the join)
        gps_info.tget_info_sub.join(10000);
        if (gps_info.tget_now_location_address != null) gps_info.tget_now_location_address.join(10000);
        click(R.id.Button_show_location_string);
        // Switching the address line off clears location_address.
        assertEquals("", gps_info.location_address);
        // The saved cache entry starts with the locality, then three empty fields separated by
        // semicolons, then the fix's coordinates "22.6,120.3".
        assertTrue(CameraCaptureActivity.settings.getString("rec_geocode", "").startsWith("Kaohsiung;;;;22.6,120.3"));
        click(R.id.Button_show_location_string);
        gps_fix(5, 22.6004, 120.3);  // 44 m away
        run_until(() -> "Kaohsiung".equals(CameraCaptureActivity.location_string));
        assertEquals("Kaohsiung", CameraCaptureActivity.location_string);
        // The new geocoders answer nothing, so "Kaohsiung" can only come from the saved entry less
        // than 100 m away, and avg_location_address then reads "void".
        assertEquals("void", gps_info.avg_location_address);
    }

    @Test
    public void position_line_is_drawn_only_while_show_latlon_is_on() {
        CameraCaptureActivity.show_location_string = true;
        CameraCaptureActivity.show_latlon = true;
        // create_bitmap is called directly with a time line, a position line and an empty third
        // line, without the activity's update loop, and draws into bitmap_finish.
        Texture2dProgram.create_bitmap(new String[] { "2024/01/02 03:04:05", "N 22°36' E 120°17'", "" }, 1);
        int two = Texture2dProgram.bitmap_finish.getHeight();
        assertTrue(white_pixels(Texture2dProgram.bitmap_finish) > 0);
        CameraCaptureActivity.show_latlon = false;
        Texture2dProgram.create_bitmap(new String[] { "2024/01/02 03:04:05", "N 22°36' E 120°17'", "" }, 1);
        int one = Texture2dProgram.bitmap_finish.getHeight();
        // Dropping the position line must make the bitmap shorter, but not below a third of the
        // height with both lines, so only about one line's height goes.
        assertTrue(one < two && one > two / 3);
    }

    @Test
    public void choosing_a_font_saves_it_and_resets_the_overlay() throws Exception {
        // The overlay must have been drawn once before the font changes, so the nulls checked
        // below show that the change reset it.
        assertTrue(run_until(() -> Texture2dProgram.bitmap_finish != null));
        click(R.id.TextView_timestamp);
        // Item 1 of the font list is the one the next assertion expects to be saved,
        // "Acme-Regular".
        click_item(CustomFont.font_alertDialog, R.id.listView_viewer_list, 1);
        assertEquals("Acme-Regular", CameraCaptureActivity.settings.getString("timestamp_font", ""));
        assertNull(Texture2dProgram.bitmap);
        assertNull(Texture2dProgram.bitmap_finish);
        assertNull(Texture2dProgram.paint);
        assertEquals("Acme-Regular", CameraCaptureActivity.font_demo.getText().toString());
        // the next round draws again, in the new font
        assertTrue(run_until(() -> Texture2dProgram.bitmap_finish != null));
        // The new paint's typeface must not be the object Typeface.create returns for default
        // bold.
        assertNotSame(Typeface.create(Typeface.DEFAULT, Typeface.BOLD), Texture2dProgram.paint.getTypeface());
    }
}
