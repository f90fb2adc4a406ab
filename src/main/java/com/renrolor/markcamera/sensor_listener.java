package com.renrolor.markcamera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to one sensor type. Every matching event goes to calc_sensor_value, which is empty here.
 */
public class sensor_listener {
	boolean sensor_available = false;
	SensorManager mySensorManager = null;
	int msensor_type = -1;
	Context context = null;
	float mAccelLast = 0;
	float mAccelCurrent=0;
	float mAccel = 0;
	float mAccel_temp = 0;
	float[] event_temp = new float[3];
	Thread tthread = null;
	
	public sensor_listener(Context conx, int sensor_type) {
		context = conx;
		msensor_type = sensor_type;
	}
	
	/**
	 * Registration happens on a separate thread, so sensor_available may still be false when this
	 * returns. A second call does nothing while mySensorManager is set. sensor_stop waits for it.
	 */
	public void sensor_start() {
		tthread = new Thread() {
	    	@Override
			public void run() {
	    		try{
					int msensor_delay = SensorManager.SENSOR_DELAY_NORMAL;
					
					if (mySensorManager == null) {
						mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				        sensor_available = mySensorManager.registerListener(mSensorEventListener, mySensorManager.getDefaultSensor(msensor_type), msensor_delay);
				    }
	    		}
	    		catch(Exception e){
	    			
	    		}
	    	} 
	    };
	    tthread.start(); //start thread process
	}
	
	SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		public void onSensorChanged(SensorEvent event) {
			try{
				if (event.sensor.getType() == msensor_type) {
					calc_sensor_value(event);
				}
			}
			catch(Exception e){
				
			}
		}
	};
	
	public void calc_sensor_value(SensorEvent mevent){
		
	}
	
	public void sensor_stop() {
		try{
			// a registration still under way finishes first, so it is undone too
			if (tthread != null) tthread.join();
			if (mySensorManager != null) mySensorManager.unregisterListener(mSensorEventListener);
			// Cleared so a later sensor_start registers again.
			mySensorManager = null;
		}
		catch (Exception e){
			
		}
	}
}
