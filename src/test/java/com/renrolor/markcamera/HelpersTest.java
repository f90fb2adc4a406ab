/*
 * Checks the rules of tools, sensor_listener and check_memory_status under Robolectric, each test
 * setting up through shadows only the system state it needs. Time tests pin down the arithmetic:
 * spans truncate toward zero and give -1 on failure, and a clock-time window that crosses midnight
 * is tested by moving the default time zone so the local clock reads a chosen time.
 * Package-manager tests register picker activities to see which image app is chosen and stored.
 * The sensor, memory and notification tests read back what the code registered, reported or
 * posted.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules of tools, sensor_listener and check_memory_status. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * An absolute instant; at_millis(0) is the epoch, so each span below is just ms / 1000 or ms /
     * 60000.
     */
    static Calendar at_millis(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    @Test
    public void time_spans_truncate_toward_zero() {
        Calendar base = at_millis(0);
        assertEquals(1, tools.cal_timespan_second_sub(at_millis(1500), base));
        // -1.5 s gives -1, not -2: the span is truncated toward zero, not floored.
        assertEquals(-1, tools.cal_timespan_second_sub(at_millis(-1500), base));
        assertEquals(2, tools.cal_timespan_minutes_sub(at_millis(150_000), base));
        // -30 s is 0 minutes, while -90 s is -1, again truncated toward zero.
        assertEquals(0, tools.cal_timespan_minutes_sub(at_millis(-30_000), base));
        assertEquals(-1, tools.cal_timespan_minutes_sub(at_millis(-90_000), base));
        // A null on either side gives -1.
        assertEquals(-1, tools.cal_timespan_second_sub(null, base)); // failure
        assertEquals(-1, tools.cal_timespan_minutes_sub(base, null));
    }

    /** Moves the default zone so the local clock reads hour:minute:30 now. */
    static void local_now(int hour, int minute) {
        long day = 86_400_000L;
        // offset is the zone shift that puts now plus offset at hour:minute:30 of some day;
        // floorMod keeps it in 0 up to a day, and half a day or more is made negative so the shift
        // stays under 12 h. Example: now 10:00:00 UTC and target 23:30:30 give 13:30:30, moved to
        // -10:29:30, so local time is 23:30:30 of the previous day.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L + 30_000L - System.currentTimeMillis(), day);
        if (offset >= day / 2) offset -= day;
        // SimpleTimeZone with just an offset has no daylight rules, so the shift holds for the
        // whole test.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void time_window_across_midnight() {
        TimeZone zone = TimeZone.getDefault();
        try {
            local_now(23, 30);
            assertTrue(tools.cal_time_inside_sub(22, 0, 6, 0));    // past today's end: end moves to tomorrow
            // 20:00 to 12:00 also wraps past midnight and covers 23:30.
            assertTrue(tools.cal_time_inside_sub(20, 0, 12, 0));
            assertTrue(tools.cal_time_inside_sub(23, 30, 23, 45)); // start minute inside
            assertFalse(tools.cal_time_inside_sub(23, 0, 23, 30)); // end minute outside
            local_now(1, 0);
            assertTrue(tools.cal_time_inside_sub(22, 0, 6, 0));    // before today's end: start moves to yesterday
            assertTrue(tools.cal_time_inside_sub(20, 0, 12, 0));
            local_now(12, 0);
            // At noon the overnight window 22:00 to 06:00 does not contain now.
            assertFalse(tools.cal_time_inside_sub(22, 0, 6, 0));
        } finally {
            // The default zone is process-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void text_conversions() {
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 13, 5, 9).getTimeInMillis(),
                tools.convert_string_calendar("2024/02/29 13:05:09").getTimeInMillis());
        // Only slash-separated dates parse; a dash-separated date or null gives null.
        assertNull(tools.convert_string_calendar("2024-02-29 13:05:09"));
        assertNull(tools.convert_string_calendar(null));

        // 3,725,000 ms is 1 h 2 min 5 s; below one hour the hour part is left out, and 65,999 ms
        // drops its 999 ms remainder to read 01:05.
        assertEquals("01:02:05", tools.convert_millis_to_hour_minute_second(3_725_000));
        assertEquals("01:05", tools.convert_millis_to_hour_minute_second(65_999));

        // Pads on the left up to the width and keeps a longer string whole; "a b" becomes "xxaxb",
        // so a space inside the input is also replaced by the pad character, and width 0 gives an
        // empty string.
        assertEquals("05", tools.padleft_string("5", 2, '0'));
        assertEquals("123", tools.padleft_string("123", 2, '0'));
        assertEquals("xxaxb", tools.padleft_string("a b", 5, 'x'));
        assertEquals("", tools.padleft_string("5", 0, '0'));
    }

    @Test
    public void storage_sizes() {
        // Under 1024 the value stays in bytes, negatives too; above, it is divided by 1024 per
        // unit up to TB, with trailing zeros dropped: 2047 / 1024 = 1.99902 shows as 1.999KB,
        // 2,621,440 B is exactly 2.5MB, and 2^50 B is past TB and gives "-".
        assertEquals("1023B", tools.calc_storage_free_space(1023));
        assertEquals("-5B", tools.calc_storage_free_space(-5));
        assertEquals("1.999KB", tools.calc_storage_free_space(2047)); // rounded down
        assertEquals("2.5MB", tools.calc_storage_free_space(2_621_440L));
        assertEquals("1GB", tools.calc_storage_free_space(1L << 30));
        assertEquals("3TB", tools.calc_storage_free_space(3L << 40));
        assertEquals("-", tools.calc_storage_free_space(1L << 50));
    }

    void add_image_app(String pkg) throws Exception {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Pick";
        ai.processName = pkg + ":viewer";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter f = new IntentFilter(Intent.ACTION_PICK);
        f.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, ai.name), f);
    }

    @Test
    public void default_image_app_is_the_first_found() throws Exception {
        add_image_app("com.gallery.a");
        assertEquals("com.gallery.a:viewer", tools.get_default_open_app_name(app));
        // Four more pickers do not change the answer: the first registered one is still chosen.
        for (String p : new String[] {"com.gallery.b", "com.gallery.c", "com.gallery.d", "com.gallery.e"}) add_image_app(p);
        String name = tools.get_default_open_app_name(app);
        assertNotEquals("com.gallery.d:viewer", name);
        assertEquals("com.gallery.a:viewer", name);
    }

    @Test
    public void a_stored_viewer_that_cannot_open_the_image_gives_way_and_is_renewed() throws Exception {
        add_image_app("com.gallery.a");
        // com.gallery.a also handles ACTION_VIEW of images in the default category, while the
        // stored default_image_app_name names a package that is not installed.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.gallery.a", "com.gallery.a.Pick"), view);
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("default_image_app_name", "com.removed.viewer").commit();
        // With checkActivities on, starting an intent no activity resolves throws, so the intent
        // that was started must resolve.
        shadowOf(app).checkActivities(true);
        // Maps jpg to image/jpeg so the path's extension yields a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        tools.intent_open_image(Robolectric.setupActivity(Activity.class), "/sdcard/DCIM/a.jpg");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("image/jpeg", started.getType());
        // No package on the started intent: the stored viewer is passed over and the system
        // chooses, and the stored name is replaced by the first picker's process name.
        assertNull(started.getPackage());
        assertEquals("com.gallery.a:viewer", app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("default_image_app_name", ""));
    }

    @Test
    public void sensor_listener_hears_its_sensor_while_started() throws Exception {
        ShadowSensorManager ssm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        ssm.addSensor(accel);
        ssm.addSensor(gyro);
        List<SensorEvent> got = new ArrayList<>();
        // calc_sensor_value is overridden to collect each event the listener passes on.
        sensor_listener sl = new sensor_listener(app, Sensor.TYPE_ACCELEROMETER) {
            @Override
            public void calc_sensor_value(SensorEvent e) { got.add(e); }
        };
        SensorEvent a1 = SensorEventBuilder.newBuilder(accel, new float[] {1, 2, 3}).build();
        SensorEvent g = SensorEventBuilder.newBuilder(gyro, new float[] {4, 5, 6}).build();
        SensorEvent a2 = SensorEventBuilder.newBuilder(accel, new float[] {7, 8, 9}).build();

        sl.sensor_start();
        // Waits up to 5 s for sensor_available, so registration need not be finished when
        // sensor_start returns.
        for (long end = System.currentTimeMillis() + 5000; !sl.sensor_available && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue(ssm.hasListener(sl.mSensorEventListener, accel));
        ssm.sendSensorEventToListeners(a1);
        ssm.sendSensorEventToListeners(g);
        sl.sensor_stop();
        assertFalse(ssm.hasListener(sl.mSensorEventListener));
        ssm.sendSensorEventToListeners(a2);
        // Only a1 arrives: the gyroscope event is for another sensor, and a2 comes after
        // sensor_stop removed the listener.
        assertEquals(List.of(a1), got);
    }

    @Test
    public void memory_status_reports_the_system_memory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 3 GiB total and 1.5 GiB free; the getters report MiB, so 3,221,225,472 / 1,048,576 =
        // 3072 and 1,610,612,736 / 1,048,576 = 1536.
        mi.totalMem = 3_221_225_472L;
        mi.availMem = 1_610_612_736L;
        mi.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        check_memory_status ms = new check_memory_status(app);
        assertEquals(3072, ms.memory_total());
        assertEquals(1536, ms.memory_available());
        assertTrue(ms.memory_low());
    }

    @Test
    public void notify_posts_with_two_actions() {
        tools.notificationManager = null; // the cache may hold an earlier test's manager
        tools.notify(app, CameraCaptureActivity.class, "bus near", "stop 5", 7);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // The title is fixed text, the short text is the first argument, and the big text joins
        // both arguments with a newline.
        assertEquals("Active Bus|bus near|bus near\nstop 5", n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals(2, n.actions.length);
        String[] titles = {"新增", "停止"};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], n.actions[i].title.toString());
            // Each action starts a service, and its intent carries REQ_service bus_button1 or
            // bus_button2 by the action's position.
            assertTrue(shadowOf(n.actions[i].actionIntent).isServiceIntent());
            assertEquals("bus_button" + (i + 1), shadowOf(n.actions[i].actionIntent).getSavedIntent().getStringExtra("REQ_service"));
        }
    }
}
