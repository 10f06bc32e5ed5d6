/*
 * Keeps one lazily created shared instance holding the application context, this app's process id,
 * the screen density and whether landscape is allowed, all filled in by prepare. prepare must run
 * before density, dp or setLandscapeSupport give useful values: until then density is 0, so dp
 * returns 0 and the activity is held in portrait. prepare also loads the stored debug flag into
 * DebugUtils, which the other helpers check before logging. clear drops the instance so the next
 * get starts from zeroed fields.
 */
package com.lanvolio.unixbased.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

public class CommonUtils {
    /**
     * Key of the boolean in the private "settings" preferences that prepare copies into
     * DebugUtils.isDebugMode; a missing key means false.
     */
    public static final String PREF_DEBUG_MODE_BOOL = "debugMode";

    private static final String TAG = "DS_Common";

    private static CommonUtils singleton = null;

    /**
     * Pixels per dp; stays 0 until prepare runs, which dp treats as not prepared.
     */
    private float density = 0;
    /**
     * Shorter screen side in pixels, so the landscape test gives the same answer in either
     * orientation.
     */
    private int shortSide = 0;
    private boolean isSupportLandscape = false;

    /**
     * Stays 0 when no running process matches the package name.
     */
    private int pid = 0;
    private Context context = null;

    //
    // Factories
    //
    public static CommonUtils get() {
        // Created on first use; after clear the next call builds a fresh instance with unprepared
        // fields.
        if (singleton == null) {
            singleton = new CommonUtils();
        }
        return singleton;
    }

    public static float density() {
        return get().density;
    }

    public static Context context() {
        return get().context;
    }

    public static int pid() {
        return get().pid;
    }

    //
    // Initialize
    //
    @SuppressLint("DefaultLocale")
    public static CommonUtils prepare(Context context) {
        get().context = context.getApplicationContext();
        get().context = context.getApplicationContext();

        // Get pid
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
            if (appProcesses != null) {
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Each process named after the package overwrites pid, so the last match in
                    // the list wins.
                    if (packageName.equals(appProcess.processName)) {
                        get().pid = appProcess.pid;
                    }
                }
            }
        }

        // Check debug mode
        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read once per prepare; a later change to the preference has no effect until prepare runs
        // again.
        DebugUtils.isDebugMode = pref.getBoolean(PREF_DEBUG_MODE_BOOL, false);
        if (DebugUtils.isDebugMode) {
            Log.e(TAG, "Running on debug mode");
        }

        // Get display size
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density must be stored before dp(600) is evaluated. Example: 1080x1920 at density 2.0
        // gives shortSide 1080 against 1200, so landscape is not supported.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Set info
        get().shortSide = Math.min(width, height);
        get().density = metrics.density;
        get().isSupportLandscape = get().shortSide > dp(600);

        // Log
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "Landscape mode " + (get().isSupportLandscape ? "" : "not ") + "supported (" + (get().shortSide * get().density) + "dp)");
        }
        Log.i(TAG, "Global variable prepared: " + context.getPackageName());
        Log.v(TAG, "Display info: " + width + "x" + height + " (" + metrics.densityDpi + " dip: x" + get().density + ")");

        return get();
    }

    /**
     * Nulls the context first, so any reference still held to the old instance no longer holds the
     * context.
     */
    public static void clear() {
        if (singleton != null) {
            singleton.context = null;
        }
        singleton = null;
    }

    /**
     * Before prepare, density is 0, so the result is 0 after a printed stack trace; nothing is
     * thrown.
     */
    public static float dp(float dp) {
        if (get().density == 0) {
            new Exception("Global variables not prepared: dp").printStackTrace();
        }
        return dp * get().density;
    }

    /**
     * Supported devices follow the user's rotation setting; others stay portrait, in either
     * direction by the sensor.
     */
    public static void setLandscapeSupport(Activity activity) {
        if (get().isSupportLandscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void centerToast(final Context context, final int resourceId, final int duration) {
        centerToast(context, context.getString(resourceId), duration);
    }

    /**
     * Centers the toast with no offset instead of its default position.
     */
    public static void centerToast(final Context context, final String message, final int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
