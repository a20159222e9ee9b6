/*
 * Forwards the Logger interface's info and error calls to Android's Log at info and error level,
 * passing any exception along so its stack trace is logged.
 */
package com.lanveria.customer.service.main;

import android.util.Log;

import com.lanveria.customer.service.service.Logger;

public class LogCallbackImpl implements Logger {

    @Override
    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void logError(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

}
