/*
 * Checks that photos go to an SD card folder chosen through the document-tree picker, that files
 * queued by an earlier run are moved there at launch, and that the viewer deletes files on the
 * card. setUp clears the statics of CameraCaptureActivity and TouchImageAdapter and makes a new
 * card folder, so each test starts with no card, no queue and no last file. choose_card drives the
 * picker through the TextView_sd_path click. wait_until runs the main looper with real sleeps in
 * between, so the workers that copy files can finish.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Photos saved to a chosen SD card folder, the queue of moves, deleting on the card. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
    /**
     * Each test gets a fresh folder to act as the card, and it is removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<CameraCaptureActivity> controller;
    CameraCaptureActivity act;
    File card_dcim;
    Uri tree;

    @Before
    public void setUp() throws Exception {
        // Clears the in-memory move queue, the chosen tree, the card state and the last saved
        // file, then the viewer's file list and sort flag.
        CameraCaptureActivity.move_file_list.clear();
        CameraCaptureActivity.extsd_uri_string = "";
        CameraCaptureActivity.storage_card_state = -1;
        CameraCaptureActivity.last_file = null;
        TouchImageAdapter.root_files = null;
        TouchImageAdapter.inv_sort_dir_temp = 0;
        File card = tmp.newFolder("card");
        // Registers the card folder with the provider host and keeps the tree Uri that the picker
        // will later hand back.
        tree = CardProviderHost.install(card, "1234-ABCD");
        // The card's DCIM folder is where the tests expect photos to land.
        card_dcim = new File(card, "DCIM");
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start(), so there is nothing to destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    void start() throws Exception {
        controller = Launch.start();
        act = controller.get();
    }

    /** TextView_sd_path opens the folder picker; the picker answers with result_code (and the tree on OK). */
    void choose_card(int result_code) {
        act.findViewById(R.id.TextView_sd_path).performClick();
        Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Only RESULT_OK carries the tree as data; any other code answers with no Intent, which is
        // the path where no folder is chosen.
        shadowOf(act).receiveResult(request, result_code, result_code == Activity.RESULT_OK ? new Intent().setData(tree) : null);
    }

    /** Runs the main loop (and the workers) until done holds, 10 s at most. */
    static void wait_until(BooleanSupplier done) throws Exception {
        // The deadline is 10 s of wall time. Each pass advances the main looper by 200 ms of
        // virtual time, then sleeps 20 ms of real time so background threads can run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // One last idle delivers anything a worker posted at the end. Running out of time does not
        // fail here; the assertions that follow do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write_jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static boolean queue_empty() {
        // The queue counts as empty only when the in-memory list, the remembered setting and the
        // temp folder are all empty.
        return CameraCaptureActivity.move_file_list.isEmpty() && CameraCaptureActivity.get_settings("move_file_list_remember").isEmpty()
                && new File(CameraCaptureActivity.ext_sd_temp_folder).list().length == 0;
    }

    @Test
    public void photo_lands_on_chosen_card() throws Exception {
        start();
        choose_card(Activity.RESULT_OK);
        assertEquals(tree.toString(), CameraCaptureActivity.get_settings("extsd_uri_string"));
        // With a tree chosen, check_storage_card_now(true) gives 1; with none it gives 0, as in
        // no_card_means_internal_storage.
        assertEquals(1, CameraCaptureActivity.check_storage_card_now(true));
        assertEquals(tree, act.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        act.findViewById(R.id.button_capture_pic).performClick();
        // Waits for both the file on the card and last_file, since the copy and the update of
        // last_file need not happen together.
        wait_until(() -> card_dcim.list().length > 0 && CameraCaptureActivity.last_file != null);
        File[] on_card = card_dcim.listFiles();
        assertEquals(1, on_card.length);
        assertTrue(on_card[0].getName().endsWith(".jpg") && on_card[0].length() > 0);
        assertTrue(queue_empty());
        assertEquals(on_card[0].getAbsoluteFile(), CameraCaptureActivity.last_file.getAbsoluteFile());
        // The photo must not also remain in internal storage.
        assertFalse(new File(CameraCaptureActivity.OUTPUT_DIR, on_card[0].getName()).exists());
    }

    @Test
    public void queue_left_by_earlier_run_is_moved_at_start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File temp = new File(app.getExternalFilesDir(null), "ext_sd_temp");
        temp.mkdirs();
        // The name uses the same yyyy_MM_dd_HH_mm_ss_SSS layout as saved photos.
        File queued = new File(temp, "2020_01_02_03_04_05_006.jpg");
        write_jpeg(queued);
        byte[] bytes = Files.readAllBytes(queued.toPath());
        // The tree and the queued path are written to the "DATA" preferences before launch, the
        // way an earlier run would have left them; commit writes them synchronously.
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("extsd_uri_string", tree.toString())
                .putString("move_file_list_remember", queued.getAbsolutePath()).commit();

        start();
        File moved = new File(card_dcim, queued.getName());
        wait_until(() -> moved.exists() && CameraCaptureActivity.move_file_list.isEmpty());
        // The moved file must be byte-for-byte the queued one.
        assertArrayEquals(bytes, Files.readAllBytes(moved.toPath()));
        assertTrue(queue_empty());
        assertEquals(moved.getAbsoluteFile(), CameraCaptureActivity.last_file.getAbsoluteFile());
    }

    @Test
    public void viewer_deletes_from_card() throws Exception {
        File photo = new File(card_dcim, "2020_01_02_03_04_05_006.jpg");
        // The photo is on the card before launch, so the viewer finds it when it lists the chosen
        // folder.
        write_jpeg(photo);
        start();
        choose_card(Activity.RESULT_OK);

        act.findViewById(R.id.button_past).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer lists only the card photo, not OUTPUT_DIR.
        assertArrayEquals(new File[]{photo}, TouchImageAdapter.root_files);
        act.findViewById(R.id.button_viewer_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_pos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
    }

    @Test
    public void no_card_means_internal_storage() throws Exception {
        start();
        assertEquals(0, CameraCaptureActivity.check_storage_card_now(true));
        choose_card(Activity.RESULT_OK);
        assertEquals(1, CameraCaptureActivity.check_storage_card_now(false));
        // choosing none returns to internal storage
        choose_card(Activity.RESULT_CANCELED);
        assertEquals("", CameraCaptureActivity.extsd_uri_string);
        assertEquals("", CameraCaptureActivity.get_settings("extsd_uri_string"));
        assertEquals(0, CameraCaptureActivity.check_storage_card_now(false));
        assertEquals(CameraCaptureActivity.OUTPUT_DIR.getAbsolutePath(), CameraCaptureActivity.viewer_root_folder());
    }
}
