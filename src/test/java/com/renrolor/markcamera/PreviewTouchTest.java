/*
 * Drives the preview's touch listener with synthetic motion events and reads the results from the
 * camera's parameters, the Robolectric camera shadow, the focus circle view and the output folder.
 * A press, then a move 30 px away to lock a direction, then further moves along it either zoom or
 * change exposure, depending on the axis and the sensor orientation. A tap sets a focus area and
 * starts auto focus, and a press held past the long press timeout takes a picture. Static state of
 * camera_tools and CameraCaptureActivity is set before each launch, and each event waits for the
 * zoom, exposure, focus or save thread it starts.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Touches on the preview zoom, change exposure, focus and take a picture. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTouchTest {
    ActivityController<CameraCaptureActivity> controller;
    /**
     * The centre of the preview view and its shorter side, measured after the launch has laid it
     * out; drag lengths are given as fractions of min_size.
     */
    float cx, cy, min_size;

    @Before
    public void start() throws Exception {
        // Camera 0 at orientation 0, with the touch state and limits of camera_tools put back
        // before each launch, since the tests read and change these static fields.
        CameraCaptureActivity.camera_select_index = 0;
        CameraCaptureActivity.sensor_orientation = 0;
        CameraCaptureActivity.enable_super = false;
        camera_tools.zoom_max = camera_tools.ex_max = camera_tools.ex_min = -1;
        camera_tools.n_zoom = camera_tools.n_expc = 0;
        camera_tools.main_touch_event = null;
        camera_tools.has_longpress = camera_tools.had_focus = false;
        camera_tools.continuous_flag = true;
        controller = Launch.start();
        View v = CameraCaptureActivity.mGLView;
        cx = v.getWidth() / 2f;
        cy = v.getHeight() / 2f;
        min_size = Math.min(v.getWidth(), v.getHeight());
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** One event through the preview's touch listener; waits for the camera update it starts. */
    void touch(int action, float x, float y) throws Exception {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        assertTrue(CameraCaptureActivity.mGLView.dispatchTouchEvent(e));
        // Either thread may be null when the event started no update; each one that exists gets up
        // to 5 s to finish.
        for (Thread t : new Thread[] { camera_tools.tadj_camera_zoom, camera_tools.tadj_camera_exposurecompensation }) if (t != null) t.join(5000);
    }

    /** Down at the centre and a move that locks the direction (dx, dy). */
    void down_and_lock(float dx, float dy) throws Exception {
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        move(dx, dy, 0);
    }

    /** A move d pixels past the lock point. */
    void move(float dx, float dy, float d) throws Exception {
        // Example: move(0, -1, 100) puts the finger 130 px above the centre.
        touch(MotionEvent.ACTION_MOVE, cx + dx * (30 + d), cy + dy * (30 + d));
    }

    int[] zoom_exposure() {
        Camera.Parameters p = CameraCaptureActivity.mCamera.getParameters();
        return new int[] { p.getZoom(), p.getExposureCompensation() };
    }

    @Test
    public void drags_zoom_and_change_exposure_on_the_axes_of_the_orientation() throws Exception {
        // orientation, zoom direction (x, y), exposure-raising direction (x, y)
        int[][] cases = { { 0, 0, -1, 1, 0 }, { 90, -1, 0, 0, -1 } };
        // At orientation 0 a drag up zooms and a drag right raises exposure; at 90 the axes turn,
        // so a drag left zooms and a drag up raises exposure.
        for (int[] c : cases) {
            String o = "orientation " + c[0];
            CameraCaptureActivity.sensor_orientation = c[0];
            Camera.Parameters p = CameraCaptureActivity.mCamera.getParameters();
            p.setZoom(0);
            p.setExposureCompensation(0);
            CameraCaptureActivity.mCamera.setParameters(p);

            down_and_lock(c[1], c[2]);
            move(c[1], c[2], min_size / 4);
            int[] ze = zoom_exposure();
            // A quarter of min_size past the lock point gives a partial zoom, strictly between 0
            // and the limit 30, and leaves exposure at 0.
            assertTrue(o, ze[0] > 0 && ze[0] < 30);
            assertEquals(o, 0, ze[1]);
            move(c[1], c[2], min_size);
            // Drags of one and then two full min_size past the lock point stop the zoom at 30
            // rather than going past it.
            move(c[1], c[2], 2 * min_size);
            assertEquals(o, 30, zoom_exposure()[0]);
            touch(MotionEvent.ACTION_UP, cx, cy);

            down_and_lock(c[3], c[4]);
            move(c[3], c[4], min_size / 8);
            ze = zoom_exposure();
            // An eighth of min_size raises exposure part of the way, below the limit 4, while the
            // zoom from the first drag stays at 30.
            assertTrue(o, ze[1] > 0 && ze[1] < 4);
            assertEquals(o, 30, ze[0]);
            move(c[3], c[4], min_size);
            move(c[3], c[4], 2 * min_size);
            assertEquals(o, 4, zoom_exposure()[1]);
            touch(MotionEvent.ACTION_UP, cx, cy);
        }
    }

    @Test
    public void tap_focuses_on_the_mirrored_point_until_the_next_drag() throws Exception {
        Camera camera = CameraCaptureActivity.mCamera;
        View circle = controller.get().findViewById(R.id.Button_focus_circle);
        float w = CameraCaptureActivity.mGLView.getWidth(), h = CameraCaptureActivity.mGLView.getHeight();
        // Down and up at the same point, with no move in between, is a tap.
        touch(MotionEvent.ACTION_DOWN, w / 4, h / 2);
        touch(MotionEvent.ACTION_UP, w / 4, h / 2);
        camera_tools.thandleFocus.join(5000);

        // x mirrored: tap at a quarter of the width maps to 500 on the camera's y axis
        List<Camera.Area> areas = camera.getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        // The area is a 300-unit square on the camera's -1000..1000 grid, centred on (0, 500); the
        // vertical centre of the screen maps to 0 on the camera's x axis.
        assertEquals(new Rect(-150, 350, 150, 650), areas.get(0).rect);
        assertEquals(800, areas.get(0).weight);
        assertEquals("auto", camera.getParameters().getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, circle.getVisibility());
        // Focus mode is auto and an auto focus has been requested, but had_focus stays false until
        // the callback reports success.
        assertFalse(camera_tools.had_focus);

        // The shadow calls the registered auto focus callback with success, as the camera would
        // when focusing completes.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(camera_tools.had_focus);
        // Focus stays in auto after success, so the tapped point keeps focus until the next drag.
        assertEquals("auto", camera.getParameters().getFocusMode());

        // the next zoom drag returns to continuous focus and hides the circle
        down_and_lock(0, -1);
        move(0, -1, min_size / 4);
        Camera.Parameters p = camera.getParameters();
        assertEquals("continuous-picture", p.getFocusMode());
        // In continuous focus no focus areas are set.
        assertNull(p.getFocusAreas());
        assertEquals(View.GONE, circle.getVisibility());
    }

    @Test
    public void a_camera_without_zoom_or_exposure_steps_still_focuses_on_a_tap() throws Exception {
        Camera camera = CameraCaptureActivity.mCamera;
        Camera.Parameters p = camera.getParameters();
        // The raw parameter keys set the zoom and exposure ranges to zero, so the camera reports
        // no zoom or exposure steps.
        p.set("max-zoom", 0);
        p.set("max-exposure-compensation", 0);
        p.set("min-exposure-compensation", 0);
        camera.setParameters(p);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        camera_tools.thandleFocus.join(5000);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A tap still gives one focus area and an auto focus request.
        assertEquals(1, camera.getParameters().getFocusAreas().size());
    }

    File[] jpgs() {
        File[] f = CameraCaptureActivity.OUTPUT_DIR.listFiles((d, n) -> n.endsWith(".jpg"));
        // listFiles returns null when the folder does not exist or cannot be listed; that counts
        // as no pictures.
        return f == null ? new File[0] : f;
    }

    /** The long press timeout passes on the main loop, the finger lifts, any save finishes; was it a long press? */
    boolean hold_and_lift(float x, float y) throws Exception {
        // The main looper clock moves 100 ms past the long press timeout, so a pending long press
        // callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        boolean long_press = camera_tools.has_longpress;
        touch(MotionEvent.ACTION_UP, x, y);
        GlHost.run_on_gl(() -> {});
        Thread t = CameraCaptureActivity.mRenderer.tsave_pic;
        // If the long press started a save, its thread gets up to 10 s to write the file before
        // the caller counts pictures.
        if (t != null) t.join(10000);
        return long_press;
    }

    @Test
    public void long_press_takes_a_picture_without_focus_and_a_drag_cancels_it() throws Exception {
        View circle = controller.get().findViewById(R.id.Button_focus_circle);
        for (File f : jpgs()) f.delete();
        down_and_lock(0, -1);
        // After the direction lock, holding is not a long press and no picture is written.
        assertFalse(hold_and_lift(cx, cy - 30));
        assertEquals(0, jpgs().length);

        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // A press held without moving is a long press and leaves exactly one JPEG that decodes.
        assertTrue(hold_and_lift(cx, cy));
        assertEquals(1, jpgs().length);
        assertTrue(BitmapFactory.decodeFile(jpgs()[0].getPath()).getWidth() > 0);
        // The picture is taken without an auto focus request, and the focus circle stays hidden.
        assertFalse(shadowOf(CameraCaptureActivity.mCamera).hasRequestedAutoFocus());
        assertEquals(View.GONE, circle.getVisibility());
    }
}
