/*
 * Static Android helpers for the rest of the app. They cover detecting the foreground app,
 * querying installed packages, minute-based time windows and durations, posting notifications,
 * toasts, status-bar control, opening an image file, screen and navigation-bar sizes, YUV-to-RGB
 * conversion, size formatting, locale, CPU info and the device id. The only shared state is two
 * cached system managers: usageStatsManager is filled on the first foreground query, and
 * notificationManager is filled by notify and cleared by bus_notify_cancel. Most methods swallow
 * exceptions and return a default such as "", 0, -1, false or null, so callers see a fallback
 * value rather than an error. cal_time_inside_sub, convert_millis_to_hour_minute_second,
 * intent_open_image and getNavigationBarSize each build on other helpers here.
 */
package com.renrolor.markcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class tools {
    /**
     * Cached on the first foreground query on Lollipop or later and never reset, so the Context
     * passed on that first call supplies the service for the rest of the process.
     */
    static UsageStatsManager usageStatsManager = null;
    /**
     * Set lazily by notify and set back to null by bus_notify_cancel; while it is null,
     * bus_notify_cancel cancels nothing.
     */
    static NotificationManager notificationManager = null;

    /**
     * Returns the package of the most recent ACTIVITY_RESUMED usage event on Lollipop and later,
     * or the top task's package on older releases; any exception leaves the empty string.
     */
    static public String getForegroundProcess_name(Context context) {

        // 取得目前正在執行的應用程式名稱
        String runningPackage = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                // for later 5.0 device
                if (usageStatsManager == null)
                    usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

                if (usageStatsManager != null) {
                    // The query spans 100000 ms (100 s) before now to 2 s after, so an app that
                    // came to the front more than 100 seconds ago leaves no resumed event in this
                    // window.
                    UsageEvents usageEvents = usageStatsManager.queryEvents(System.currentTimeMillis() - 100000L, System.currentTimeMillis() + 2000L);
                    if (usageEvents != null) {
                        UsageEvents.Event currentEvent = new UsageEvents.Event();

                        // Every ACTIVITY_RESUMED event overwrites currentEvent, so the last one
                        // read is the one returned.
                        while (usageEvents.hasNextEvent()) {
                            // A fresh Event is needed on each pass because getNextEvent fills the
                            // object it is given; reusing one object would let currentEvent be
                            // overwritten by later non-resumed events.
                            UsageEvents.Event event = new UsageEvents.Event();
                            usageEvents.getNextEvent(event);
                            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                                currentEvent = event;
                            }
                        }

                        runningPackage = currentEvent.getPackageName();
                    }
                }
            } catch (Exception e) {

            }
        } else {
            // for older device
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Asking for one task returns only the top one; an empty list makes get(0) throw,
                // which the catch turns into an empty result.
                final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo task = tasks.get(0);
                runningPackage = task.topActivity.getPackageName();
            } catch (Exception ex) {
            }
        }
        return runningPackage;
    }

    /**
     * Falls back to the package name itself when the package is unknown, or when the label is not
     * a String and the cast throws.
     */
    static public String convert_packagename_appname(String packagename, Context applicationcontext) {
        String app_name = packagename;
        try {
            PackageManager pm = applicationcontext.getPackageManager();
            final ApplicationInfo ai = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            app_name = (String) pm.getApplicationLabel(ai);
        } catch (Exception e) {

        }
        return app_name;
    }

    /**
     * True exactly when getPackageInfo finds the package; only NameNotFoundException is caught, so
     * other exceptions reach the caller.
     */
    static public boolean checkForInstalledApp(Context ctx, String pkgName) {
        boolean is_exist = false;
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, 0);
            is_exist = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return is_exist;
    }

    /**
     * Returns "0" when the package is not installed.
     */
    static public String getAppVersionName(Context ctx, String pkgName) {
        String version_name = "0";
        try {
            PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            version_name = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version_name;
    }

    /**
     * Returns 0 when the package is not installed.
     */
    static public int getAppVersionCode(Context ctx, String pkgName) {
        int version_code = 0;
        try {
            PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            version_code = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version_code;
    }

    /**
     * True when the current time falls between the start and the end, with the end excluded. When
     * before_hour > after_hour the window crosses midnight. Once today's end has passed, the end
     * moves to tomorrow; before it, the start moves to yesterday. Example: 22:00–06:00 at 23:30
     * moves the end to 06:00 tomorrow, and at 01:00 the start to 22:00 yesterday: both give true.
     */
    static public boolean cal_time_inside_sub(int before_hour, int before_minute, int after_hour, int after_minute) {
        boolean return_flag = false;
        try {
            Calendar cal_now = Calendar.getInstance();

            // Only hour and minute are replaced, so both boundaries keep today's date and the
            // seconds of the moment they were built, a few milliseconds after cal_now.
            Calendar cal_temp1 = Calendar.getInstance();
            cal_temp1.set(Calendar.HOUR_OF_DAY, before_hour);
            cal_temp1.set(Calendar.MINUTE, before_minute);

            Calendar cal_temp2 = Calendar.getInstance();
            cal_temp2.set(Calendar.HOUR_OF_DAY, after_hour);
            cal_temp2.set(Calendar.MINUTE, after_minute);

            // Only the hours decide whether the window crosses midnight; equal hours are treated
            // as a same-day window.
            if (before_hour > after_hour) {
                if (cal_timespan_minutes_sub(cal_now, cal_temp2) >= 0) {
                    cal_temp2.add(Calendar.HOUR_OF_DAY, 24);
                } else {
                    cal_temp1.add(Calendar.HOUR_OF_DAY, -24);
                }
            }

            // The boundaries trail cal_now by a few milliseconds, and integer division truncates
            // toward zero, so that lag rounds to 0 minutes. Example: at exactly 06:00 with an end
            // of 06:00, the difference is about -3 ms, which gives 0, so the end is excluded; at
            // 05:59 it is -60003 ms, which gives -1, so the time is inside.
            if (cal_timespan_minutes_sub(cal_now, cal_temp1) >= 0 && cal_timespan_minutes_sub(cal_now, cal_temp2) < 0)
                return_flag = true;
        } catch (Exception e) {

        }
        return return_flag;
    }

    /**
     * Returns stime1 minus stime2 in whole minutes, truncated toward zero: -90 s gives -1 and -59
     * s gives 0. A failure such as a null argument also returns -1, the same value as a real
     * difference of minus one minute.
     */
    static public int cal_timespan_minutes_sub(Calendar stime1, Calendar stime2) {
        int minutes = -1;
        try {
            long millis = stime1.getTimeInMillis() - stime2.getTimeInMillis();
            // The cast applies to the seconds count before the division by 60, so spans beyond
            // about 2^31 seconds (roughly 68 years) wrap around.
            minutes = (int) (millis / 1000) / 60;
        } catch (Exception e) {

        }
        return minutes;
    }

    /**
     * Same as the minute version but stops at whole seconds, truncated toward zero; -1 on failure.
     */
    static public int cal_timespan_second_sub(Calendar stime1, Calendar stime2) {
        int second = -1;
        try {
            long millis = stime1.getTimeInMillis() - stime2.getTimeInMillis();
            second = (int) (millis / 1000);
        } catch (Exception e) {

        }
        return second;
    }

    /**
     * Parses the same pattern that get_time_now writes for format 0, using the default locale and
     * time zone; returns null when parsing fails.
     */
    static public Calendar convert_string_calendar(String sdatetime) {
        Calendar return_Calendar = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date dt = sdf.parse(sdatetime);
            return_Calendar = Calendar.getInstance();
            return_Calendar.setTime(dt);
        } catch (Exception e) {

        }
        return return_Calendar;
    }

    /**
     * The input is in milliseconds. Example: 3725000 gives 3725 s, so hour 1, minute 2 and second
     * 5, and the result "01:02:05"; 65000 gives "01:05", because the hour is shown only when it is
     * above zero.
     */
    static public String convert_millis_to_hour_minute_second(int millis_time) {
        String now_time = "";
        try {
            int ctime = millis_time / 1000;
            int hour = ctime / 60 / 60;
            int minute = (ctime - hour * 60 * 60) / 60;
            int second = (ctime - hour * 60 * 60) % 60;
            if (hour > 0)
                now_time = padleft_string(String.valueOf(hour), 2, '0') + ":";
            now_time = now_time + padleft_string(String.valueOf(minute), 2, '0') + ":" + padleft_string(String.valueOf(second), 2, '0');
        } catch (Exception e) {

        }
        return now_time;
    }

    /**
     * Format 0 gives a full date-time, 1 the time only and 2 a compact digits-only stamp; any
     * other code returns "".
     */
    static public String get_time_now(Context applicationcontext , int datetime_format) {
        String return_string = "";
        try {
            if (datetime_format == 0) {
                SimpleDateFormat date_time_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                return_string = date_time_format.format(Calendar.getInstance().getTime());
            } else if (datetime_format == 1) {
                SimpleDateFormat date_time_format = new SimpleDateFormat("HH:mm:ss");
                return_string = date_time_format.format(Calendar.getInstance().getTime());
            } else if (datetime_format == 2) {
                SimpleDateFormat date_time_format = new SimpleDateFormat("yyyyMMddHHmmss");
                return_string = date_time_format.format(Calendar.getInstance().getTime());
            }
        } catch (Exception e) {

        }
        return return_string;
    }

    /**
     * Calls the hidden StatusBarManager method through reflection; the method is named collapse up
     * to API 16 and collapsePanels after it. Any failure is silently ignored.
     */
    static public void collapse_statusbar(Context applicationcontext) {
        String method_temp = "collapsePanels";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            method_temp = "collapse";
        }
        try {
            Object sbservice = applicationcontext.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showsb = statusbarManager.getMethod(method_temp);
            showsb.invoke(sbservice);
        } catch (Exception e) {
        }
    }


    /**
     * An instance method, unlike the rest, so it needs a tools object; from API 17 the method is
     * expandNotificationsPanel.
     */
    public void expand_statusbar(Context applicationcontext) {
        try {
            Object sbservice = applicationcontext.getSystemService("statusbar");
            Method showsb;

            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                showsb = statusbarManager.getMethod("expandNotificationsPanel");
            } else {
                showsb = statusbarManager.getMethod("expand");
            }
            showsb.invoke(sbservice);
        } catch (Exception e) {
        }
    }

    /**
     * Pads on the left with spaces through String.format and then turns every space into
     * replace_char, spaces inside org_string included. Example: ("7", 2, '0') gives " 7", then
     * "07"; "123" with width 2 stays "123". A negative count pads on the right, and zero makes the
     * format invalid, so "" is returned.
     */
    static public String padleft_string(String org_string, int digital_cnt, char replace_char) {
        String return_string = "";
        try {
            return_string = (String.format("%" + String.valueOf(digital_cnt) + "s", org_string).replace(' ', replace_char));
        } catch (Exception e) {
        }
        return return_string;
    }

    /**
     * target must be a Service, since both actions use getService. Posting again with the same
     * noti_id replaces the earlier notification.
     */
    static public void notify(Context applicationcontext, Class target, String message, String ext_message ,int noti_id) {
        try {
            Intent intent1 = new Intent(applicationcontext, target);

            intent1.putExtra("REQ_service", "bus_button1");
            // The two PendingIntents differ only in their extras, which PendingIntent matching
            // ignores, so the distinct request codes 0 and 1 keep them from collapsing into one.
            // FLAG_ONE_SHOT lets each be sent only once.
            PendingIntent pIntent1 = PendingIntent.getService(applicationcontext, 0, intent1, PendingIntent.FLAG_ONE_SHOT);

            Intent intent2 = new Intent(applicationcontext, target);
            intent2.putExtra("REQ_service", "bus_button2");
            PendingIntent pIntent2 = PendingIntent.getService(applicationcontext, 1, intent2, PendingIntent.FLAG_ONE_SHOT);

            Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
            bigStyle.bigText(message + "\n" + ext_message);

            Notification noti = new Notification.Builder(applicationcontext)
                    .setContentTitle("Active Bus").setContentText(message).setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(applicationcontext.getResources(), R.drawable.ic_launcher))
                    .setStyle(bigStyle)
                    .setOngoing(false)
                    .addAction(-1, "新增", pIntent1).addAction(-1, "停止", pIntent2).build();


            // Cached here so that bus_notify_cancel can reach the same manager later.
            if (notificationManager == null)
                notificationManager = (NotificationManager) applicationcontext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(noti_id, noti);
        } catch (Exception e) {

        }
    }

    /**
     * cancelAll removes every notification of this app, not only those posted by notify, and then
     * clears the cache.
     */
    static public void bus_notify_cancel() {
        try {
            if (notificationManager != null)
                notificationManager.cancelAll();
            notificationManager = null;
        } catch (Exception e) {

        }
    }

    /**
     * Posting to the main looper lets callers on any thread show the toast.
     */
    static public void show_toast(final Context conx, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(conx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * NEW_TASK is required to start an activity from a non-Activity context; the launch runs on
     * the main thread, and errors are ignored.
     */
    static public void force_home(final Context conx) {
        Handler handler_sp = new Handler(Looper.getMainLooper());
        handler_sp.post(new Runnable() {
            public void run() {
                try {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    conx.startActivity(startMain);
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Returns the process name of the first activity that resolves an image ACTION_PICK, in the
     * order the PackageManager lists them, or "" if none resolves.
     */
    static public String get_default_open_app_name(Context con) {
        String aname = "";
        try {
            Intent mainIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            mainIntent.setType("image/*");
            List<ResolveInfo> pkgAppsList = con.getPackageManager().queryIntentActivities( mainIntent, PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo infos:pkgAppsList)
            {
                aname = infos.activityInfo.processName;
                break;
            }
        } catch (Exception e) {

        }
        return aname;
    }

    /**
     * The package stored by the previous call pins the viewer; when it is empty or cannot view the
     * file, the system picks one. The lookup runs after startActivity, so a new value affects only the next call.
     */
    static public void intent_open_image(Context con, String file_string) {
        try {
            SharedPreferences settings = con.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            String aname = settings.getString("default_image_app_name", "");

            // String concatenation turns a null path into the literal text "null" instead of
            // throwing here.
            Uri uri_string = Uri.fromFile(new File(file_string + "").getAbsoluteFile());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mime = "*/*";
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(mimeTypeMap.getFileExtensionFromUrl(uri_string.toString()))) {
                mime = mimeTypeMap.getMimeTypeFromExtension(mimeTypeMap.getFileExtensionFromUrl(uri_string.toString()));
            }
            intent.setDataAndType(uri_string, mime);


            if (aname.trim().length() > 0)
                intent.setPackage(aname);
            try {
                con.startActivity(intent);
            } catch (Exception e) {
                // the stored app cannot view it: the system picks, and the stored app is renewed below
                intent.setPackage(null);
                con.startActivity(intent);
            }

            aname = get_default_open_app_name(con);
            // commit writes synchronously, so the stored name is on disk before the method
            // returns.
            settings.edit().putString("default_image_app_name", aname).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Same test as checkForInstalledApp, but through getApplicationInfo.
     */
    static public boolean isAppInstalled(Context context, String packageName) {
        boolean return_flag = false;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return_flag = true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return return_flag;
    }

    /**
     * Index 0 is the width and index 1 the height of the app's usable display area, not the full
     * physical screen.
     */
    static public int[] get_display_size(Activity activity) {
        int[] display_size = new int[2];
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        display_size[0] = size.x;
        display_size[1] = size.y;
        return display_size;
    }

    static public boolean hasNavBar(Resources resources) {
        boolean return_flag = false;
        try {
            // The framework bool is looked up by name; getIdentifier returns 0 when it is absent,
            // which leaves false.
            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                return_flag = resources.getBoolean(id);
            }
        } catch (Exception e) {

        }
        return return_flag;
    }

    /**
     * Compares the usable and real sizes, checking the right edge first. Example: real 1080x1920
     * and usable 1080x1794 give (1080, 126) for a bottom bar; real 1920x1080 and usable 1794x1080
     * give (126, 1080) for a right bar. Equal sizes give (0, 0).
     */
    static public Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        try {
            if (appUsableSize.x < realScreenSize.x) {
                return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
            }

            // navigation bar at the bottom
            if (appUsableSize.y < realScreenSize.y) {
                return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
            }
        }catch (Exception e) {

        }

        // navigation bar is not present
        return new Point();
    }

    static public Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        }catch (Exception e){

        }
        return size;
    }

    /**
     * Uses getRealSize from API 17, hidden getRawWidth and getRawHeight through reflection on API
     * 14 to 16, and leaves (0, 0) below that.
     */
    static public Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (IllegalAccessException e) {

                } catch (InvocationTargetException e) {

                } catch (NoSuchMethodException e) {

                }
            }
        }catch (Exception e) {

        }

        return size;
    }

    /**
     * Converts a YUV frame into RGBA bytes, four per pixel, so 640x480 yields 1228800 bytes. A new
     * RenderScript context is created and destroyed on each call, and null is returned on failure.
     */
    static public byte[] yuv_to_rgb(Context conx, byte[] yuv_data , int yuv_width , int yuv_height)
    {
        byte[] rgb_array = null;
        try {
            Bitmap bmout = Bitmap.createBitmap(yuv_width, yuv_height, Bitmap.Config.ARGB_8888);

            RenderScript rs = RenderScript.create(conx);
            ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = android.renderscript.ScriptIntrinsicYuvToRGB
                    .create(rs, android.renderscript.Element.U8_4(rs));

            // Set the input for the ScriptIntrinsicYuvToRGB object as YUV data
            Type.Builder yuvType = new Type.Builder(rs, android.renderscript.Element.U8(rs))
                    .setX(yuv_data.length);
            Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            in.copyFrom(yuv_data);
            yuvToRgbIntrinsic.setInput(in);

            // Set the output for the ScriptIntrinsicYuvToRGB object as RGB images
            Type.Builder rgbaType = new Type.Builder(rs, android.renderscript.Element.RGBA_8888(rs))
                    .setX(yuv_width)
                    .setY(yuv_height);
            Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

            // Execute the intrinsic
            yuvToRgbIntrinsic.forEach(out);
            // The output buffer is sized from the allocation itself, which is width times height
            // times 4 bytes.
            rgb_array = new byte[out.getBytesSize()];
            out.copyTo(rgb_array);
            in.destroy(); out.destroy(); yuvToRgbIntrinsic.destroy(); rs.destroy();
        }
        catch (Exception e)
        {

        }

        return rgb_array;
    }

    /**
     * Picks the largest unit for which the value is at least 1 and rounds down to at most three
     * decimals. Example: 1536 gives 1536/1024 = 1, which is not below 1, then 0 for MB, so the
     * result is "1.5KB"; 1023 gives "1023B". At 1024 TB and above no branch matches, and the
     * result stays "-".
     */
    static public String calc_storage_free_space(long space_size)
    {
        String return_string = "-";
        DecimalFormat df = new DecimalFormat("#.###");
        df.setRoundingMode(RoundingMode.FLOOR);

        if( (space_size/1024) < 1 )
        {
            return_string = df.format(space_size) + "B";
        }
        else if( (space_size/1024/1024) < 1 )
        {
            return_string = df.format(space_size/1024.0) + "KB";
        }
        else if( (space_size/1024/1024/1024) < 1 )
        {
            return_string = df.format(space_size/1024.0/1024.0) + "MB";
        }
        else if( (space_size/1024/1024/1024/1024) < 1 )
        {
            return_string = df.format(space_size/1024.0/1024.0/1024.0) + "GB";
        }
        else if( (space_size/1024/1024/1024/1024/1024) < 1 )
        {
            return_string = df.format(space_size/1024.0/1024.0/1024.0/1024.0) + "TB";
        }

        return return_string;
    }

    /**
     * Changes the array in place. The first character is used as a regex pattern in replaceFirst,
     * so a character that is special in regex, an empty string or a null element throws, and the
     * inner catch leaves that element unchanged while the loop goes on.
     */
    static public void uppercase_first_word(String[] source_string) {
        try {
            for (int i = 0; i < source_string.length; i++) {
                try {
                    source_string[i] = source_string[i].replaceFirst(source_string[i].substring(0, 1),
                            source_string[i].substring(0, 1).toUpperCase());
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
    }


    @SuppressLint("NewApi")
    static public String get_locale_language() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else{
            locale = Locale.getDefault();
        }

        // Gives language and country joined by a dash, for example "en-US"; a locale without a
        // country gives "en-".
        return (locale.getLanguage()+"-"+locale.getCountry());
    }


    /**
     * Returns /proc/cpuinfo line by line with newlines, or "" when the file is missing or cannot
     * be read.
     */
    static public String get_cpu_info()
    {
        String return_string = "";
        try {
            StringBuffer sb = new StringBuffer();
            if (new File("/proc/cpuinfo").exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String aLine;
                    while ((aLine = br.readLine()) != null) {
                        sb.append(aLine + "\n");
                    }
                    if (br != null) {
                        br.close();
                    }
                    return_string = sb.toString();
                } catch (IOException e) {
                }
            }
        }
        catch (Exception e)
        {

        }
        return return_string;

    }

    /**
     * Returns the ANDROID_ID secure setting, or "" if the lookup throws.
     */
    static public String get_android_unique_id(Context conx)
    {
        String android_id ="";
        try {
            android_id = Settings.Secure.getString(conx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {

        }
        return android_id;
    }
}
