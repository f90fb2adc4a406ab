package com.renrolor.markcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the camera screen as a phone would: the manifest's permissions granted, the phone
 * described, the activity created, started, resumed and shown, and its GL surface made.
 */
class Launch {
    static ActivityController<CameraCaptureActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        CameraHost.describe_phone();
        Microphone.install();
        ActivityController<CameraCaptureActivity> controller = Robolectric.buildActivity(CameraCaptureActivity.class).create().start().resume().visible();
        View root = controller.get().getWindow().getDecorView();
        GlHost.start_surface(root.getWidth(), root.getHeight());
        return controller;
    }
}
