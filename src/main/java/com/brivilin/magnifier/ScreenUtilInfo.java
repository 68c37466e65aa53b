package com.brivilin.magnifier;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App name and version, read from the package manager.
 */
public class ScreenUtilInfo {
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // Returns "" when the package cannot be read.
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
