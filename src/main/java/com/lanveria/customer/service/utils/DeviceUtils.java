/*
 * Reads app and device facts from the package manager, the Build constants, the display metrics,
 * the file system and the default locale. The two package-manager lookups return "" instead of
 * throwing when the lookup fails.
 */
package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;

/**
 * Device and app facts for the client info.
 */
public class DeviceUtils {
    public static String getAppName(Context context) {
        try {
            // String.valueOf turns a null label into the text "null" rather than a null reference.
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can itself be null; it is returned as is and not replaced by "".
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceBrand() {
        return getBrand();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return getModel();
    }

    /** "width*height" in pixels. */
    public static String getScreenSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Pixels of the resources' display metrics, for example "1080*2340".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isRooted() {
        // Root is judged only by a su binary at one of these three fixed paths; the first one
        // found returns true.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
