/*
 * Wraps Android calls whose API differs across SDK levels, choosing the path by
 * Build.VERSION.SDK_INT: notification and runtime permission checks, permission requests, color
 * and drawable lookups, media scanning of Storage Access Framework files, package version codes,
 * and status bar color, icon tone and visibility. Each method is stateless and acts only on the
 * Activity, Context or View passed in. The permission helpers treat anything below API 23 as
 * already granted, and below API 23 the status bar color and icon helpers do nothing.
 */
package com.lanvolio.unixbased.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CompatibleUtils {
    //
    // Constants
    //
    public static final int PERMISSION_GRANTED = 0;
    /**
     * Returned when the permission is missing and the system suggests explaining why before asking
     * again.
     */
    public static final int PERMISSION_RATIONALE = 1;
    public static final int PERMISSION_DENIED = -1;

    /**
     * Passed to ActivityCompat.requestPermissions; the activity's permission result callback
     * receives it back.
     */
    public static final int REQUEST_CODE_PERMISSION = 214;



    //
    // Factories
    //
    public static boolean getAllowNotification(Context context) {
        // Finds the OP_POST_NOTIFICATION constant and checkOpNoThrow(int, int, String) by
        // reflection, then queries them for this app's uid and package.
        AppOpsManager notificationManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String packageName = context.getPackageName();
        int uid = applicationInfo.uid;

        try {
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            Object retVal = checkOpNoThrowMethod.invoke(notificationManager, value, uid, packageName);

            // Only MODE_ALLOWED counts as allowed; any reflection failure or non-Integer result
            // falls through to return true.
            if (retVal instanceof Integer) {
                return ((Integer) retVal) == AppOpsManager.MODE_ALLOWED;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * On API 23 and up, a permission never requested usually yields PERMISSION_DENIED, while one
     * denied before without "don't ask again" yields PERMISSION_RATIONALE.
     */
    public static int checkPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return PERMISSION_GRANTED;
        }
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PERMISSION_GRANTED;
        }
        // Not granted: check whether a rationale should be shown
        else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return PERMISSION_RATIONALE;
        } else {
            return PERMISSION_DENIED;
        }
    }

    /**
     * Only permissions not yet granted are requested; when every one is granted no dialog appears
     * and no result callback arrives.
     */
    public static void requestPermissions(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // Filter permissions not granted yet
        ArrayList<String> requestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission);
            }
        }

        // Request permission
        if (!requestPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[]{}), REQUEST_CODE_PERMISSION);
        }
    }

    //
    // Color & drawable
    //
    public static int getColor(Context context, int res) {
        // The two-argument getColor does not exist below API 23, so the theme-less form is used
        // there.
        if (Build.VERSION.SDK_INT < 23) {
            return context.getResources().getColor(res);
        } else {
            return context.getResources().getColor(res, null);
        }
    }

    public static Drawable getDrawable(Context context, int id) {
        // Uses the two-argument getDrawable with a null theme, a form available from API 21.
        return context.getResources().getDrawable(id, null);
    }

    //
    // SAF utils
    //
    public static void requestMediaScan(Context context, DocumentFile file) {
        // Broadcasts the DocumentFile's URI so the media scanner refreshes its entry for it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(file.getUri());
        context.sendBroadcast(mediaScanIntent);
    }

    public static void removeMediaFile(Context context, DocumentFile file) {
        // Deletes through the ContentResolver, then rescans the same URI so the media store drops
        // the removed file.
        context.getContentResolver().delete(file.getUri(), null, null);
        requestMediaScan(context, file);
    }

    //
    // Package info version
    //
    @SuppressLint("ObsoleteSdkInt")
    public static long versionCode(PackageInfo info) {
        // Below API 28 only the int versionCode exists; getLongVersionCode also carries the major
        // version in its high bits.
        if (Build.VERSION.SDK_INT < 28) {
            return info.versionCode;
        } else {
            return info.getLongVersionCode();
        }
    }

    //
    // Window affection
    //
    public static void setIndicatorColor(Activity activity, int indicatorColor) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        Window window = activity.getWindow();

        // A translucent status bar flag keeps setStatusBarColor from taking effect, so it is
        // cleared first.
        if (Build.VERSION.SDK_INT < 30) {
            // Clear translucent status bar flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Takes effect only because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added above.
        window.setStatusBarColor(indicatorColor);
    }

    /**
     * Returns before resolving the resource, so below API 23 nothing is looked up.
     */
    public static void setIndicatorColorRes(Activity activity, int indicatorColorRes) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        setIndicatorColor(activity, getColor(activity, indicatorColorRes));
    }

    public static void setIndicatorIconDarker(Activity activity, boolean isDarker) {
        setIndicatorIconDarker(activity.getWindow().getDecorView().getRootView(), isDarker);
    }

    /**
     * isDarker true asks for dark status bar icons suited to a light background; false restores
     * light icons.
     */
    public static void setIndicatorIconDarker(View rootView, boolean isDarker) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            // Flips only the light-status-bar bit and keeps the other system UI flags as they are.
            int flags = rootView.getSystemUiVisibility();
            // Light Status bar
            if (isDarker) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            rootView.setSystemUiVisibility(flags);
        } else {
            // Null when the view is not attached to a window; then nothing changes.
            WindowInsetsController controller = rootView.getWindowInsetsController();
            if (controller == null) {
                return;
            }
            if (isDarker) {
                // The second argument is a mask, so only the light-status-bar appearance is set or
                // cleared.
                controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else {
                controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    /**
     * Unlike the other window helpers, this runs at every API level and ignores a null activity.
     */
    public static void setIndicatorVisibility(Activity activity, boolean isVisible) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // Below API 30 the full-screen window flag hides the status bar; from 30 the insets
        // controller shows or hides just the status bars.
        if (Build.VERSION.SDK_INT < 30) {
            if (isVisible) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) {
                return;
            }
            if (isVisible) {
                controller.show(WindowInsets.Type.statusBars());
            } else {
                controller.hide(WindowInsets.Type.statusBars());
            }
        }
    }
}
