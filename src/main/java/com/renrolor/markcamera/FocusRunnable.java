/*
 * Runs one tap-to-focus pass on a worker thread. It switches the camera to auto focus and maps the
 * tap into a camera-space rectangle through camera_tools.calculateTapArea. It sets that rectangle
 * as the only focus area when the device supports areas, then starts autofocus with a
 * FocusCallback that finishes the pass.
 */
package com.renrolor.markcamera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class FocusRunnable implements Runnable {
    private final Camera camera;
    private final MotionEvent event;

    FocusRunnable(Camera camera,MotionEvent event){
        this.camera = camera;
        this.event = event;
    }

    @Override
    public void run(){
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode("auto");
            //focus
            camera.setParameters(params);
            int viewWidth = camera_tools.glsurfaceview_width;
            int viewHeight = camera_tools.glsurfaceview_height;
            // The x coordinate is mirrored (viewWidth - x) before mapping; with a coefficient of
            // 1.0 the area is 300 units wide in the -1000..1000 space.
            Rect focusRect = camera_tools.calculateTapArea(viewWidth-event.getX(), event.getY(), 1.0f,viewWidth,viewHeight);
            // Devices reporting zero focus areas get no area set, so autofocus runs without the
            // tap region; weight 800 lies within the 1..1000 range Camera.Area accepts.
            if(params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 800));
                params.setFocusAreas(focusAreas);
            }
            // params already holds "auto" from the earlier setFocusMode, so the mode handed to
            // FocusCallback is "auto".
            String currentFocusMode = params.getFocusMode();
            params.setFocusMode("auto");
            //focus
            camera.setParameters(params);
            camera.autoFocus(new FocusCallback(this,currentFocusMode));
            // Clearing this tells camera_tools.continuous_focus that its next call must switch the
            // camera back to a continuous mode.
            camera_tools.continuous_flag=false;
        }catch (Exception e){
        }
    }
}
