/*
 * Wraps ActivityManager memory queries, reporting total and available memory in whole megabytes
 * and passing on the lowMemory flag. Each query refreshes one shared MemoryInfo instance, and -1
 * or false is returned when the query throws.
 */
package com.renrolor.markcamera;

import android.app.ActivityManager;
import android.content.Context;

//-------------------------check_memory_status--------------------------------------
public class check_memory_status {
    /**
     * Reused by every query, so each call overwrites the values the previous one read.
     */
    ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
    ActivityManager  activityManager=null;
    public check_memory_status(Context conx){
        activityManager = (ActivityManager)conx.getSystemService(Context.ACTIVITY_SERVICE);
    }
    public long memory_total(){
        long totalMegs =-1;
        try{
            activityManager.getMemoryInfo(mi);
            // Example: 3221225472 bytes / 1048576 = 3072 MB; any fraction of a megabyte is
            // dropped.
            totalMegs = mi.totalMem / 1048576L;
        }catch(Exception e){}
        return totalMegs;
    }
    public long memory_available(){
        long availableMegs=-1;
        try{
            activityManager.getMemoryInfo(mi);
            availableMegs = mi.availMem / 1048576L;
        }catch(Exception e){}
        return availableMegs;
    }
    public boolean memory_low(){
        boolean lowMegs=false;
        try{
            activityManager.getMemoryInfo(mi);
            lowMegs = mi.lowMemory;
        }catch(Exception e){}
        return lowMegs;
    }
}
//-------------------------check_memory_status--------------------------------------
