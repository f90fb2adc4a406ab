/*
 * Reapplies the focus mode given at construction once the camera reports autofocus done, sets
 * camera_tools.had_focus and turns the focus-circle button green.
 */
package com.renrolor.markcamera;

import android.hardware.Camera;
import android.widget.Button;

class FocusCallback implements Camera.AutoFocusCallback {
    final FocusRunnable focusRunnable;
    private final String currentFocusMode;

    FocusCallback(FocusRunnable runnable,String focusMode){
        focusRunnable = runnable;
        currentFocusMode = focusMode;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        try {
            Camera.Parameters params = camera.getParameters();
            // The success flag is not checked, so the mode is reapplied and the circle turns green
            // whether or not the lens locked; any exception skips the remaining steps.
            params.setFocusMode(currentFocusMode);
            camera.setParameters(params);
            camera_tools.had_focus=true;
            CameraCaptureActivity.setbackground_sub(((Button)((CameraCaptureActivity)CameraCaptureActivity.main_context).findViewById(R.id.Button_focus_circle)),R.raw.mark_camera_focus_circle_green,3);
        } catch (Exception e) {
        }
    }
}
