/*
 * Static helpers that read the app's version, the screen rotation, the network type and the
 * storage state, and that convert dp to pixels.
 */
package com.jaldavo.express.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Surface;

public class AppUtils {

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The manifest's versionName, for example "1.0"; UpdateManager compares it part by part.
     */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives the empty string when the package lookup fails.
            return "";
        }
    }

    /**
     * Degrees the screen is turned from its natural orientation, added to a compass heading.
     */
    public static int getScreenRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                // -90 is used rather than 270; the two are the same turn modulo 360.
                return -90;
            default:
                return 0;
        }
    }

    /**
     * The active network's type (ConnectivityManager.TYPE_WIFI is 1), or -1 without a network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which is reported as -1.
        return info == null ? -1 : info.getType();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values. At density
        // 1.5, 3dp gives 4.5, which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isExternalStorageReady() {
        // Only the mounted state counts; a card mounted read-only reports a different state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
