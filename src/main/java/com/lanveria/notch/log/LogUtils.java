/*
 * Writes debug lines under the tag "Notch" and returns 0 without logging when `debug` is false.
 */
package com.lanveria.notch.log;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "Notch";

    private static boolean debug = true;

    public static int d(String msg){
        if (!debug){
            return 0;
        }
        return Log.d(TAG, msg);
    }
}
