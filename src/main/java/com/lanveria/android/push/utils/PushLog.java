/*
 * Formats and writes log lines, but only while debugEnabled is true as set by setDebug; by default
 * nothing is written, error level included. Each method joins its arguments with "\n\r" and skips
 * null ones after the first, so debug("a", null, 3) logs "a\n\r3".
 */
package com.lanveria.android.push.utils;

import android.util.Log;

/**
 * Log工具类
 */

public class PushLog {

    // log tag
    private static String TAG = "LanveriaAndroidPush";

    private static boolean debugEnabled=false;

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static <T> void debug(T... args) {
        if (debugEnabled){
            if (args.length < 1) {
                return;
            }
            // The first argument is dereferenced without a check, so it must be non-null; an empty
            // call has already returned above.
            String msg = new StringBuilder(args[0].toString()).toString();
            for (int i = 1; i < args.length; i++) {
                if (args[i] != null) {
                    msg = msg + "\n\r" + args[i].toString();
                }
            }
            Log.d(TAG, msg);


        }
    }

    public static <T> void error(T... args) {
        if (debugEnabled){
            if (args.length < 1) {
                return;
            }
            String msg = new StringBuilder(args[0].toString()).toString();
            for (int i = 1; i < args.length; i++) {
                if (args[i] != null) {
                    msg = msg + "\n\r" + args[i].toString();
                }
            }
            Log.e(TAG, msg);


        }
    }

    public static <T> void info(T... args) {
        if (debugEnabled){
            if (args.length < 1) {
                return;
            }
            String msg = new StringBuilder(args[0].toString()).toString();
            for (int i = 1; i < args.length; i++) {
                if (args[i] != null) {
                    msg = msg + "\n\r" + args[i].toString();
                }
            }
            Log.i(TAG, msg);
        }
    }

    /**
     * Formats like debug but logs under the caller's tag instead of TAG, still gated by the outer
     * debugEnabled.
     */
    public static class TaggedLogger {
        public static <T> void debug(String tag, T... args) {
            if (debugEnabled){
                if (args.length < 1) {
                    return;
                }
                String msg = new StringBuilder(args[0].toString()).toString();
                for (int i = 1; i < args.length; i++) {
                    if (args[i] != null) {
                        msg = msg + "\n\r" + args[i].toString();
                    }
                }
                Log.d(tag, msg);
            }
        }
    }
}
