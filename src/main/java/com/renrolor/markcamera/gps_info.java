/*
 * Tracks the device position from the GPS and network providers, counts satellites, and turns the
 * current coordinates into a short address string, all held in static fields. process_gps_info is
 * the entry point: it registers listeners once through initial_sub, then starts a background pass
 * that picks either the GPS fix or a recent network fix and hands off to a low-priority geocoding
 * thread. That thread queries a pool of Geocoder objects and, when they give nothing usable, falls
 * back to a cache of address and coordinate pairs that is loaded from and saved to settings.
 * Listener looper threads and worker threads share every field. remove_gps_info saves the cache,
 * resets the fields and unregisters the listeners, so a later initial_sub starts from scratch.
 */
package com.renrolor.markcamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class gps_info {
    /**
     * When true, location_address receives diagnostic text instead of an address, and rebuilding
     * the geocoder pool triggers a short vibration.
     */
    static boolean show_debug_info = false;
    /**
     * Current coordinates returned by process_gps_info and geocoded by the address thread; the
     * info thread overwrites them with the network copy when the GPS fix is too weak.
     */
    static Double gps_lat = 22.61255, gps_lon = 120.29368;
    /**
     * Last network fix whose accuracy was at most 100 m; copied into gps_lat and gps_lon only when
     * calc_agps_limit_time allows it.
     */
    static Double gps_lat_agps = 22.61255, gps_lon_agps = 120.29368;
    /**
     * Address string the rest of the app reads; set to empty when there is no network or no
     * address is found.
     */
    static String location_address = "";
    /**
     * Accuracy starts at 9999 so the info thread's "now_accuracy <= 50" test fails until a real
     * fix arrives.
     */
    static float now_speed = 0f, now_accuracy = 9999f, now_bearing = 0f;
    static Double now_altitude = 0d;

    static float now_speed_agps = 0f, now_accuracy_agps = 9999f, now_bearing_agps = 0f;
    static Double now_altitude_agps = 0d;

    /**
     * Non-null means GPS registration is done; initial_sub skips it while set, and remove_gps_info
     * clears it.
     */
    static LocationManager locationManager = null;
    static LocationManager locationManager_agps = null;
    /**
     * Pool of Geocoder objects, rebuilt with five entries by the address thread.
     */
    static ArrayList<Geocoder> gc_list = new ArrayList<Geocoder>();
    /**
     * Counts initial_sub calls made while the GPS manager is null. With network on, the first call
     * (count 0) only registers the network provider and defers GPS to the next call; with no
     * network, GPS registers at once.
     */
    static int boot_gps_cnt = 0;

    /**
     * Satellites in view and used in the fix; the info thread compares inused with
     * CameraCaptureActivity.gps_inused_cnt to decide whether to trust GPS.
     */
    static int inview = 0, inused = 0;
    // the satellite callback and the two looper threads, so remove_gps_info can end them
    static GnssStatus.Callback gnss_callback = null;
    static HandlerThread gps_handler_thread = null, agps_handler_thread = null;

    /**
     * Registers each provider at most once, while its manager field is null; every failure is
     * swallowed so the caller goes on with old values. Before Android N satellite counts come from
     * the legacy GpsStatus listener, afterwards from a GnssStatus callback kept in gnss_callback.
     * Each provider delivers updates on its own HandlerThread looper, so the listeners run off the
     * caller's thread.
     */
    @SuppressLint("NewApi")
    public static void initial_sub(Context conx) {
        // The network state is read once and used for both the GPS deferral and the
        // network-provider decision.
        boolean iscon = CameraCaptureActivity.isNetworkConnected();
        try {
            if (locationManager == null) {
                if (boot_gps_cnt >=1 || !iscon) {
                    locationManager = (LocationManager) conx.getSystemService(Context.LOCATION_SERVICE);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        locationManager.addGpsStatusListener(onGpsStatusChange);
                    else
                        locationManager.registerGnssStatusCallback(gnss_callback = new GnssStatus.Callback() {

                            @Override
                            public void onStarted() {}

                            @Override
                            public void onStopped() {
                                // Counts drop to zero when the engine stops, so stale numbers
                                // cannot pass the inused threshold.
                                inview = 0;
                                inused = 0;
                            }

                            @Override
                            public void onFirstFix(int ttffMillis) {}

                            @Override
                            public void onSatelliteStatusChanged(GnssStatus status) {
                                try {
                                    inview = status.getSatelliteCount();

                                    // Recounted from zero on each status; for example 12
                                    // satellites with 7 usedInFix gives inview 12 and inused 7.
                                    inused = 0;
                                    for(int i=0; i<inview; i++)
                                    {
                                        if(status.usedInFix(i))
                                            inused++;
                                    }
                                } catch (Exception err) {inview = 0; inused = 0;}
                            }
                        });

                    // The thread is kept in a field so remove_gps_info can quit it; getLooper is
                    // called after start so a live looper is passed.
                    HandlerThread handlerThread = gps_handler_thread = new HandlerThread("gps_handler");
                    handlerThread.start();
                    Looper looper = handlerThread.getLooper();
                    // GPS updates come at most every 1000 ms and after at least 4 m of movement.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 4, gps_listener, looper);
                }
                // Incremented on every call while the manager is null, including the call that
                // registers, which is how the one-call deferral is counted.
                boot_gps_cnt++;
            }
        } catch (Exception err) {}
        try {
            // The network provider registers only while connected; minimum time and distance of 0
            // deliver every update.
            if (locationManager_agps == null && iscon) {
                locationManager_agps = (LocationManager) conx.getSystemService(Context.LOCATION_SERVICE);

                HandlerThread handlerThread = agps_handler_thread = new HandlerThread("agps_handler");
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                locationManager_agps.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, gps_listener_agps, looper);
            }
        } catch (Exception err) {}
    }

    /**
     * Returns the coordinates as they are at call time; the background pass started here may
     * switch them to the network fix only afterwards, so a result can lag by one call.
     */
    public static double[] process_gps_info(Context conx) {
        try {
            initial_sub(conx);
            get_info_sub();
        } catch (Exception err) {}
        return(new double[] {gps_lat, gps_lon});
    }

    /**
     * Legacy satellite counter: on every event it zeroes both counts, then re-walks
     * getGpsStatus(null); a null status or an exception leaves both at 0.
     */
    static final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            inview = 0;
            inused = 0;
            try {
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                if (gpsStatus != null) {
                    Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> sat = satellites.iterator();
                    while (sat.hasNext()) {
                        GpsSatellite satellite = sat.next();
                        if (satellite.usedInFix())
                            inused++;
                        inview++;
                    }
                }
            } catch (Exception err) {inview = 0; inused = 0;}
        }};

    static final GpsStatus.Listener onGpsStatusChange_agps = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {}};

    /**
     * Timestamp string of the last GPS fix, empty until one arrives; over_gps_refresh_time
     * measures its age.
     */
    static String gps_refresh_time = "";
    /**
     * Runs on the GPS handler looper and writes the shared coordinate and motion fields, which the
     * info thread reads without locking.
     */
    private static LocationListener gps_listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                try {
                    gps_refresh_time = tools.get_time_now(CameraCaptureActivity.main_context, 0);

                    gps_lat = location.getLatitude();
                    gps_lon = location.getLongitude();
                    // speed is converted from m/s to km/h
                    now_speed = location.getSpeed() * 60f * 60f / 1000f; now_accuracy = location.getAccuracy(); now_bearing = location.getBearing(); now_altitude = location.getAltitude();

                    // If the activity has no GPS text yet, it is flagged to process GPS info again
                    // so the first fix shows up.
                    if(CameraCaptureActivity.gps_string.trim().length() <= 0)
                        CameraCaptureActivity.force_process_gps_info = true;
                } catch (Exception err) {inused=0; inview=0;}
            }
        }

        // Disabling GPS zeroes the satellite counts, so the info thread stops taking the GPS
        // branch.
        public void onProviderDisabled(String provider) {inused=0; inview=0;}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Timestamp of the last accepted network fix; empty means none, which makes
     * calc_agps_limit_time return false.
     */
    static String agps_flag = "";
    private static LocationListener gps_listener_agps = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                // Fixes worse than 100 m are dropped entirely, so neither the timestamp nor the
                // coordinates change.
                if (location != null && location.getAccuracy() <= 100) {
                    agps_flag = tools.get_time_now(CameraCaptureActivity.main_context, 0);
                    gps_lat_agps = location.getLatitude(); gps_lon_agps = location.getLongitude();
                    // Each value goes to settings in its own synchronous commit on the network
                    // looper thread.
                    CameraCaptureActivity.settings.edit().putString("agps_flag", agps_flag).commit();
                    CameraCaptureActivity.settings.edit().putString("gps_lat_agps", String.valueOf(gps_lat_agps)).commit();
                    CameraCaptureActivity.settings.edit().putString("gps_lon_agps", String.valueOf(gps_lon_agps)).commit();

                    now_speed_agps = location.getSpeed() * 60f * 60f / 1000f; now_accuracy_agps = location.getAccuracy(); now_bearing_agps = location.getBearing(); now_altitude_agps = location.getAltitude();

                    if(CameraCaptureActivity.gps_string.trim().length() <= 0)
                        CameraCaptureActivity.force_process_gps_info = true;
                }
            } catch (Exception err) {}
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    static Thread tget_info_sub = null;
    /**
     * At most one info pass runs at a time: a new thread starts only when none exists or the
     * previous one has TERMINATED, otherwise the call does nothing.
     */
    public static void get_info_sub() {
        if(tget_info_sub == null) {
            tget_info_sub = new Thread(get_info_sub_thread());
            tget_info_sub.start();
        }
        else if(tget_info_sub.getState() == Thread.State.TERMINATED) {
            tget_info_sub = new Thread(get_info_sub_thread());
            tget_info_sub.start();
        }
    }

    /**
     * Chooses the position source in three steps. A good GPS fix (enough satellites used and
     * accuracy at most 50 m) is kept and geocoded. Otherwise a network fix no older than 60 s
     * replaces all six current values before geocoding. Otherwise the geocoding counters are reset
     * and the address is left unchanged.
     */
    public static Runnable get_info_sub_thread() {
        return new Runnable() {
            @Override
            public void run() {
            try {
                // For example, with gps_inused_cnt 4, inused 5 and accuracy 12 the GPS branch
                // runs; accuracy 60 moves on to the network check.
                if(inused >= CameraCaptureActivity.gps_inused_cnt && now_accuracy <= 50) {
                    if(over_gps_refresh_time())
                        now_speed = 0f;
                    get_now_location_address();
                }
                else if(calc_agps_limit_time()) {
                    // Accuracy, bearing and altitude come along with the coordinates, so the
                    // shared fields all describe the same fix.
                    gps_lat = gps_lat_agps; gps_lon = gps_lon_agps; now_speed = now_speed_agps; now_accuracy = now_accuracy_agps; now_bearing = now_bearing_agps; now_altitude = now_altitude_agps;

                    get_now_location_address();
                }
                else  {
                    // Resets the failure, search-range and repeat counters the address thread
                    // uses, so the next successful pass starts from its initial state.
                    Geocoder_break_cnt = 0;
                    search_range_cnt=1;
                    same_cnt = 0;

                    if(show_debug_info)
                        location_address = "inused/accuracy limit";

                    try {
                        // The lookup's result is discarded; only the call itself is made.
                        Geocoder pregeo = new Geocoder(CameraCaptureActivity.main_context, Locale.getDefault());
                        pregeo.getFromLocation(gps_lat, gps_lon, 5);

                    } catch (Exception err) {}
                }
            } catch (Exception err) {}
           }
        };
    }

    /**
     * Returns true only when a network fix timestamp exists, the network is connected and
     * tools.cal_timespan_second_sub between now and that timestamp is at most 60. For example a
     * span of 45 gives true and 90 gives false; any exception gives false.
     */
    public static boolean calc_agps_limit_time() {
        boolean return_flag = false;
        try {
            if(agps_flag.trim().length() > 0 && CameraCaptureActivity.isNetworkConnected()) {

                String now_time = tools.get_time_now(CameraCaptureActivity.main_context, 0);

                if (tools.cal_timespan_second_sub(tools.convert_string_calendar(now_time), tools.convert_string_calendar(agps_flag)) <= 60)
                    return_flag =  true;
                else
                    return_flag =  false;
            }
            else
                return_flag =  false;
        } catch (Exception err) {return_flag =  false;}

        return return_flag;
    }

    /**
     * Returns true when a GPS fix timestamp exists and the span from it to now is 5 or more; with
     * no fix yet it returns false.
     */
    public static boolean over_gps_refresh_time() {
        boolean return_flag = false;
        try {
            if(gps_refresh_time.trim().length() > 0) {

                String now_time = tools.get_time_now(CameraCaptureActivity.main_context, 0);

                if (tools.cal_timespan_second_sub(tools.convert_string_calendar(now_time), tools.convert_string_calendar(gps_refresh_time)) >= 5)
                    return_flag =  true;
                else
                    return_flag =  false;
            }
            else
                return_flag =  false;
        } catch (Exception err) {return_flag =  false;}

        return return_flag;
    }

    static Thread tget_now_location_address = null;
    /**
     * Same single-thread guard as get_info_sub; the geocoding thread runs at minimum priority.
     */
    public static void get_now_location_address() {
        if (tget_now_location_address == null) {
            tget_now_location_address =  new Thread(get_now_location_address_thread);
            tget_now_location_address.setPriority(Thread.MIN_PRIORITY);
            tget_now_location_address.start();
        } else if (tget_now_location_address.getState() == Thread.State.TERMINATED) {
            tget_now_location_address =  new Thread(get_now_location_address_thread);
            tget_now_location_address.setPriority(Thread.MIN_PRIORITY);
            tget_now_location_address.start();
        }
    }

    /**
     * First address accepted since the last reset, with "void" meaning none; "void" also makes the
     * next pass rebuild the geocoder pool.
     */
    static String avg_location_address = "void";
    /**
     * Counts repeats of avg_location_address: the first two repeats update location_address, and
     * after that a repeat leaves it unchanged.
     */
    static int same_cnt = 0;
    /**
     * Forces a pool rebuild on the next pass; the address thread clears it when it rebuilds.
     */
    static boolean force_gc_null = false;
    /**
     * Advanced after three straight failed passes and set back to 1 once 0.0002 times its value
     * reaches 0.001; elsewhere it appears only in debug text.
     */
    static int search_range_cnt = 1;
    /**
     * Parallel lists: index i of the name list pairs with "lat,lon" at index i of this one, most
     * recent first; any length mismatch clears both.
     */
    static ArrayList<String> rec_gc_value_name = new ArrayList<String>();
    static ArrayList<String> rec_gc_value_latlon = new ArrayList<String>();
    /**
     * Cache cap; rec_geocode drops entries past this index.
     */
    static int limit_array_size = 100;
    /**
     * Snapshot of the coordinates being geocoded, so rec_geocode stores the point that was looked
     * up even if a listener moves gps_lat meanwhile.
     */
    static double lat_temp = 0, lon_temp = 0;
    /**
     * A single shared Runnable instance, so debug_cnt and location_address_temp are fields reused
     * by every run and reset at the start of each pass.
     */
    public static Runnable get_now_location_address_thread = new Runnable() {
        // Stays -1 unless a geocoder list was parsed, then 0; 0 on success resets
        // search_range_cnt.
        int debug_cnt = -1;
        String location_address_temp = "";
        @Override
        public void run() {
        try {
            // Without network the address is cleared and avg_location_address goes back to "void"
            // before any geocoding is tried.
            if(!CameraCaptureActivity.isNetworkConnected()) {
                if(show_debug_info)
                    location_address = "no NetworkConnected";
                else
                    location_address = "";

                avg_location_address = "void";
                return;
            }
        } catch (Exception err1) {
            if(show_debug_info)
                location_address = "Catch fail : all - " + err1.getMessage();
            return;
        }

        try {
            // The pool is rebuilt after a reset, when it is empty, or on request; the
            // English-locale option chooses the locale of all five geocoders.
            if (avg_location_address.equals("void") || gc_list.size() <= 0 || force_gc_null) {
                force_gc_null = false;
                gc_list.clear();
                for (int i = 0; i < 5; i++) {

                    if(CameraCaptureActivity.location_address_locale_english) {
                        gc_list.add(new Geocoder(CameraCaptureActivity.main_context, Locale.ENGLISH));
                    } else {
                        gc_list.add(new Geocoder(CameraCaptureActivity.main_context, Locale.getDefault()));
                    }
                }

                if(show_debug_info)
                    CameraCaptureActivity.vt.vibrate(20);
            }
        } catch (Exception err) { if(show_debug_info) location_address = "Catch fail : start" ; }

        try {
            location_address_temp = "";
            debug_cnt = -1;
            lat_temp = gps_lat; lon_temp = gps_lon;
            // Keeps search_range_cnt in its cycle before the pass begins.
            if((0.0002*search_range_cnt) >= 0.001)
                search_range_cnt = 1;

            List<Address> laddress = null;

            // The cache is read from settings the first time either list is empty.
            if(rec_gc_value_name.size() <= 0 || rec_gc_value_latlon.size() <= 0)
                load_geo_array();

            // query each geocoder in turn, retrying a few rounds until one returns a result
            int break_cnt = 0;
            // Each round sleeps 100 ms, then asks each geocoder in order and stops at the first
            // non-null list, even an empty one. break_cnt runs 0 to 5 on failures and the seventh
            // round exits on 6 > 5, so there are at most seven rounds.
            while (true){
                try {
                    Thread.sleep(100);
                } catch (Exception err) {}

                for(int i=0; i<gc_list.size(); i++) {
                    try {
                        Geocoder.isPresent();
                        // Geocoder i asks for i + 1 results, so later geocoders in the pool ask
                        // for more results.
                        laddress = gc_list.get(i).getFromLocation(lat_temp, lon_temp, (i + 1));
                    } catch (Exception err) { }

                    if(laddress != null)
                        break;
                }

                if(break_cnt > 5 || laddress != null)
                    break;

                break_cnt++;
            }

            if(laddress != null) {
                try {
                    // debug_cnt becomes 0 only when parsing does not throw.
                    location_address_temp = get_grpc_string(laddress);
                    debug_cnt = 0;
                } catch (Exception err) {}
            }

            if(location_address_temp == null)
                location_address_temp = "";
        } catch (Exception err) {
            if (show_debug_info){
                location_address_temp = "Catch fail : list - " + err.getMessage();
                location_address = "Catch fail : list - " + err.getMessage();
            }
        }

        try {
            // A blank result, or one starting with the nullFeatureName marker, counts as a failed
            // pass.
            if(location_address_temp.trim().length() <= 0 || location_address_temp.indexOf("nullFeatureName") == 0) {
                // no usable geocoder result: fall back to a cached address within 100 m
                String location_address_temp_temp = location_address_temp;
                location_address_temp = get_geocode(100.0);

                if(location_address_temp.trim().length() > 0)
                {
                    if(show_debug_info) {
                        location_address = "rec : " + String.valueOf(gps_info.rec_gc_value_name.size())
                                + " " + String.valueOf(gps_info.search_range_cnt) + "/" + String.valueOf(debug_cnt) + " "
                                + String.valueOf(gps_info.Geocoder_break_cnt) + " "
                                + location_address_temp + "-" + location_address_temp_temp;
                    }
                    else
                        location_address = location_address_temp;
                }
                else {
                    if(show_debug_info)
                        location_address = "void : " + String.valueOf(gps_info.rec_gc_value_name.size())
                                + " " + String.valueOf(gps_info.search_range_cnt) + "/" + String.valueOf(debug_cnt) + " "
                                + String.valueOf(gps_info.Geocoder_break_cnt) + " "
                                + location_address_temp_temp;
                    else
                        location_address = "";
                }

                // The failure resets the baseline, which also forces a pool rebuild next time, and
                // adds to the consecutive-failure count.
                avg_location_address = "void";
                Geocoder_break_cnt++;
            }
            else {
                // A usable result goes to the front of the cache with the snapshot coordinates,
                // and the failure count restarts.
                rec_geocode(location_address_temp);
                Geocoder_break_cnt = 0;
                if(debug_cnt == 0)
                    search_range_cnt = 1;
                // The baseline is set only while it is "void"; a later different address is shown
                // but does not replace it.
                if (avg_location_address.equals("void")) {
                    avg_location_address = location_address_temp;

                    if(show_debug_info) {
                        location_address = "avg_location_address 1st : " + String.valueOf(gps_info.rec_gc_value_name.size())+ " " + String.valueOf(gps_info.search_range_cnt) + "/" + String.valueOf(debug_cnt);
                    }
                    same_cnt = 0;
                } else {
                    if (avg_location_address.equals(location_address_temp) || avg_location_address.equals("void")) {
                        if (same_cnt >= 2) {
                            if (show_debug_info)
                                location_address = "unknow fix : " + location_address_temp + " " + String.valueOf(gps_info.rec_gc_value_name.size()) + " "+ String.valueOf(gps_info.search_range_cnt) + "/" + String.valueOf(debug_cnt);
                        } else {
                            if (show_debug_info)
                                location_address = "unknow : " + location_address_temp + ", " + avg_location_address + ", " + String.valueOf(gps_info.rec_gc_value_name.size()) + " " + String.valueOf(gps_info.search_range_cnt) + "/" + String.valueOf(debug_cnt) + " " + String.valueOf(same_cnt);
                            else
                                location_address = location_address_temp;
                            same_cnt++;
                        }
                    } else {
                        if (show_debug_info)
                            location_address = String.valueOf(gps_info.rec_gc_value_name.size()) + " " + String.valueOf(gps_info.search_range_cnt) + "/" + String.valueOf(debug_cnt) + " " + location_address_temp;
                        else
                            location_address = location_address_temp;
                    }
                }
            }
        } catch (Exception err) {
                if(show_debug_info)
                    location_address = "Catch fail : all - " + err.getMessage();
                return;
        }

        try {
            // Three straight failed passes advance search_range_cnt once and restart the count.
            if(Geocoder_break_cnt >= 3) {
                Geocoder_break_cnt = 0;
                search_range_cnt++;
            }
        } catch (Exception err) {}
    }};

    /**
     * Consecutive failed geocoding passes; success and the info thread's weak-fix branch reset it.
     */
    static int Geocoder_break_cnt = 0;
    /**
     * Picks the address part named by CameraCaptureActivity.location_address, walking the results
     * in order and stopping at the first non-blank value that does not start with the marker. In
     * FeatureName mode it also collects a fallback from the first result that yields one: the
     * first non-blank address line, else the admin area, else the country name. When nothing
     * usable is found it returns that fallback ("insert-" prefixed in debug mode); an unknown
     * setting yields an empty string.
     */
    private static String get_grpc_string(List<Address> laddress) {
        String location_address_temp = "";
        String location_address_void_temp = "";
        try {
            if(laddress != null) {
                for(int k=0; k<laddress.size(); k++) {
                    Address agc = null;
                    try {
                        if (laddress.get(k) != null)
                            agc = laddress.get(k);
                    } catch (Exception err){}

                    try {
                        if(agc != null) {
                            if (CameraCaptureActivity.location_address.equals("AddressLine")) {
                                int aindex = -1;
                                try {
                                    aindex = agc.getMaxAddressLineIndex();
                                } catch (Exception err) {}

                                // Takes the first non-blank address line; when
                                // getMaxAddressLineIndex fails, aindex stays -1 and the loop does
                                // not run.
                                for(int i=0; i<(aindex+1); i++) {
                                    try {
                                        location_address_temp = agc.getAddressLine(i);
                                    } catch (Exception err) {}

                                    if(location_address_temp == null)
                                        location_address_temp = "";

                                    if(location_address_temp.trim().length() > 0)
                                        break;
                                }
                            } else if (CameraCaptureActivity.location_address.equals("AdminArea")) {
                                location_address_temp = agc.getAdminArea();
                            } else if (CameraCaptureActivity.location_address.equals("CountryName")) {
                                location_address_temp = agc.getCountryName();
                            } else if (CameraCaptureActivity.location_address.equals("CountryCode")) {
                                location_address_temp = agc.getCountryCode();
                            } else if (CameraCaptureActivity.location_address.equals("FeatureName")) {
                                try {
                                    location_address_temp = agc.getFeatureName();
                                } catch (Exception err) {}

                                // a feature name that is only a postal code, house number or "unnamed road" is marked as unusable
                                try {
                                    if(location_address_temp != null) {
                                        if ((location_address_temp.equals(agc.getPostalCode())
                                                || location_address_temp.equals(agc.getSubThoroughfare()))
                                                || location_address_temp.toLowerCase().equals("unnamed road")) {
                                            location_address_temp = "nullFeatureName-";

                                            try {
                                                location_address_temp += agc.getFeatureName();
                                            } catch (Exception err) {}
                                        }
                                    }
                                } catch (Exception err) {}

                                // The fallback is filled only while it is still blank, so the
                                // first result that yields one wins.
                                if(location_address_void_temp.trim().length() <= 0) {
                                    int aindex = -1;
                                    try {
                                        aindex = agc.getMaxAddressLineIndex();
                                    } catch (Exception err) {}

                                    for (int i = 0; i < (aindex + 1); i++) {
                                        try {
                                            location_address_void_temp = agc.getAddressLine(i);
                                        } catch (Exception err) {}

                                        if (location_address_void_temp == null)
                                            location_address_void_temp = "";

                                        if (location_address_void_temp.trim().length() > 0)
                                            break;
                                    }
                                }

                                if(location_address_void_temp.trim().length() <= 0) {
                                    try {
                                        location_address_void_temp = agc.getAdminArea();
                                    } catch (Exception err) {}
                                }

                                if(location_address_void_temp.trim().length() <= 0) {
                                    try {
                                        location_address_void_temp = agc.getCountryName();
                                    } catch (Exception err) {}
                                }
                            } else if (CameraCaptureActivity.location_address.equals("Locality")) {
                                location_address_temp = agc.getLocality();
                            } else if (CameraCaptureActivity.location_address.equals("Premises")) {
                                location_address_temp = agc.getPremises();
                            } else if (CameraCaptureActivity.location_address.equals("PostalCode")) {
                                location_address_temp = agc.getPostalCode();
                            } else if (CameraCaptureActivity.location_address.equals("SubAdminArea")) {
                                location_address_temp = agc.getSubAdminArea();
                            } else if (CameraCaptureActivity.location_address.equals("SubLocality")) {
                                location_address_temp = agc.getSubLocality();
                            } else if (CameraCaptureActivity.location_address.equals("SubThoroughfare")) {
                                location_address_temp = agc.getSubThoroughfare();
                            } else if (CameraCaptureActivity.location_address.equals("Thoroughfare")) {
                                location_address_temp = agc.getThoroughfare();
                            }
                        }
                    } catch (Exception err0) {
                        try {if(show_debug_info) location_address_temp = "catch fail - get_grpc_string";} catch (Exception err1) {}
                    }

                    if(location_address_temp == null)
                        location_address_temp = "";

                    // A value carried over from an earlier result counts if the current result
                    // does not overwrite it.
                    try {if(location_address_temp.trim().length() > 0 && location_address_temp.indexOf("nullFeatureName") != 0) break;} catch (Exception err) {}
                }
            }

            if(location_address_temp == null)
                location_address_temp = "";

            // A marker result is replaced by the fallback, which may be empty and then makes the
            // caller treat the pass as failed.
            if(location_address_temp.trim().length() <= 0 || location_address_temp.indexOf("nullFeatureName") == 0) {
                if(location_address_void_temp == null)
                    location_address_void_temp = "";

                if(show_debug_info)
                    location_address_temp = "insert-" + location_address_void_temp;
                else
                    location_address_temp = location_address_void_temp;
            }
        } catch (Exception err1) {}
        return location_address_temp;

    }

    /**
     * Moves or adds the address to the front, so each name appears once. For example ["A","B"]
     * with "B" becomes ["B","A"], and B's coordinates are replaced by the current snapshot.
     */
    public static void rec_geocode(String location_address_temp) {
        try {
            if(rec_gc_value_name.size() != rec_gc_value_latlon.size())
            {
                rec_gc_value_name.clear(); rec_gc_value_latlon.clear();
            }
        } catch (Exception err) {}

        // most recently used address is kept at the front
        try {
            int search_index = rec_gc_value_name.indexOf(location_address_temp);
            if (search_index == -1) {
                rec_gc_value_name.add(0, location_address_temp);
                rec_gc_value_latlon.add(0, String.valueOf(lat_temp) + "," + String.valueOf(lon_temp));
            } else {
                rec_gc_value_name.remove(search_index);
                rec_gc_value_latlon.remove(search_index);
                rec_gc_value_name.add(0, location_address_temp);
                rec_gc_value_latlon.add(0, String.valueOf(lat_temp) + "," + String.valueOf(lon_temp));
            }
        } catch (Exception err) {}

        try {
            // Removes from the end so the remaining indexes stay valid and both lists shrink
            // together to 100.
            if (rec_gc_value_name.size() > limit_array_size) {
                for (int i = rec_gc_value_name.size() - 1; i >= limit_array_size; i--) {
                    rec_gc_value_name.remove(i);
                    rec_gc_value_latlon.remove(i);
                }
            }
        } catch (Exception err) {}
    }

    /**
     * Scans the cache from the most recent entry and returns the first name whose stored point
     * lies closer than limit_meter to the live gps_lat and gps_lon; malformed entries are skipped,
     * and no match gives an empty string.
     */
    public static String get_geocode(double limit_meter) {
        String location_address_temp = "";

        try {
            if(rec_gc_value_name.size() != rec_gc_value_latlon.size())
            {
                rec_gc_value_name.clear(); rec_gc_value_latlon.clear();
            }
        } catch (Exception err) {}

        try {
            for (int i = 0; i < rec_gc_value_latlon.size(); i++) {
                try {
                    String[] latlon_temp = rec_gc_value_latlon.get(i).split(",");
                    if (latlon_temp.length == 2) {
                        double meter = distFrom(Double.valueOf(latlon_temp[0]), Double.valueOf(latlon_temp[1]), gps_lat, gps_lon);
                        if (meter < limit_meter) {
                            location_address_temp = rec_gc_value_name.get(i);
                            break;
                        }
                    }
                } catch (Exception err) {}
            }
        } catch (Exception err) {}
        return location_address_temp;
    }

    // haversine distance in meters
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double dist = 0;
        try {
            // Mean Earth radius in meters. Two points 0.001 degrees of latitude apart give dLat of
            // about 1.745e-5 rad and about 111 m, just outside the 100 m cache radius.
            double earthRadius = 6371000;

            double dLat = Math.toRadians(lat2-lat1);

            double dLng = Math.toRadians(lng2-lng1);

            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))

                    * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);

            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

            // Any exception leaves the distance at 0, which get_geocode would treat as a match.
            dist = earthRadius * c;
        } catch (Exception err) {}

        return dist;
    }


    /**
     * Rebuilds the cache from settings, where each line is "name;;;;lat,lon"; a line that does not
     * split into exactly two parts, including a name containing ";;;;", is skipped.
     */
    public static void load_geo_array() {
        try {
            rec_gc_value_name.clear(); rec_gc_value_latlon.clear();
        } catch (Exception err) {}

        try {
            String[] geocode_temp_split = CameraCaptureActivity.get_settings("rec_geocode").split("\n");

            for(int i=0; i<geocode_temp_split.length; i++) {
                String[] geocode_temp_split_split = geocode_temp_split[i].split(";;;;");
                if(geocode_temp_split_split.length == 2) {
                    rec_gc_value_name.add(geocode_temp_split_split[0]);
                    rec_gc_value_latlon.add(geocode_temp_split_split[1]);
                }
            }
        } catch (Exception err) {}
    }

    /**
     * Writes the cache in the format load_geo_array reads, but only when both lists have the same
     * non-zero length, so an empty cache never overwrites the stored one.
     */
    public static void save_geo_array() {
        try {
            if(rec_gc_value_name.size() == rec_gc_value_latlon.size() && rec_gc_value_name.size() > 0) {
                String save_temp = "";
                for (int i = 0; i < rec_gc_value_name.size(); i++) {
                    try {
                        save_temp += rec_gc_value_name.get(i) + ";;;;" + rec_gc_value_latlon.get(i) + "\n";
                    } catch (Exception err) {}
                }

                CameraCaptureActivity.put_settings("rec_geocode", save_temp);
            }
        } catch (Exception err) {}
    }

    /**
     * Saves the cache first, then resets the shared fields and unregisters. Coordinates are set to
     * 9999, outside any valid range, and boot_gps_cnt goes back to 0 so the next initial_sub
     * applies the deferral again. Network fix values and agps_flag are kept, so a network fix
     * under 60 s old can still be used afterwards. Each removal has its own try, so one failure
     * does not skip the rest, and both legacy and GNSS removal are attempted on any version.
     */
    @SuppressLint("NewApi")
    public static void remove_gps_info() {
        save_geo_array();
        inview = 0; inused = 0; now_speed = 0f; now_accuracy = 9999f; now_bearing = 0f; now_altitude = 0d; search_range_cnt = 1; avg_location_address = "void"; location_address = ""; gps_lat = 9999d; gps_lon = 9999d;
        boot_gps_cnt = 0;
        try {
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(gps_listener);
                } catch (Exception err) {}
                try {
                    locationManager.removeGpsStatusListener(onGpsStatusChange);
                } catch (Exception err) {}
                try {
                    locationManager.unregisterGnssStatusCallback(gnss_callback);
                } catch (Exception err) {}
                try {
                    gps_handler_thread.quit();
                } catch (Exception err) {}
            }
        } catch (Exception err) {}
        try {
            // Clearing the managers lets initial_sub register again on its next call.
            locationManager = null;
        } catch (Exception err) {}

        try {
            if (locationManager_agps != null) {
                locationManager_agps.removeUpdates(gps_listener_agps);
                agps_handler_thread.quit();
            }
        } catch (Exception err) {}
        try {
            locationManager_agps = null;
        } catch (Exception err) {}
    }
}
