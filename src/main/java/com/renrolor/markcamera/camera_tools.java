/*
 * Turns touch gestures on the camera preview into camera control. gesture_expcom_zoom feeds each
 * MotionEvent to a shared class_touch_event. Then, by orientation (0, 90, 180 or 270), it maps one
 * drag axis to zoom and the other to exposure compensation, code 100 to restoring continuous
 * focus, and a qualifying tap to tap-to-focus. Zoom and exposure changes run on single worker
 * threads that clamp against cached camera limits. When they clamp, they write a drag limit back
 * into the touch handler. All state lives in static fields shared with FocusRunnable and
 * FocusCallback, and clear_touch_event_reg needs main_touch_event to have been created by a
 * gesture call first.
 */
package com.renrolor.markcamera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class camera_tools {

    //---------------------camera_tools----------------------------------
    static Camera.Parameters parms=null;
    /**
     * -1 means not yet read; the first gesture call fills zoom_max, ex_max and ex_min from the
     * camera, and later calls never refresh them.
     */
    static  int zoom_max=-1;
    /**
     * Never read from the camera, so zoom is always clamped at 0 from below.
     */
    static  int zoom_min=0;
    static  int ex_max=-1;
    static int ex_min=-1;
    /**
     * Exposure and zoom captured when a gesture starts (event_result[3]==1); each drag offset is
     * applied relative to these bases.
     */
    static  int ex_comp=0;
    static  int zoom_ratio=0;
    /**
     * Preview size in pixels, stored on each gesture call and read by FocusRunnable to map taps.
     */
    static  int glsurfaceview_width=0;
    static  int glsurfaceview_height=0;
    /**
     * Last zoom and exposure steps requested; a worker is asked for only when the newly computed
     * step differs.
     */
    static int n_zoom=0;
    static int n_expc=0;
    /**
     * While true, a tap does not start tap-to-focus.
     */
    static boolean has_longpress=false;
    /**
     * Created on the first gesture call; the clamping code and clear_touch_event_reg use it
     * without a null check.
     */
    static class_touch_event main_touch_event=null;
    /**
     * False after a tap-to-focus starts; continuous_focus reconfigures the camera only while it is
     * false and then sets it back to true.
     */
    static boolean continuous_flag=true;
    /**
     * Cleared when tap-to-focus starts and set by FocusCallback when autofocus completes.
     */
    static boolean had_focus=false;

    //-----------------------gesture_expcom_zoom------------------------------------
    static public float[] gesture_expcom_zoom(Camera mCamera, MotionEvent event,int mglsurfaceview_width,int mglsurfaceview_height){
        // Shorter side of the preview; it sets how many pixels of drag make one zoom or exposure
        // step.
        int min_size=-1;
        float[] event_result = null;
        float excomp_unit_value=0;
        float zoom_unit_value=0;
        int n_zoom_calc=0;
        int n_expc_calc=0;
        // Orientation in degrees; it picks which drag axis controls zoom and which controls
        // exposure.
        int rotate_value=0;
        // Any exception, for example a null camera, makes the method return whatever event_result
        // holds so far, which is null if it failed before touch processing.
        try{
            //main_touch_event setting
            if (main_touch_event == null) {
                main_touch_event = new class_touch_event();
            }
            //camare setting
            parms=mCamera.getParameters();
            if(zoom_max==-1) {
                zoom_max = parms.getMaxZoom();
            }
            if(ex_max==-1) {
                ex_max = parms.getMaxExposureCompensation();
            }
            if(ex_min==-1) {
                ex_min = parms.getMinExposureCompensation();
            }
            //screen setting
            glsurfaceview_width=mglsurfaceview_width;
            glsurfaceview_height=mglsurfaceview_height;
            min_size=glsurfaceview_width;
            if(glsurfaceview_width>glsurfaceview_height) min_size=glsurfaceview_height;
            //set unit
            // A camera without zoom or exposure steps (maximum 0) counts as one step, so its drags
            // change nothing and taps still focus.
            excomp_unit_value=((min_size*2)/4)/Math.max(1, mCamera.getParameters().getMaxExposureCompensation()*2);
            // With a maximum zoom of 99 this gives 540/99 = 5 pixels per step; both units hold
            // whole numbers because the divisions run in int before assignment.
            zoom_unit_value=((min_size*2)/4)/Math.max(1, mCamera.getParameters().getMaxZoom());
            //touch
            event_result = main_touch_event.touch_event_process(event);
            //set zoom adn expcom
            //get original value
            if(event_result[3]==1){
                // Snapshotting at stage 1 makes later offsets relative, so a drag adds to the
                // level set before it instead of resetting it.
                ex_comp=mCamera.getParameters().getExposureCompensation();
                zoom_ratio=mCamera.getParameters().getZoom();
            }
            //adj zoom adn expcom
            //get rotate_value
            if(CameraCaptureActivity.mRecordingEnabled){
                rotate_value=CameraCaptureActivity.portrait_landscape_flag;
            }else{
                rotate_value=CameraCaptureActivity.sensor_orientation;
            }
            // At 0, codes 0/1 drive zoom from event_result[2] and codes 2/3 drive exposure from
            // event_result[1], subtracted; -1 or 10 at stage 3 with no long press starts
            // tap-to-focus. The other orientations swap axes or signs.
            if (rotate_value==0) {
                if ((event_result[0]==0)||(event_result[0]==1)) {
                    // Example: zoom_ratio 10, offset 27 px and unit 5 give 10 + (int)5.4 = 15; the
                    // cast truncates toward zero, so -27 px gives 10 - 5 = 5.
                    n_zoom_calc=zoom_ratio+ ((int) (event_result[2] / zoom_unit_value));
                    // Only a changed step reaches adj_camera_zoom, whose worker clamps values
                    // outside zoom_min..zoom_max.
                    if(n_zoom!=n_zoom_calc){
                        n_zoom=n_zoom_calc;
                        adj_camera_zoom(mCamera, n_zoom,zoom_unit_value,rotate_value);
                    }
                    //auto focus
                    continuous_focus(mCamera);
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        // Removing all queued callbacks and nulling the handler means work posted
                        // to it before the drag never runs.
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if ((event_result[0]==2)||(event_result[0]==3)){
                    // Example: ex_comp 0, offset 45 px and unit 22 give 0 - 2 = -2, so a positive
                    // event_result[1] lowers compensation here.
                    n_expc_calc=ex_comp- ((int) (event_result[1] / excomp_unit_value));
                    if(n_expc!=n_expc_calc){
                        n_expc=n_expc_calc;
                        adj_camera_exposurecompensation(mCamera,n_expc,rotate_value);

                    }
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if (event_result[0]==100){
                    //auto focus
                    continuous_focus(mCamera);
                } else if (((event_result[0]==-1)||(event_result[0]==10))&&(event_result[3]==3)&&(has_longpress==false))  {
                    //auto focus
                    handleFocus(event,mCamera);
                }
            }else if (rotate_value==90){
                // At 90 the axes swap: codes 2/3 and event_result[1] drive zoom, and codes 0/1 and
                // event_result[2] drive exposure, both added.
                if ((event_result[0]==2)||(event_result[0]==3)) {
                    n_zoom_calc=zoom_ratio+ ((int) (event_result[1] / zoom_unit_value));
                    if(n_zoom!=n_zoom_calc){
                        n_zoom=n_zoom_calc;
                        adj_camera_zoom(mCamera, n_zoom,zoom_unit_value,rotate_value);
                    }
                    //auto focus
                    continuous_focus(mCamera);
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if ((event_result[0]==0)||(event_result[0]==1)){
                    // Example: ex_comp 0, offset 50 px and unit 22 give 0 + 2 = 2.
                    n_expc_calc=ex_comp+ ((int) (event_result[2] / excomp_unit_value));
                    if(n_expc!=n_expc_calc){
                        n_expc=n_expc_calc;
                        adj_camera_exposurecompensation(mCamera,n_expc,rotate_value);
                    }
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if (event_result[0]==100){
                    //auto focus
                    continuous_focus(mCamera);
                } else if (((event_result[0]==-1)||(event_result[0]==10))&&(event_result[3]==3)&&(has_longpress==false))  {
                    //auto focus
                    handleFocus(event,mCamera);
                }
            }else if (rotate_value==180){
                // At 180 the axes of 0 are used with signs flipped: zoom subtracts event_result[2]
                // and exposure adds event_result[1].
                if ((event_result[0]==1)||(event_result[0]==0)) {
                    n_zoom_calc=zoom_ratio- ((int) (event_result[2] / zoom_unit_value));
                    if(n_zoom!=n_zoom_calc){
                        n_zoom=n_zoom_calc;
                        adj_camera_zoom(mCamera, n_zoom,zoom_unit_value,rotate_value);
                    }
                    //auto focus
                    continuous_focus(mCamera);
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if ((event_result[0]==3)||(event_result[0]==2)){
                    n_expc_calc=ex_comp+ ((int) (event_result[1] / excomp_unit_value));
                    if(n_expc!=n_expc_calc){
                        n_expc=n_expc_calc;
                        adj_camera_exposurecompensation(mCamera,n_expc,rotate_value);
                    }
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if (event_result[0]==100){
                    //auto focus
                    continuous_focus(mCamera);
                } else if (((event_result[0]==-1)||(event_result[0]==10))&&(event_result[3]==3)&&(has_longpress==false))  {
                    //auto focus
                    handleFocus(event,mCamera);
                }
            }else if (rotate_value==270){
                // At 270 the axes of 90 are used with signs flipped: zoom subtracts
                // event_result[1] and exposure subtracts event_result[2].
                if ((event_result[0]==3)||(event_result[0]==2)) {
                    n_zoom_calc=zoom_ratio- ((int) (event_result[1] / zoom_unit_value));
                    if(n_zoom!=n_zoom_calc){
                        n_zoom=n_zoom_calc;
                        adj_camera_zoom(mCamera, n_zoom,zoom_unit_value,rotate_value);
                    }
                    //auto focus
                    continuous_focus(mCamera);
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if ((event_result[0]==1)||(event_result[0]==0)){
                    n_expc_calc=ex_comp- ((int) (event_result[2] / excomp_unit_value));
                    if(n_expc!=n_expc_calc){
                        n_expc=n_expc_calc;
                        adj_camera_exposurecompensation(mCamera,n_expc,rotate_value);
                    }
                    //delete if need blur to clear
                    if (CameraCaptureActivity.handler_touch != null) {
                        CameraCaptureActivity.handler_touch.removeCallbacksAndMessages(null);
                        CameraCaptureActivity.handler_touch=null;
                    }
                } else if (event_result[0]==100){
                    //auto focus
                    continuous_focus(mCamera);
                } else if (((event_result[0]==-1)||(event_result[0]==10))&&(event_result[3]==3)&&(has_longpress==false))  {
                    //auto focus
                    handleFocus(event,mCamera);
                }
            }

        }catch(Exception e){}
        //return
        return event_result;
    }//-----------------gesture_expcom_zoom------------------------------------

    //-----------------adj_camera_zoom------------------------------------
    static Thread tadj_camera_exposurecompensation;
    /**
     * One worker per kind: a new thread starts only when none exists or the last has TERMINATED.
     * Requests arriving while one runs are dropped rather than queued, and because n_zoom already
     * records them, the same step is not sent again.
     */
    static Thread tadj_camera_zoom;
    static public void adj_camera_zoom(Camera mCamera,int adj_value,float zoom_unit_value,int rotate){
        // The thread state is checked, never joined, so the touch thread never waits for the
        // camera.
        if(tadj_camera_zoom==null){
            tadj_camera_zoom=new Thread(adj_camera_zoom_thread(mCamera,adj_value,zoom_unit_value,rotate));
            tadj_camera_zoom.start();
        }else if(tadj_camera_zoom.getState()==Thread.State.TERMINATED){
            tadj_camera_zoom=new Thread(adj_camera_zoom_thread(mCamera,adj_value,zoom_unit_value,rotate));
            tadj_camera_zoom.start();
        }
    }//-----------------adj_camera_zoom------------------------------------
    //-----------------adj_camera_zoom_thread------------------------------------
    static public Runnable adj_camera_zoom_thread (final Camera mCamera,final int adj_value,final float zoom_unit_value,final int rotate){
        return new Runnable() {
            @Override
            public void run() {
                try{
                    adj_camera_zoom_sub(mCamera,adj_value,zoom_unit_value,rotate);
                } catch(Exception e){}
            }
        };
    }//-----------------adj_camera_zoom_thread------------------------------------
    //-----------------adj_camera_zoom_sub------------------------------------
    static public void adj_camera_zoom_sub(Camera mCamera,int adj_value,float zoom_unit_value,int rotate){
        // Runs on the worker thread; any exception is swallowed, so a failed step is simply not
        // applied.
        try{
            //set value
            int zoom_value=adj_value;
            // Above zoom_max the value is pinned. While the limit still holds the 9999 sentinel,
            // the drag distance that reached the maximum is stored, e.g. zoom_max 99, zoom_ratio
            // 10 and unit 5 at 0 give y limit (99-10)*5 = 445.
            if(zoom_value>zoom_max) {
                zoom_value=zoom_max;
                if(rotate==0){
                    if(main_touch_event.touch_event_y_limit==9999) main_touch_event.touch_event_y_limit=(zoom_max-zoom_ratio)*zoom_unit_value;
                }else if(rotate==90){
                    // At 90 and 270, where event_result[1] drives zoom, the x limit is the one
                    // written; 180 and 270 store the negative, one step further.
                    if(main_touch_event.touch_event_x_limit==9999) main_touch_event.touch_event_x_limit=(zoom_max-zoom_ratio)*zoom_unit_value;
                }else if(rotate==180){
                    if(main_touch_event.touch_event_y_limit==9999) main_touch_event.touch_event_y_limit=-(zoom_max-zoom_ratio+1)*zoom_unit_value;
                }else if(rotate==270){
                    if(main_touch_event.touch_event_x_limit==9999) main_touch_event.touch_event_x_limit=-(zoom_max-zoom_ratio+1)*zoom_unit_value;
                }
            }
            // Below zoom_min the stored limit is ten steps beyond the distance to zero, e.g.
            // zoom_ratio 10 and unit 5 at 0 give -(10+10)*5 = -100.
            if(zoom_value<zoom_min) {
                zoom_value=zoom_min;
                if(rotate==0){
                    if(main_touch_event.touch_event_y_limit==9999) main_touch_event.touch_event_y_limit=-((zoom_ratio+10)*zoom_unit_value);
                }else if(rotate==90){
                    if(main_touch_event.touch_event_x_limit==9999) main_touch_event.touch_event_x_limit=-((zoom_ratio+10)*zoom_unit_value);
                }else if(rotate==180){
                    if(main_touch_event.touch_event_y_limit==9999) main_touch_event.touch_event_y_limit=((zoom_ratio+10)*zoom_unit_value);
                }else if(rotate==270){
                    if(main_touch_event.touch_event_x_limit==9999) main_touch_event.touch_event_x_limit=((zoom_ratio+10)*zoom_unit_value);
                }
            }
            //change to camera
            parms.setZoom(zoom_value);
            mCamera.setParameters(parms);
        }catch(Exception ex){
        }
    }//--------------adj_camera_zoom_sub----------------------------------------------------

    //-----------------adj_camera_exposurecompensation------------------------------------
    static public void adj_camera_exposurecompensation(Camera mCamera,int adj_value,int rotate){
        // Same single-worker rule as zoom: a request starts a thread only when no exposure worker
        // exists or the last one has finished.
        if(tadj_camera_exposurecompensation==null){
            tadj_camera_exposurecompensation=new Thread(adj_camera_exposurecompensation_thread(mCamera,adj_value,rotate));
            tadj_camera_exposurecompensation.start();
        }else if(tadj_camera_exposurecompensation.getState()==Thread.State.TERMINATED){
            tadj_camera_exposurecompensation=new Thread(adj_camera_exposurecompensation_thread(mCamera,adj_value,rotate));
            tadj_camera_exposurecompensation.start();
        }
    }//-----------------adj_camera_exposurecompensation------------------------------------
    //-----------------adj_camera_exposurecompensation_thread------------------------------------
    static public Runnable adj_camera_exposurecompensation_thread(final Camera mCamera, final int adj_value, final int rotate){
        return new Runnable() {
            @Override
            public void run() {
                try{
                    adj_camera_exposurecompensation_sub(mCamera,adj_value,rotate);
                } catch(Exception e){}
            }
        };
    }//-----------------adj_camera_exposurecompensation_thread------------------------------------
    //-----------------adj_camera_exposurecompensation_sub------------------------------------
    static public void adj_camera_exposurecompensation_sub(Camera mCamera,int adj_value,int rotate){
        try{
                // This local hides the static base ex_comp; only the clamped copy is sent to the
                // camera.
                int ex_comp=adj_value;
                // Past either bound the value is pinned. While the limit still holds 9999, the
                // current drag length on the exposure axis (x at 0 and 180, y at 90 and 270) is
                // stored as that limit.
                if(ex_comp>ex_max) {
                    ex_comp=ex_max;
                    if(rotate==0||rotate==180){
                        if(main_touch_event.touch_event_x_limit==9999) main_touch_event.touch_event_x_limit=main_touch_event.length_x;
                    }else{
                        if(main_touch_event.touch_event_y_limit==9999) main_touch_event.touch_event_y_limit=(main_touch_event.length_y);
                    }
                }
                if(ex_comp<ex_min) {
                    ex_comp=ex_min;
                    if(rotate==0||rotate==180){
                        if(main_touch_event.touch_event_x_limit==9999)main_touch_event.touch_event_x_limit=main_touch_event.length_x;
                    }else{
                        if(main_touch_event.touch_event_y_limit==9999)main_touch_event.touch_event_y_limit=(main_touch_event.length_y);
                    }
                }
                parms.setExposureCompensation(ex_comp);
                mCamera.setParameters(parms);
            }catch(Exception ex){ }
    }//-----------------adj_camera_exposurecompensation_sub------------------------------------

    //-----------------continuous_focus------------------------------------
    static public void continuous_focus(Camera camera){
        //autofocus
        try{
            // Changes nothing on the camera unless a tap-to-focus cleared continuous_flag, so
            // repeated drags don't re-send parameters; the focus circle is hidden either way.
            if(continuous_flag==false){
                camera.cancelAutoFocus();
                Camera.Parameters params = camera.getParameters();
                // Clearing focus areas drops the tap rectangle set by FocusRunnable.
                params.setFocusAreas(null);
                List<String> sfocus_mode = params.getSupportedFocusModes();
                // Without enable_super, the first supported mode among continuous-picture,
                // continuous-video and auto is chosen. With it, focus_mode 0 asks for infinity and
                // 1 for continuous-picture, and an unsupported choice or any other value keeps the
                // current mode.
                if(CameraCaptureActivity.enable_super==false){
                    if(sfocus_mode.contains("continuous-picture")){
                        params.setFocusMode("continuous-picture");
                    }else{if(sfocus_mode.contains("continuous-video")){
                        params.setFocusMode("continuous-video");
                    }else{if(sfocus_mode.contains("auto")){
                        params.setFocusMode("auto");
                    }}}}else{
                    if(CameraCaptureActivity.focus_mode==0) {
                        if(sfocus_mode.contains("infinity")){
                            params.setFocusMode("infinity");
                        }
                    }else if(CameraCaptureActivity.focus_mode==1){
                        if(sfocus_mode.contains("continuous-picture")){
                            params.setFocusMode("continuous-picture");
                        }
                    }
                }
                camera.setParameters(params);
                // Set only after setParameters succeeds; an exception leaves the flag false, so
                // the next call tries again.
                continuous_flag=true;
            }
        }catch(Exception e){}
        // Runs even when the camera step above failed or was skipped.
        try{
            ((Button)((CameraCaptureActivity)CameraCaptureActivity.main_context).findViewById(R.id.Button_focus_circle)).setVisibility(View.GONE);
        }catch(Exception e){ }
    }//-----------------continuous_focus------------------------------------

    //-----------------autofocus-----------------------------------------------
    static public void handleFocus(MotionEvent event,Camera camera) { //autofocus
        // Reset before the new attempt; FocusCallback sets it again when autofocus completes.
        had_focus=false;
        //to green circle
        handleFocus_sub(event,camera);
        try {
            // The circle is shown only for camera index 0, but focusing runs for any camera.
            if(CameraCaptureActivity.camera_select_index==0) {//only camera 0 can use
                ((Button) ((CameraCaptureActivity) CameraCaptureActivity.main_context).findViewById(R.id.Button_focus_circle)).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }//-----------------autofocus-----------------------------------------------

    //red------------------handleFocus-sub
    static public void handleFocus_sub (MotionEvent event,Camera camera){
        //change to red
        try{
            // The red circle goes up first, and FocusCallback swaps in the green one on
            // completion.
            CameraCaptureActivity.setbackground_sub(((Button)((CameraCaptureActivity)CameraCaptureActivity.main_context).findViewById(R.id.Button_focus_circle)),R.raw.mark_camera_focus_circle,3);
        } catch(Exception e){}
        //handletouch for to green
        if(thandleFocus==null){
            thandleFocus=new Thread(handleFocus_thread(event,camera));
            thandleFocus.start();
        }else if(thandleFocus.getState()==Thread.State.TERMINATED){
            thandleFocus=new Thread(handleFocus_thread(event,camera));
            thandleFocus.start();
        }
    }//------------------handleFocus-sub

    //-------------handleFocus_thread--------------------------------------
    static Thread thandleFocus;
    /**
     * Each call builds a fresh FocusRunnable around this event; thandleFocus holds the thread that
     * runs it.
     */
    static public Runnable handleFocus_thread (MotionEvent event,Camera camera){
        return new FocusRunnable(camera,event);
    }//-------------handleFocus_thread--------------------------------------

    //-----------------------------calculateTapArea------------------------------------------------
    static Rect calculateTapArea(float x, float y, float coefficient ,int Mglsurfaceview_width,int Mglsurfaceview_height){
        // Maps view pixels to the -1000..1000 camera area space: x 540 in a 1080-wide view gives
        // 540/1080*2000-1000 = 0, the centre, and a 300-unit square there spans -150..150.
        float focusAreaSize= 300; //default
        // The coefficient scales the 300-unit default; FocusRunnable passes 1.0.
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int centerX = (int) (x / Mglsurfaceview_width* 2000 - 1000);
        int centerY = (int) (y /  Mglsurfaceview_height* 2000 - 1000);
        // Each edge is clamped on its own, so a tap near a border gives a smaller area: centre 950
        // yields 800..1000, only 200 wide.
        int halfAreaSize = areaSize / 2;
        // x and y are swapped for the rotated sensor
        RectF rectF = new RectF(clamp(centerY - halfAreaSize, -1000, 1000), clamp(centerX - halfAreaSize, -1000, 1000),
                clamp(centerY + halfAreaSize, -1000, 1000), clamp(centerX + halfAreaSize, -1000, 1000));
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }//--------------------------calculateTapArea----------------------------------------------------------
    //---------------------------clamp------------------------------------
    private static int clamp(int x, int min, int max) {
        // Returns x bounded to min..max inclusive.
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }//---------------------------clamp------------------------------------

    //------------------clear_touch_event_reg-------------------------------
    static public void clear_touch_event_reg(){
        //必須要init_main_touch_event
            try{
                // Resets per-gesture state: drag lengths to 0, both limits to the 9999 sentinel
                // the clamp code checks before writing, direction lock off, move_dir -1 and stage
                // 0. A null main_touch_event throws and is swallowed, leaving nothing reset.
                main_touch_event.length_x=0;
                main_touch_event.length_y=0;
                main_touch_event.touch_event_x_limit=9999;
                main_touch_event.touch_event_y_limit=9999;
                main_touch_event.lock_dir=false;
                main_touch_event.move_dir=-1;
                main_touch_event.touch_result[3]=0;
            } catch(Exception e){}
        }//-----------------clear_touch_event_reg-----------------------------------------

}
