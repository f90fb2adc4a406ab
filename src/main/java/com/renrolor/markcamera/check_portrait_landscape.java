/*
 * Turns accelerometer readings into one of four screen orientations (0, 90, 180 or 270) and hands
 * the current value to process_sensor_change after every reading. The constructor registers the
 * listener, and it stays active until release unregisters it. The thresholds are recomputed on
 * each event from CameraCaptureActivity.rotate_sensitivity, so a change there applies from the
 * next reading.
 */
package com.renrolor.markcamera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class check_portrait_landscape {

    /**
     * Static, so every instance shares the last orientation; it keeps its old value whenever a
     * reading matches none of the four bands.
     */
    static int sensor_orien=0;
    boolean sensor_available = false;

    /**
     * Base upper bound on z before the sensitivity offset is added; a device lying flat reads z
     * near gravity, above this bound, so the orientation is left unchanged.
     */
    public  float threshold_value_horz = 6;

    float x = 0;
    float y = 0;
    float z = 0;

    SensorManager sensorManager;
    SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {

                float  threshold_value = CameraCaptureActivity.rotate_sensitivity + 1 ;

                // Example: rotate_sensitivity 1 gives threshold 2 and offset 3.2 - 0.2*8 = 1.6, so
                // z must stay under 7.6; from sensitivity 3 upward the offset falls to 0 or below
                // and is clamped to 0.
                float threshold_value_horz_offset = 3.2f - (threshold_value / 10f) * 8f ;
                if (threshold_value_horz_offset > 3.2f){ threshold_value_horz_offset = 3.2f ;}
                if (threshold_value_horz_offset < 0 ){ threshold_value_horz_offset = 0 ;}

                // smooth accelerometer readings by averaging with the previous value
                x = (x + event.values[0]) / 2.0f;
                y = (y + event.values[1]) / 2.0f;
                z = (z + event.values[2]) / 2.0f;

                // With threshold 2, upright needs x between -3 and 3 and y above 3; the bands are
                // tested in order and the first match wins.
                if (x < 5f - threshold_value && x > -5f + threshold_value && y > 5f - threshold_value && z < threshold_value_horz + threshold_value_horz_offset ){
                    sensor_orien = 0;
                }else if (x < -5f + threshold_value && y < 5f - threshold_value && y > -5f + threshold_value && z < threshold_value_horz + threshold_value_horz_offset ){
                    sensor_orien = 90;
                }else if (x < 5f - threshold_value && x > -5f + threshold_value && y < -5f  + threshold_value && z < threshold_value_horz + threshold_value_horz_offset ){
                    sensor_orien = 180;
                }else if (x > 5f - threshold_value && y < 5f - threshold_value && y > -5f + threshold_value && z < threshold_value_horz + threshold_value_horz_offset ){
                    sensor_orien = 270;
                }
                process_sensor_change(sensor_orien);
            }catch (Exception esv){
            }
        }
    };



    public check_portrait_landscape(Context conx)
    {
        try {
            if (sensorManager == null) {
                sensorManager = (SensorManager) conx.getSystemService(Context.SENSOR_SERVICE);
                // Records whether registration succeeded.
                sensor_available = sensorManager.registerListener(mSensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception ecpl){

        }
    }

    public void process_sensor_change(int sensor_orientation)
    {

    }


    public void release()
    {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(mSensorEventListener);
            }
            // Cleared so a second release call skips unregistering.
            sensorManager = null;
        }catch (Exception esv){
        }
    }
}
