/*
 * Queries ActivityManager about running tasks and processes: whether this app's activity tops the
 * most recent task, and whether a process with a given name is running.
 */
package com.lanveria.android.push.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class TaskUtils {

    @SuppressWarnings("deprecation")
    public static boolean isAppOnTop(Context context) {
        // 获取ActivityManager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 判断存储的信息是否为null
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        // From API 21 on, getRunningTasks returns only the caller's own tasks and possibly a few
        // others such as home, so this mostly reflects this app's tasks.
        if (tasks == null || tasks.isEmpty()) {
            return false;
        } else {
            // 获取最上面的任务栈的信息
            ActivityManager.RunningTaskInfo info = tasks.get(0);
            if (info == null) {
                return false;
            } else {
                return info.topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
            }

        }
    }


    public static boolean isProcessRunning(Context context, String packageName) {
        boolean isRunning = false;
        //1.获取系统的ActivityManager
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        //2.获取所有在运行的进程
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager
                .getRunningAppProcesses();
        //3.遍历所有运行中的进程
        for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
            // 只要包名与指定拼包名相等,就表示指定的进程还在运行
            if (procInfo.processName.equals(packageName)) {
                // Exact match on process name: the default process is named after the package, but
                // a secondary process such as one suffixed ":remote" does not match.
                isRunning = true;
            }
        }

        return isRunning;
    }
}
