/*
 * Static entry points the game activity calls from its own lifecycle methods. Each call takes a
 * fresh copy of the listener list from GodSDK, so a concurrent initSDK that rebuilds the list
 * cannot change it mid-loop. Listeners run one after another on the caller's thread, and an
 * exception from one stops the rest of that call, including the analytics step.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;

/**
 * Passes the game activity's lifecycle to the lifecycle listener of every started plugin, in
 * configuration order; before GodSDK.initSDK there are none. Resume and pause also start and end
 * the analytics session.
 */
public final class ActivityAgent {

    /**
     * Never instantiated; every member is static.
     */
    private ActivityAgent() {
    }

    /**
     * Returns a copy made under GodSDK's lock, so iterating it needs no lock.
     */
    private static Iterable<ActivityLifeCycleListener> listeners() {
        return GodSDK.getInstance().getLifeCycleListeners();
    }

    public static void onCreate(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onCreate(activity);
        }
    }

    public static void onStart(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onStart(activity);
        }
    }

    public static void onRestart(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onRestart(activity);
        }
    }

    public static void onResume(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onResume(activity);
        }
        // The analytics session resumes only after every plugin has resumed.
        GodSDKAnalytics.getInstance().onResumeSession(activity);
    }

    public static void onPause(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onPause(activity);
        }
        // The analytics session pauses only after every plugin has paused.
        GodSDKAnalytics.getInstance().onPauseSession(activity);
    }

    public static void onStop(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onStop(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onDestroy(activity);
        }
    }

    /**
     * Every listener sees every result whatever its request code, so each must pick out its own
     * codes.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onNewIntent(activity, intent);
        }
    }

    /**
     * Every listener gets the same arrays; a change one makes is seen by the next.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityLifeCycleListener listener : listeners()) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }
}
