/*
 * Lifecycle hooks a plugin may offer; GodSDK collects the non-null listener of each started
 * plugin, and ActivityAgent forwards each activity callback to them in configuration order.
 */
package com.lanveria.godsdk.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * A plugin's hooks into the game activity's lifecycle, called by ActivityAgent.
 */
public interface ActivityLifeCycleListener {
    public void onCreate(Activity activity);

    public void onStart(Activity activity);

    public void onRestart(Activity activity);

    /**
     * ActivityAgent calls this before the analytics session resumes.
     */
    public void onResume(Activity activity);

    /**
     * ActivityAgent calls this before the analytics session pauses.
     */
    public void onPause(Activity activity);

    public void onStop(Activity activity);

    public void onDestroy(Activity activity);

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public void onNewIntent(Activity activity, Intent intent);

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
