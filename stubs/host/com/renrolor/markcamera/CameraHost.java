// Stand-in for the phone's cameras: ShadowCamera plus the preview texture and a described phone.
package com.renrolor.markcamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's cameras (the device itself): Robolectric's ShadowCamera, plus the
 * preview texture it is given, and a back and a front camera whose parameters support zoom,
 * exposure compensation and focus areas.
 */
@Implements(Camera.class)
public class CameraHost extends ShadowCamera {
    static SurfaceTexture preview_texture = null;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surface_texture) {
        preview_texture = surface_texture;
    }

    /** Camera 0 faces back, camera 1 front; both keep these parameters across opens. */
    public static void describe_phone() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = (id == 0) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            params.set("zoom-supported", "true");
            params.set("max-zoom", 30);
            params.set("zoom", 0);
            params.set("max-exposure-compensation", 4);
            params.set("min-exposure-compensation", -4);
            params.set("exposure-compensation", 0);
            params.set("max-num-focus-areas", 1);
            params.set("focus-mode", "continuous-picture");
            params.set("focus-mode-values", "auto,continuous-picture,continuous-video,infinity");
            camera.setParameters(params);
            camera.release();
        }
    }
}
