/*
 * Application entry point: attachBaseContext installs MultiDex, and onCreate does its work only in
 * the process whose name equals the package name, returning early in any other process of the app.
 * In that main process it initializes ChannelManager. When the stored LAST_VERSION differs from
 * the installed versionCode, it deletes files in the internal files directory whose names start
 * with one of three prefixes. It then records the new version, so the deletion runs once per
 * version change.
 */
package com.lanveria.lordland.sina;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;

import com.lanveria.common.Log;
import com.lanveria.godsdk.channel.ChannelManager;

import java.io.File;

public class GameApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here loads the secondary dex files before onCreate or any other application
        // code runs.
        MultiDex.install(this);
    }
    /**
     * Finds this process's name by matching myPid against the running processes; if no entry
     * matches, the name stays empty and the result is false.
     */
    public boolean isUniPayMainProcess(){
        String packageName = getPackageName();
        String curProcessName = "";
        int currentPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : manager
                .getRunningAppProcesses()) {
            if (appProcess.pid == currentPid) {
                curProcessName = appProcess.processName;
                break;
            }
        }

        Log.d("lanveria", "-----GameApplication isUniPayMainProcess currentPid=" + currentPid + "  curProcessName=" + curProcessName);
        return packageName.equals(curProcessName);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (!isUniPayMainProcess()){
            return;
        }
        ChannelManager.getInstance().init(this);
        Log.i("lanveria", "--------GameApplication：onCreate----start----");

        // after a version change, drop the cached CMCC billing library files
        SharedPreferences lastVersionPreference = getSharedPreferences("CmccLib",
                0);
        // Defaults to 0 when nothing is stored, so a first launch runs the cleanup unless
        // versionCode is also 0.
        int lastVersion = lastVersionPreference.getInt("LAST_VERSION", 0);
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        Log.d("lanveria", "--------GameApplication：onDeleteCmccLib1 = " + lastVersion);
        Log.d("lanveria", "--------GameApplication：onDeleteCmccLib1 = " + packageInfo.versionCode);

        if (lastVersion != packageInfo.versionCode) {
            File[] cmccLibFiles = getFilesDir().listFiles();
            if (cmccLibFiles != null) {
                final int size = cmccLibFiles.length;
                // Only regular files directly inside getFilesDir() are checked; directories are
                // skipped and not searched.
                for (int i = 0; i < size; i += 1) {
                    File f = cmccLibFiles[i];
                    if (f.isFile()) {
                        if (f.getName().startsWith("AndGame.Sdk")) {
                            f.delete();
                        } else if (f.getName().startsWith("libegmpp")) {
                            f.delete();
                        } else if (f.getName().startsWith("Android.Sdk.Res")) {
                            f.delete();
                        }
                    }
                }
            }
            // commit() writes synchronously, so the new version is stored before onCreate returns.
            lastVersionPreference.edit().putInt("LAST_VERSION", packageInfo.versionCode)
                    .commit();
        }

    }
}
