/*
 * Checks the camera screen under Robolectric: preview goes to the renderer's SurfaceTexture and
 * the camera is released on pause, accelerometer readings become sensor_orientation in 90-degree
 * steps, and the colour-effect button cycles the renderer's shader program and saves its index.
 * setUp resets static state in CameraCaptureActivity, check_portrait_landscape and CameraHost,
 * since static fields survive from one test to the next. Filter state is read by reflection from
 * the renderer's private mFullScreen and the program's private fields, after an empty task on the
 * GL thread has let earlier GL work finish.
 */
package com.renrolor.markcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.renrolor.gles.FullFrameRect;
import com.renrolor.gles.Texture2dProgram;
import com.renrolor.gles.Texture2dProgram.ProgramType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/** The camera screen, preview and orientation, and the colour filters. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    /**
     * 3x3 Gaussian blur: weights 1,2,1 / 2,4,2 / 1,2,1 divided by their sum 16, so the weights add
     * up to 1 and overall brightness is kept.
     */
    static final float[] BLUR = { 1f / 16, 2f / 16, 1f / 16, 2f / 16, 4f / 16, 2f / 16, 1f / 16, 2f / 16, 1f / 16 };
    ActivityController<CameraCaptureActivity> controller;

    @Before
    public void setUp() {
        CameraCaptureActivity.camera_select_index = 0;
        CameraCaptureActivity.rotate_sensitivity = 0;
        CameraCaptureActivity.sensor_orientation = 0;
        check_portrait_landscape.sensor_orien = 0;
        CameraHost.preview_texture = null;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void camera_previews_on_renderer_texture_until_pause() throws Exception {
        controller = Launch.start();
        Camera camera = CameraCaptureActivity.mCamera;
        // The launched camera must be previewing, and into the very texture the renderer owns;
        // assertSame checks identity, not equality.
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(CameraHost.preview_texture);
        assertSame(CameraCaptureActivity.mRenderer.mSurfaceTexture, CameraHost.preview_texture);
        // Pause alone must release the camera and clear the static reference, before stop and
        // destroy are called.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraCaptureActivity.mCamera);
        controller.stop().destroy();
        // Set to null so tearDown does not drive the already destroyed controller a second time.
        controller = null;
    }

    @Test
    public void accelerometer_sets_sensor_orientation() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the launch, so it exists when the activity looks for
        // its sensors.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        controller = Launch.start();
        // -1 is none of the expected values, so the first step proves the readings set it rather
        // than setUp's 0.
        CameraCaptureActivity.sensor_orientation = -1;
        // Gravity along +y reads as upright (0), -x as 90, -y as 180, +x as 270; gravity along z
        // is the phone lying flat.
        float[][] readings = { { 0, 9.8f, 0 }, { -9.8f, 0, 0 }, { 0, -9.8f, 0 }, { 9.8f, 0, 0 }, { 0, 0, 9.8f } };
        int[] expected = { 0, 90, 180, 270, 270 }; // lying flat keeps the last orientation
        for (int i = 0; i < readings.length; i++) {
            // readings are averaged with the previous one, so a turn takes a few
            for (int n = 0; n < 4; n++) {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(readings[i].clone()).build());
            }
            assertEquals(expected[i], CameraCaptureActivity.sensor_orientation);
        }
    }

    /** The renderer's program once the GL thread has run what was queued before. */
    static Texture2dProgram program() throws Exception {
        // Queuing an empty task and waiting for it means every task queued before, such as a
        // filter change, has run.
        GlHost.run_on_gl(new Runnable() { public void run() {} });
        // mFullScreen is private in CameraSurfaceRenderer, so it is read by reflection.
        Field f = CameraSurfaceRenderer.class.getDeclaredField("mFullScreen");
        f.setAccessible(true);
        return ((FullFrameRect) f.get(CameraCaptureActivity.mRenderer)).getProgram();
    }

    static Object field(Texture2dProgram p, String name) throws Exception {
        Field f = Texture2dProgram.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(p);
    }

    @Test
    public void color_effect_button_steps_filters() throws Exception {
        controller = Launch.start();
        View button = controller.get().findViewById(R.id.button_color_effect);
        assertEquals(ProgramType.TEXTURE_EXT, program().getProgramType());
        // Program after each click: one black-and-white step, four kernel filters, then the plain
        // external texture again on the sixth.
        ProgramType[] types = { ProgramType.TEXTURE_EXT_BW, ProgramType.TEXTURE_EXT_FILT, ProgramType.TEXTURE_EXT_FILT, ProgramType.TEXTURE_EXT_FILT, ProgramType.TEXTURE_EXT_FILT, ProgramType.TEXTURE_EXT };
        for (int i = 1; i <= 6; i++) {
            button.performClick();
            Texture2dProgram p = program();
            assertEquals(types[i - 1], p.getProgramType());
            // The saved index runs 1 to 5 and wraps to 0 on the sixth click, which i % 6 gives.
            assertEquals(i % 6, CameraCaptureActivity.settings.getInt("color_effect", -1));
            if (i == 2) assertArrayEquals(BLUR, (float[]) field(p, "mKernel"), 1e-6f);
            if (i == 5) {
                // Click 5 sets weights 2, -1, -1 on the main diagonal only, summing to 0, together
                // with mColorAdjust 0.5.
                assertArrayEquals(new float[] { 2, 0, 0, 0, -1, 0, 0, 0, -1 }, (float[]) field(p, "mKernel"), 1e-6f);
                assertEquals(0.5f, (Float) field(p, "mColorAdjust"), 1e-6f);
            }
        }
    }

    @Test
    public void chosen_filter_is_applied_at_next_start() throws Exception {
        controller = Launch.start();
        View button = controller.get().findViewById(R.id.button_color_effect);
        // Two clicks select the blur filter, index 2; the relaunch must read it back from settings
        // and rebuild the same kernel.
        button.performClick();
        button.performClick();
        controller.pause().stop().destroy();
        controller = Launch.start();
        Texture2dProgram p = program();
        assertEquals(ProgramType.TEXTURE_EXT_FILT, p.getProgramType());
        assertArrayEquals(BLUR, (float[]) field(p, "mKernel"), 1e-6f);
    }
}
