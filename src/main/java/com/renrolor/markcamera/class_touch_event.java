/*
 * Tracks one touch gesture and reduces it to a swipe direction plus a displacement, returned in a
 * six-slot array that is reused and overwritten on every call. A down event records the anchor
 * point and the start time. Each move measures the anchor minus the current point, and once one
 * axis clearly leads, the gesture locks to that axis. Later moves may flip to the opposite
 * direction on the same axis but cannot switch axis. Every event of the gesture must be fed in
 * order, starting with a down, because moves are ignored until a down has been seen.
 */
package com.renrolor.markcamera;

import android.view.MotionEvent;

public class class_touch_event {

    float touch_screen_x = 0;
    float touch_screen_y = 0;
    float touch_event_x = 0;
    float touch_event_y = 0;
    float touch_event_last_x = 0;
    float touch_event_last_y = 0;
    float length_x = 0;
    float length_y = 0;

    int move_makesure_length_limit = 0 ;
    int move_makesure_length_limit_new = 20 ;
    boolean lock_dir = false ;
    /**
     * -1 until a direction locks; 2 or 3 when x has shrunk or grown past the anchor, 0 or 1 when y
     * has shrunk or grown.
     */
    int move_dir = -1 ;

    /**
     * 9999 means no clamp; a smaller value caps the x displacement, and any move that stays under
     * the cap resets it to 9999.
     */
    float touch_event_x_limit = 9999 ;
    float touch_event_y_limit = 9999 ;

    /**
     * Slot 0 is move_dir, slots 1 and 2 the x and y displacement, slot 3 the phase (1 down, 2
     * moving, 3 up, -1 any other action), and slots 4 and 5 the down position.
     */
    float[] touch_result = new float[6] ;

    /**
     * Press start time in milliseconds from the down event, or -1 once a swipe direction has
     * locked.
     */
    long longpress_time = 0;

    public float[] touch_event_process(MotionEvent touch_event) {
        try {
            if (touch_event.getAction() == MotionEvent.ACTION_DOWN) {
                touch_result[3] = 1 ;
                lock_dir = false ;
                move_dir = -1 ;
                touch_event_x = touch_event.getX();
                touch_event_y = touch_event.getY();
                touch_result[4] = touch_event_x ;
                touch_result[5] = touch_event_y ;
                touch_screen_x = touch_event.getRawX();
                touch_screen_y = touch_event.getRawY();
                longpress_time = System.currentTimeMillis();
            } else if (touch_event.getAction() == MotionEvent.ACTION_MOVE) {
                // Phase 1 or 2 means a down was seen on this object.
                if (touch_result[3] == 1 || touch_result[3] == 2) {
                    touch_result[3] = 2 ;
                    touch_event_last_x = touch_event.getX();
                    touch_event_last_y = touch_event.getY();
                    length_x = (touch_event_x - touch_event_last_x);
                    length_y = (touch_event_y - touch_event_last_y);
                    if (touch_event_x_limit < 9999 && Math.abs(touch_event_x_limit) <= Math.abs(length_x)){
                        touch_event_x = Math.abs(touch_event_last_x + touch_event_x_limit) ;
                        length_x = touch_event_x_limit ;
                    }else{
                        touch_event_x_limit = 9999 ;
                    }
                    if (touch_event_y_limit < 9999 && Math.abs(touch_event_y_limit) <= Math.abs(length_y)){
                        touch_event_y = Math.abs(touch_event_last_y + touch_event_y_limit) ;
                        length_y = touch_event_y_limit ;
                    }else{
                        touch_event_y_limit = 9999 ;
                    }

                    // A direction counts only when one axis leads the other by more than
                    // move_makesure_length_limit_new; with the default 20, dx 50 and dy 20 picks
                    // horizontal, while dx 30 and dy 20 picks neither.
                    if (Math.abs(length_x) > move_makesure_length_limit_new + Math.abs(length_y)) {

                        if (length_x > move_makesure_length_limit) {
                            if (!lock_dir || move_dir == 3) {
                                lock_dir = true ;
                                // On the first lock the anchor moves to the current point and the
                                // displacement restarts at zero; a flip from the opposite
                                // direction keeps the old anchor.
                                if (move_dir != 3){
                                    length_x = 0 ;
                                    touch_event_x = touch_event_last_x ;
                                }
                                move_dir = 2 ;
                                longpress_time = -1;
                            }
                        } else if (length_x < -move_makesure_length_limit) {
                            if (!lock_dir || move_dir == 2) {
                                lock_dir = true ;
                                if (move_dir != 2){
                                    length_x = 0 ;
                                    touch_event_x = touch_event_last_x ;
                                }
                                move_dir = 3 ;
                                longpress_time = -1;
                            }
                        }
                    } else {
                        if (Math.abs(length_x) + move_makesure_length_limit_new < Math.abs(length_y)) {

                            if (length_y > move_makesure_length_limit) {
                                if (!lock_dir || move_dir == 1) {
                                    lock_dir = true ;
                                    if (move_dir != 1){
                                        length_y = 0 ;
                                        touch_event_y = touch_event_last_y ;
                                    }
                                    move_dir = 0 ;
                                    longpress_time = -1;
                                }
                            } else if (length_y < -move_makesure_length_limit) {
                                if (!lock_dir || move_dir == 0) {
                                    lock_dir = true ;
                                    if (move_dir != 0){
                                        length_y = 0 ;
                                        touch_event_y = touch_event_last_y ;
                                    }
                                    move_dir = 1 ;
                                    longpress_time = -1;
                                }
                            }
                        }
                    }

                }
            } else if (touch_event.getAction() == MotionEvent.ACTION_UP ){
                touch_result[3] = 3 ;
                touch_event_x_limit = 9999 ;
                touch_event_y_limit = 9999 ;
            } else{
                touch_result[3] = -1 ;
            }
        } catch (Exception ecpl) {
        }
        // Runs even if processing threw, so the caller always gets the array with the latest
        // values.
        touch_result[0] = move_dir;
        if (move_dir == -1){
            touch_result[1] = length_x;
            touch_result[2] = length_y;
        }else {
            // move_makesure_length_limit defaults to 0, so this subtraction leaves the
            // displacement unchanged unless that field is raised.
            touch_result[1] = length_x - move_makesure_length_limit;
            touch_result[2] = length_y - move_makesure_length_limit;
        }
        return touch_result ;
    }

}
