/*
 * Declares the calls an analytics plugin receives. GodSDKAnalytics forwards only events, the
 * String error report, session pause and resume, and the continuation interval. Process kill,
 * Throwable reports and uncaught-exception capture are declared but not forwarded by it.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Analytics role of a plugin.
 */
public interface AnalyticsPluginProtocol {
    public String getAnalyticName();

    public void onEvent(Activity activity, String eventId);

    public void onEvent(Activity activity, String eventId, Map<String, String> map);

    public void onKillProcess(Context context);

    public void onPauseSession(Activity activity);

    public void onResumeSession(Activity activity);

    public void reportError(Context context, String errorId, String errorMsg);

    public void reportError(Context context, String errorId, Throwable throwable);

    public void setCatchUncaughtExceptions(Context context, boolean enabled);

    public void setSessionContinueMillis(long interval);
}
