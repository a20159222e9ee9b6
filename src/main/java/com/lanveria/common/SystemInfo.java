/*
 * Static helpers for app updates: one finds and caches a private directory for update files,
 * another publishes it to the Dict table, and a third sends an update URL to the system. The
 * instance methods copy AppGame's version into Dict and open an update link.
 */
package com.lanveria.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.lordland.sina.AppGame;

import java.io.File;

public class SystemInfo {

    public static String versionName = "";
    public static int versionCode = 0;

    private static final String DICT_KEY_INTERNAL_UPDATE_PATH = "internal_update_path";
    private static final String DICT_NAME = "TerminalInfoTable";

    private static String internalUpdatePath;

    /**
     * Runs the shell command, e.g. "chmod 755 /some/dir", without waiting for it to finish, and
     * ignores any exception.
     */
    public static void chmod(String cmd, String path) {
        String cmdText = "";
        try {
            cmdText = "chmod " + cmd + " " + path;
            Runtime.getRuntime().exec(cmdText);
        } catch (Exception e) {
        }
    }

    /**
     * Computed once and cached in the static field, so later calls return the first result and
     * ignore the context. A separator is appended so callers can add a file name directly.
     */
    public static String getInternalUpdatePath(Context context) {
        if (TextUtils.isEmpty(internalUpdatePath)) {
            // 放在系统默认的内部存储目录下
            File file = context.getDir("apkUpdate", Context.MODE_PRIVATE);
            if (!file.exists()) {
                file.mkdirs();
            }

            chmod("755", file.getAbsolutePath());
            internalUpdatePath = file.getAbsolutePath();
            if (!internalUpdatePath.endsWith(File.separator)) {
                internalUpdatePath += File.separator;
            }
        }

        return internalUpdatePath;
    }

    /**
     * Returns nothing: it stores the path in the TerminalInfoTable dict under
     * internal_update_path.
     */
    public static void getInternalUpdatePathForLua(Context context) {
        Dict.setString(DICT_NAME, DICT_KEY_INTERNAL_UPDATE_PATH, getInternalUpdatePath(context));
    }
    
	public void setVersion(){
		Dict.setString("Version_sync", "versionCode", AppGame.versionCode+"");
		Dict.setString("Version_sync", "versionName", AppGame.versionName);
	}
	
    /**
     * Hands the URL to a view intent, using the new-task flag, then finishes the current activity.
     */
    public void updateVersion(String url){
		final Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppActivity.getInstance().startActivity(intent);
		AppActivity.getInstance().finish();    	  	
    }
}
