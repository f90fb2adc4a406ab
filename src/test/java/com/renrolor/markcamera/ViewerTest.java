/*
 * Exercises the internal viewer that setUp opens with button_past over four files written into an
 * emptied OUTPUT_DIR. The checks cover page order, the video button and its play Intent, closing
 * with back, pages rebuilt from the cache, touches at orientation 90, deleting with a confirm
 * dialog, and the picker for opening a photo in another app. TouchImageAdapter.root_files holds
 * the files newest first while pages run oldest first, and page_file converts between the two.
 * tearDown waits for the thumbnail thread before destroying the activity.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/** The internal viewer (pages, video, delete, back) and opening a photo in another app. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    // time order: photo, video, photo, photo (names as get_time_now(2, "") gives them)
    static final String[] NAMES = { "2026_01_02_03_04_05_006.jpg", "2026_01_02_03_04_06_001.mp4", "2026_01_02_03_04_07_002.jpg", "2026_01_02_03_04_08_003.jpg" };
    ActivityController<CameraCaptureActivity> controller;
    CameraCaptureActivity activity;
    File[] files = new File[NAMES.length];

    @Before
    public void setUp() throws Exception {
        CameraCaptureActivity.sensor_orientation = 0;
        controller = Launch.start();
        activity = controller.get();
        // Empties OUTPUT_DIR so the viewer sees only the four files below.
        for (File f : CameraCaptureActivity.OUTPUT_DIR.listFiles()) f.delete();
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < NAMES.length; i++) {
            files[i] = new File(CameraCaptureActivity.OUTPUT_DIR, NAMES[i]);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // Photos are real JPEGs; the video is 64 zero bytes, since only its name is used
                // here.
                if (NAMES[i].endsWith(".jpg")) bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                else out.write(new byte[64]);
            }
        }
        activity.findViewById(R.id.button_past).performClick();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // let the thumbnail worker finish before the next test
        for (int i = 0; i < 100 && TouchImageAdapter.tthread_exec_set_image != null && TouchImageAdapter.tthread_exec_set_image.isAlive(); i++) Thread.sleep(100);
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    File page_file(int i) {
        // Page i maps from the end of root_files: with four files, page 0 is root_files[3], which
        // is files[0], the oldest.
        return TouchImageAdapter.root_files[TouchImageAdapter.root_files.length - 1 - i];
    }

    @Test
    public void opens_in_time_order_flags_and_plays_the_video_and_back_closes() {
        // page_index is 1 while the viewer is open and goes back to 0 after back.
        assertEquals(1, CameraCaptureActivity.page_index);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RelativeLayout_internal_viewer).getVisibility());
        assertEquals(4, CameraCaptureActivity.mViewPager.getAdapter().getCount());
        for (int i = 0; i < NAMES.length; i++) assertEquals(files[i], page_file(i));
        // opens on the newest, a photo
        assertEquals(3, CameraCaptureActivity.mViewPager.getCurrentItem());
        View is_video = activity.findViewById(R.id.button_is_video);
        assertEquals(View.GONE, is_video.getVisibility());

        // Page 1 is the mp4, so the video button appears and its tag carries that file's path.
        CameraCaptureActivity.mViewPager.setCurrentItem(1);
        idle();
        assertEquals(View.VISIBLE, is_video.getVisibility());
        assertEquals(files[1].getAbsolutePath() + ",1", is_video.getTag());
        is_video.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The player is asked for a file Uri of the video.
        assertEquals(Uri.fromFile(files[1]), play.getData());

        CameraCaptureActivity.mViewPager.setCurrentItem(0);
        idle();
        assertEquals(View.GONE, is_video.getVisibility());

        activity.onBackPressed();
        assertEquals(0, CameraCaptureActivity.page_index);
        assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayout_internal_viewer).getVisibility());
    }

    @Test
    public void pages_made_again_from_the_cache_keep_their_images() throws Exception {
        TouchImageAdapter.tthread_exec_set_image.join(10000); // pages 2 and 3 cached
        for (int round = 0; round < 2; round++) {
            // Two rounds of notifyDataSetChanged rebuild the pages from the cache twice; a
            // recycled bitmap would show up on the second round.
            CameraCaptureActivity.mViewPager_adapter.notifyDataSetChanged();
            idle();
        }
        // Opened on the newest page, the pager holds that page and its one neighbour, pages 3 and
        // 2.
        assertEquals(2, CameraCaptureActivity.mViewPager.getChildCount());
        for (int i = 0; i < 2; i++) {
            TouchImageView page = (TouchImageView) CameraCaptureActivity.mViewPager.getChildAt(i);
            assertFalse(((BitmapDrawable) page.getDrawable()).getBitmap().isRecycled());
        }
    }

    @Test
    public void at_orientation_90_the_page_gets_the_touch_where_it_was() {
        CameraCaptureActivity.sensor_orientation = 90;
        long t = SystemClock.uptimeMillis();
        // A down event at (100, 300), sent while sensor_orientation is 90.
        CameraCaptureActivity.mViewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        assertEquals(100f, TouchImageAdapter.current_img.last_x, 0.01f);
        // At orientation 90 the page still sees the touch at (100, 300), not at rotated
        // coordinates.
        assertEquals(300f, TouchImageAdapter.current_img.last_y, 0.01f);
    }

    @Test
    public void delete_confirmed_removes_file_and_page_cancelled_keeps_both() {
        activity.findViewById(R.id.button_viewer_delete).performClick();
        // button_neg cancels, leaving the file and all four pages.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_neg).performClick();
        idle();
        assertTrue(files[3].exists());
        assertEquals(4, CameraCaptureActivity.mViewPager.getAdapter().getCount());

        activity.findViewById(R.id.button_viewer_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_pos).performClick();
        idle();
        assertFalse(files[3].exists());
        assertFalse(confirm.isShowing());
        // Deleting the newest page, 3, leaves three pages with the current item on 2, which is
        // files[2].
        assertEquals(3, CameraCaptureActivity.mViewPager.getAdapter().getCount());
        assertEquals(2, CameraCaptureActivity.mViewPager.getCurrentItem());
        assertEquals(files[2], page_file(2));
    }

    @Test
    public void picker_lists_viewers_launches_content_uri_and_remembers_choice() {
        MediaProviderHost.install();
        ShadowPackageManager spm = shadowOf(activity.getPackageManager());
        String[] pkgs = { "com.a.viewer", "com.b.viewer" };
        for (String pkg : pkgs) {
            ComponentName cn = new ComponentName(pkg, pkg + ".View");
            // Labels come from the package's fifth character: "com.a.viewer" gives "A Viewer" and
            // "com.b.viewer" gives "B Viewer".
            spm.addActivityIfNotPresent(cn).nonLocalizedLabel = pkg.substring(4, 5).toUpperCase() + " Viewer";
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // addDataType throws a checked exception, so it is rethrown unchecked.
            try { filter.addDataType("image/*"); } catch (Exception e) { throw new RuntimeException(e); }
            spm.addIntentFilterForActivity(cn, filter);
        }

        activity.findViewById(R.id.button_viewer_setting).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        ListView list = picker.findViewById(R.id.listView_viewer_list);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not assumed: b is the position of the entry titled "B…".
        int b = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtTitle)).getText().toString().startsWith("B") ? 0 : 1;
        ((CheckBox) picker.findViewById(R.id.set_def_checkbox)).setChecked(true);
        list.performItemClick(null, b, b);
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.b.viewer", first.getPackage());
        assertTrue(first.getData().toString().matches("content://media/external/images/media/\\d+"));
        assertFalse(picker.isShowing());

        // remembered: the next call launches directly, and the media row is found again
        activity.findViewById(R.id.button_viewer_setting).performClick();
        // The second click shows no new dialog; it launches the remembered app straight away.
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.b.viewer", second.getPackage());
        assertEquals(first.getData(), second.getData());
    }
}
