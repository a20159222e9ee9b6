/*
 * Checks and requests runtime permissions from an Activity or a Fragment. Every entry point runs
 * isGranted first. A request only starts the system dialog, and the user's answer arrives later in
 * the caller's onRequestPermissionsResult. So a returned false means only that the permission was
 * not yet held. requestPermissionFromFragment can add an explanation dialog and reports through a
 * StringCallback.
 */
package com.lanveria.customer.service.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;

/**
 * Runtime permissions. Reading images needs no permission from Android 13 on (the picker and the
 * app's own files), so READ_EXTERNAL_STORAGE counts as granted there.
 */
public class PermissionUtils {
    public static boolean isAndroid10OrLater() {
        // SDK 29 is Android 10.
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Legacy mode: no SSL and no phone-state request; follows the non-SSL switch. */
    public static boolean isLegacyMode() {
        return EnvUtils.isNonSslMode();
    }

    private static boolean isGranted(Context context, String permission) {
        // On SDK 33 and above this permission is reported granted without asking the system, so no
        // request is ever made for it there.
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermissionFromContext(Context context, String permission, int requestCode, boolean requestIfMissing) {
        if (isGranted(context, permission)) {
            return true;
        }
        if (requestIfMissing) {
            // Passing true satisfies requestPermission's own flag, so the request goes ahead
            // whenever the context is an Activity.
            requestPermission(context, permission, requestCode, true);
        }
        return false;
    }

    public static void requestPermission(Context context, String permission, int requestCode, boolean requestIfMissing) {
        // A non-Activity context, a false flag or an already granted permission each make this a
        // no-op.
        if (requestIfMissing && context instanceof Activity && !isGranted(context, permission)) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        }
    }

    /**
     * The grant is checked against the activity, but the request goes through the fragment, so the
     * fragment's onRequestPermissionsResult receives the answer.
     */
    public static boolean checkPermissionFromFragment(Activity activity, Fragment fragment, String permission, int requestCode, boolean requestIfMissing) {
        if (isGranted(activity, permission)) {
            return true;
        }
        if (requestIfMissing) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * Granted: "alreadyAgree". Else the request is made (after an explanation when
     * Constant.isPermissionControl is set) and "agree" is answered; the fragment's
     * onRequestPermissionsResult sees the user's choice.
     */
    public static void requestPermissionFromFragment(Activity activity, final String permission, final int requestCode,
                                                     final Fragment fragment, final StringCallback callback) {
        if (isGranted(activity, permission)) {
            callback.onResponse("alreadyAgree");
            return;
        }
        if (Constant.isPermissionControl) {
            // The dialog's message is the raw permission string. Cancel only closes the dialog,
            // and the callback is then never called.
            new AlertDialog.Builder(activity)
                    .setMessage(permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(new String[]{permission}, requestCode);
                            // "agree" means the request was launched, not that the user accepted;
                            // it is sent right away, before the user answers.
                            callback.onResponse("agree");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
        callback.onResponse("agree");
    }
}
