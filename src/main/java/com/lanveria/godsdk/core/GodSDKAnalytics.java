/*
 * Fans each analytics call out to the plugin list that GodSDK returns for ANALYTICS, and fetches
 * that list again on every call. The lazily created singleton is the only state. When no analytics
 * plugin started, each call does nothing. Plugins are called in list order, on the caller's
 * thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;

import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;

import java.util.List;
import java.util.Map;

/**
 * Analytics front-end: passes each call to every analytics plugin that started.
 */
public class GodSDKAnalytics {
    private static GodSDKAnalytics instance;

    private GodSDKAnalytics() {
    }

    /**
     * Synchronized so that two threads calling first at once cannot each create an instance.
     */
    public static synchronized GodSDKAnalytics getInstance() {
        if (instance == null) {
            instance = new GodSDKAnalytics();
        }
        return instance;
    }

    /**
     * Read by the analytics plugins when they start (their own debug logging); the game switches
     * no analytics debug mode.
     */
    public boolean getDebugMode() {
        return false;
    }

    /**
     * Nothing is cached here, so the list GodSDK holds at the moment of the call decides who
     * receives it.
     */
    private List<AnalyticsPluginProtocol> getPlugins() {
        return GodSDK.getInstance().getPlugins(PluginType.ANALYTICS);
    }

    public void onEvent(Activity activity, String eventId) {
        for (AnalyticsPluginProtocol plugin : getPlugins()) {
            plugin.onEvent(activity, eventId);
        }
    }

    public void onEvent(Activity activity, String eventId, Map<String, String> map) {
        for (AnalyticsPluginProtocol plugin : getPlugins()) {
            plugin.onEvent(activity, eventId, map);
        }
    }

    public void reportError(Context context, String errorId, String errorMsg) {
        for (AnalyticsPluginProtocol plugin : getPlugins()) {
            plugin.reportError(context, errorId, errorMsg);
        }
    }

    public void onResumeSession(Activity activity) {
        for (AnalyticsPluginProtocol plugin : getPlugins()) {
            plugin.onResumeSession(activity);
        }
    }

    public void onPauseSession(Activity activity) {
        for (AnalyticsPluginProtocol plugin : getPlugins()) {
            plugin.onPauseSession(activity);
        }
    }

    /**
     * The interval goes to each plugin unchanged.
     */
    public void setSessionContinueMillis(long interval) {
        for (AnalyticsPluginProtocol plugin : getPlugins()) {
            plugin.setSessionContinueMillis(interval);
        }
    }
}
