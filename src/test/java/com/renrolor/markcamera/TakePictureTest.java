/*
 * Takes photos with button_capture_pic and checks the saved JPEG's name, size, EXIF model and
 * position, the media scan, and the thumbnail on button_past. take_picture sets the orientation
 * and lists OUTPUT_DIR before clicking. An empty runnable run on the GL thread ensures save_pic
 * has run, and joining tsave_pic waits for the file to be written. The new file is then found by
 * diffing the listing. Position data comes from the gps_info statics that each test sets, and
 * setUp resets them to no fix.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** button_capture_pic saves the photo, with EXIF, and button_past shows it. */
@RunWith(RobolectricTestRunner.class)
public class TakePictureTest {
    ActivityController<CameraCaptureActivity> controller;

    @Before
    public void setUp() {
        // Resets the statics these tests change: orientation, the front/rear flag, gps_inused_cnt,
        // the thumbnail flag and the fix count.
        CameraCaptureActivity.sensor_orientation = 0;
        CameraCaptureActivity.sw_front_rear_flag = 0;
        CameraCaptureActivity.gps_inused_cnt = 4;
        CameraCaptureActivity.load_crop_thumbnail_flag = false;
        gps_info.inused = 0;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Clicks the capture button at this orientation and returns the one new JPEG, checked for its name and size. */
    File take_picture(int orientation, int width, int height) throws Exception {
        CameraCaptureActivity.sensor_orientation = orientation;
        List<String> old = Arrays.asList(CameraCaptureActivity.OUTPUT_DIR.list());
        // get_time_now(2, "") gives a stamp in the same layout as file names, so plain string
        // comparison orders them by time.
        String before = CameraSurfaceRenderer.get_time_now(2, "");
        controller.get().findViewById(R.id.button_capture_pic).performClick();
        GlHost.run_on_gl(new Runnable() { public void run() {} }); // save_pic has run
        // Waits up to 10 s for the thread that writes the file; the listing below would miss the
        // file if it were read earlier.
        CameraCaptureActivity.mRenderer.tsave_pic.join(10000);
        String after = CameraSurfaceRenderer.get_time_now(2, "");
        List<String> added = new ArrayList<String>(Arrays.asList(CameraCaptureActivity.OUTPUT_DIR.list()));
        added.removeAll(old);
        assertEquals(1, added.size());
        String name = added.get(0);
        // after carries no ".jpg", so a name stamped in the same millisecond as after, e.g.
        // "…_05_006.jpg" against "…_05_006", would compare greater; appending ".jpg" lets that
        // equal stamp pass.
        assertTrue(name, name.matches("\\d{4}(_\\d{2}){5}_\\d{3}\\.jpg") && name.compareTo(before) >= 0 && name.compareTo(after + ".jpg") <= 0);
        File jpg = new File(CameraCaptureActivity.OUTPUT_DIR, name);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, giving the type and size without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(width + "x" + height, o.outWidth + "x" + o.outHeight);
        assertEquals("Mark Camera", new ExifInterface(jpg.getPath()).getAttribute(ExifInterface.TAG_MODEL));
        return jpg;
    }

    @Test
    public void portrait_picture_with_fix_and_thumbnail() throws Exception {
        // show_latlon is stored before launch so the activity starts with the position display on.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("show_latlon", true).commit();
        controller = Launch.start();
        gps_info.inused = 4;
        gps_info.gps_lat = 22.61255;
        gps_info.gps_lon = -120.29368;
        // Orientation 0 gives a portrait 1080x1920 file; the landscape test uses 90 and expects
        // 1920x1080.
        File jpg = take_picture(0, 1080, 1920);
        float[] latlon = new float[2];
        assertTrue(new ExifInterface(jpg.getPath()).getLatLong(latlon));
        assertEquals(22.61255, latlon[0], 0.0003); // whole seconds only
        assertEquals(-120.29368, latlon[1], 0.0003);
        assertEquals(jpg, CameraCaptureActivity.last_file);
        // The saved path was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(jpg.getAbsolutePath()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the main loop's once-a-second part
        BitmapDrawable thumb = (BitmapDrawable) ((ImageButton) controller.get().findViewById(R.id.button_past)).getDrawable();
        assertSame(CameraCaptureActivity.last_file_bitmap, thumb.getBitmap());
        // The thumbnail on button_past is last_file_bitmap itself, and it is square.
        assertEquals(thumb.getBitmap().getWidth(), thumb.getBitmap().getHeight());

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY); // decimal comma
            assertTrue(new ExifInterface(take_picture(0, 1080, 1920).getPath()).getLatLong(latlon));
            assertEquals(22.61255, latlon[0], 0.0003);
            assertEquals(-120.29368, latlon[1], 0.0003);
        } finally {
            // Restores the default locale so later tests don't run with a decimal comma.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void landscape_picture_has_no_position_without_fix_or_display() throws Exception {
        controller = Launch.start();
        gps_info.inused = 4; // a fix, but show_latlon is off
        // The first shot has a fix, but show_latlon was never set, so no position is written.
        File jpg = take_picture(90, 1920, 1080);
        assertFalse(new ExifInterface(jpg.getPath()).getLatLong(new float[2]));

        controller.get().findViewById(R.id.Button_show_latlon).performClick();
        gps_info.inused = 3; // shown, but too few satellites and no network fix
        jpg = take_picture(90, 1920, 1080);
        assertFalse(new ExifInterface(jpg.getPath()).getLatLong(new float[2]));
    }
}
