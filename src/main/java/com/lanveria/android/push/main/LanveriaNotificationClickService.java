/*
 * Handles a click on a push notification on a worker thread. It reads the message parcel, clears
 * the launcher badge and opens this app's launcher activity with the message text. It then asks
 * LanveriaPushService to record the click. Before sending that feedback, if another app's task is
 * on top and a LanveriaPushService from a different package is running, it stops that instance so
 * this package's own copy receives the feedback.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.BadgeHelper;
import com.lanveria.android.push.utils.PushLog;

import java.util.List;

public class LanveriaNotificationClickService extends IntentService {
	public LanveriaNotificationClickService() {
		super("LanveriaNotificationClickService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The message extra is required: both launchAppActivity and the getMsgid call below
		// dereference it.
		LanveriaPushMessage lanveriaPushMessage = intent.getParcelableExtra("message");
		PushLog.info("LanveriaNotificationClickService onHandleIntent , msg = " + lanveriaPushMessage);
		BadgeHelper.clearBadge(getApplicationContext());
		launchAppActivity(lanveriaPushMessage);
		// Feedback runs after the activity start because sendClickFeedback waits and then checks
		// which task is on top.
		sendClickFeedback(lanveriaPushMessage.getMsgid());
	}

	private void launchAppActivity(LanveriaPushMessage message) { 
		String packageName = getPackageName();
		String activiyName = ""; 
		PackageManager pm = getPackageManager();
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The list is scanned from the end, so the last launcher activity of this package wins. If
        // no entry matches, the name stays empty.
        List<ResolveInfo> lists = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        int count = lists.size();
        for (int i = count-1; i >=0; i--) {
            ResolveInfo info = lists.get(i);
            Log.d("Acme", "info.activityInfo.packageName = " + info.activityInfo.packageName +",info.activityInfo.name = " + info.activityInfo.name);
            if (packageName.equals(info.activityInfo.packageName)) {
            	activiyName = info.activityInfo.name;
            	break;
            }
        }

		Log.d("Acme", "activiyName = " + activiyName);
        Intent i = new Intent(); 
        i.setComponent(new ComponentName(packageName, activiyName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message is passed as its toString text, not as a parcel, so the opened activity
        // receives a String extra under "message".
        i.putExtra("message", message.toString());  
        startActivity(i); 
	}
	
	private void sendClickFeedback(long msgid) {
		// The pause gives the just-started activity time to reach the top of the task list before
		// the check below.
		SystemClock.sleep(500);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		// Index 0 is the foreground task. A null or empty list yields "", which never equals this
		// package name, so the stop loop runs.
		String topPackage = (tasks == null || tasks.isEmpty()) ? "" : tasks.get(0).topActivity.getPackageName();
		if (!topPackage.equals(getPackageName())) {
			List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
			for (RunningServiceInfo runningServiceInfo : list) {
				if (runningServiceInfo.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {
					if (!runningServiceInfo.service.getPackageName().equals(getPackageName())) {
						Intent intent = new Intent();
						intent.setComponent(runningServiceInfo.service);
						PushLog.info("LanveriaNotificationClickService stopService : "+runningServiceInfo.service.getPackageName() + "/" +runningServiceInfo.service.getPackageName());
						stopService(intent);
						break;
					}					
				}			
			}			
		}	
		
		try {
			// Resolving the class by name means a missing service class ends in the logged
			// ClassNotFoundException. The msgid travels in a nested bundle with action code 109.
			Intent intent2 = new Intent(this,  Class.forName("com.lanveria.android.push.main.LanveriaPushService"));
			intent2.putExtra("startServiceAction", 109);
			Bundle bundle = new Bundle();
			bundle.putLong("msgid", msgid);
			intent2.putExtra("startServiceBundle", bundle);
			PushLog.info("发送通知点击的反馈 startPushService : " + getPackageName() + "/com.lanveria.android.push.main.LanveriaPushService, msgid = " + msgid);
			startService(intent2);	
		} catch (ClassNotFoundException e) {
			PushLog.error("startService异常请检查sdk接入是否正常:" + e.toString());
		}
	}

}
