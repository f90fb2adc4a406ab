package com.renrolor.markcamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README's start command): the host's part under Robolectric and no more. Launch grants
 * the manifest's permissions as the user would, describes the phone and launches the camera screen;
 * then it plays the GL thread's frames, saves the window to target/screen.png and lists the output
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        ActivityController<CameraCaptureActivity> controller = Launch.start();
        View root = controller.get().getWindow().getDecorView();
        for (int i = 0; i < 6; i++) {
            GlHost.draw_frames(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        System.out.println("Output folder: " + CameraCaptureActivity.OUTPUT_DIR);
        File[] files = CameraCaptureActivity.OUTPUT_DIR.listFiles();
        for (File f : files == null ? new File[0] : files) {
            System.out.println("  " + f.getName() + " " + f.length() + " bytes");
        }

        controller.pause().stop().destroy();
    }
}
