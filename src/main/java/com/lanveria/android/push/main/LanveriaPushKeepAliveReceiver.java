/*
 * Keeps a LanveriaPushService running and drops stored data for uninstalled packages. Nothing
 * happens unless the "TURN_ON_SERVICE" preference is true. A package-removed broadcast deletes
 * that package's AppInfo from PushStorage. Any other action starts the service when no instance of
 * that class runs on the device. The hosting package is chosen in this order: a stored package
 * with a running service, then a random installed stored package, then this app. For ordered
 * broadcasts, the chosen package is written as result data so that later receivers in the chain
 * skip their own start.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushStorage;
import com.lanveria.android.push.utils.PushLog;
import com.lanveria.android.push.utils.PrefsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * LanveriaPushKeepAliveReceiver, 用于接收唤醒服务的广播<br>
 * 具体功能包括:<br>
 * 1.保活BoyaaPushService服务,通过广播触发BoyaaPushService开启/启动<br>
 * 2.监听到应用被删除以后,删除本地存储的该包名数据<br> 
 */
public class LanveriaPushKeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushLog.setDebug(PrefsStore.getBoolean(context, "debugMode", false));
		String action = intent.getAction();
		PushLog.info("LanveriaPushKeepAliveReceiver", "action = " + action);
		
		if(PrefsStore.getBoolean(context, "TURN_ON_SERVICE", false)) {
			if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// The data string has the form "package:<name>", so index 1 is the bare name; for
				// example "package:com.example.app" gives "com.example.app".
				String removedPkg = intent.getDataString().split(":")[1];		
				PushLog.info("removedPkg = " + removedPkg);
				AppInfo appInfo = new AppInfo();
				appInfo.setPackageName(removedPkg);
				PushStorage.deleteAppInfo(context, appInfo);
			} else {
				//启动服务
				if (isOrderedBroadcast()) {//有序广播
					// A receiver earlier in the ordered chain that already started the service
					// leaves non-empty result data, so only receivers that see empty data act.
					if (TextUtils.isEmpty(getResultData())) {
						startServiceIfStopped(context,true);
					}
				} else {
					startServiceIfStopped(context, false);
				}
			}
		}else {
			PushLog.info("LanveriaPushKeepAliveReceiver Acme推送已关闭");
		}        	
	}

	/**
	 * LanveriaPushService未运行时启动该服务
	 * @param context
	 * @param isOrderedBroadcast
	 */
	private void startServiceIfStopped(Context context,boolean isOrderedBroadcast) {
		// The check matches the service class in any package, so an instance hosted by another app
		// counts as running and nothing is started.
		boolean serviceRunning = isPushServiceRunning(context);
		PushLog.info("LanveriaPushKeepAliveReceiver ,LanveriaPushService isRunning:" + serviceRunning);
		if (!serviceRunning) {
			String packageName = null;
			try {
				// The service is addressed by an explicit component, which may be in another
				// package. If the lookup or start throws, the error is only logged and packageName
				// may still be null.
				packageName = findServicePackage(context);
				ComponentName componentName = new ComponentName(packageName, "com.lanveria.android.push.main.LanveriaPushService");
				Intent intent = new Intent();
				intent.setComponent(componentName);
				intent.putExtra("startServiceAction", 106);
				context.startService(intent);	
			} catch (Exception e) {
				PushLog.error("startPushService, start service error: " + e.toString());
				e.printStackTrace();
			}
			if (isOrderedBroadcast) {
				// This passes the chosen package, or null after a failure, down the ordered chain
				// as the marker checked in onReceive.
				setResultData(packageName);
			} else {
				SystemClock.sleep(500);
			}
		}
	}

	/**
	 * 判断BoyaaPushService服务是否开启
	 * @param context
	 * @return LanveriaPushService服务已开启 返回 true,否则返回 false
	 */
	private boolean isPushServiceRunning(Context context) {
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo runningServiceInfo : list) {
			if (runningServiceInfo.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {
				serviceRunning = true;
				break;
			}
		}
		return serviceRunning;
	}

	/**
	 * 指定包名已安装判断
	 * @param context
	 * @param packageName
	 * @return 安装了指定包名返回true,否则返回false
	 */
	private boolean isPackageInstalled(Context context, String packageName) {
		 PackageManager pm = context.getPackageManager();
		 try {
			 // Any package info returned counts as installed; NameNotFoundException is the
			 // not-installed case.
			 PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			 return null != pi;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	} 

	/**
	 * 优先返回正在运行BoyaaPushService的包名,否则从本地存储的包名中随机取一个已安装的包名<br>
	 * 对于没安装的包名从本地删除<br>
	 * @param context
	 * @return 以上方式获取到的包名
	 */
	private String findServicePackage(Context context) {
		String packageName = findRunningServicePackage(context);
		if (TextUtils.isEmpty(packageName)) {//没有服务运行,随机取出一个.
			// This app's own package is the fallback when storage holds no entries.
			packageName = context.getPackageName();
			List<AppInfo> list = PushStorage.loadAllAppInfo(context);
			if (list == null || list.isEmpty()) {//不存在随机的appinfo,发个广播通知应用去注册BoyaaPushService
				Intent intent = new Intent("com.lanveria.android.push.registPackage");
				// FLAG_INCLUDE_STOPPED_PACKAGES, available from API 12, lets apps that were never
				// launched or were force-stopped receive the request.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}				
				context.sendBroadcast(intent);
			} else {
				int size = list.size();
				int randomIndex = new Random().nextInt(size);
				String randomPackageName = list.get(randomIndex).getPackageName();
				// Steps forward from a random index and wraps around, deleting each uninstalled
				// entry from storage. For example, with size 3 and a start at 2 it tries 2, 0, 1.
				// It stops at the first installed package, or uses this package once every entry fails.
				int tried = 0;
				while (!(isPackageInstalled(context, randomPackageName))) {
					AppInfo appInfo = list.get(randomIndex);
					PushStorage.deleteAppInfo(context,appInfo);
					if (++tried >= size) {
						randomPackageName = context.getPackageName();
						break;
					}
					randomIndex = (randomIndex+1) % size;
					randomPackageName = list.get(randomIndex).getPackageName();
				}
				packageName = randomPackageName;
				PushLog.info("LanveriaPushKeepAliveReceiver getServicePackageName = " + packageName);		
				return packageName;
			}
		}			
		PushLog.info("LanveriaPushKeepAliveReceiver getServicePackageName = " + packageName);
		return packageName;
	}

	/**
	 * 获取运行的服务
	 * @param context
	 * @return 当前运行的服务返回，没有运行的服务返回""
	 */
	private String findRunningServicePackage(Context context) {
		// Stored package names are the candidates; any running service of a candidate package
		// counts, not only LanveriaPushService. The first match in the running list is returned,
		// and "" when there is none.
		List<String> packageNames = getServicePackageNames(context);
		PushLog.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName packageNames.size = " + packageNames.size());
		for (String string : packageNames) {
			PushLog.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName packageNames = " + string);
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		PushLog.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName list.size() = " + list.size());
		for (RunningServiceInfo runningServiceInfo : list) {
			String runningPackageName = runningServiceInfo.service.getPackageName();
			if (packageNames.contains(runningPackageName)) {
				PushLog.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName runningServiceInfo.service.getPackageName() = " + runningPackageName);
				return runningPackageName;
			}
		}
		return "";
	}

	private List<String> getServicePackageNames(Context context) {
		// Returns an empty list when PushStorage returns null or no entries, so callers can
		// iterate without checks.
		List<String> list = new ArrayList<String>();
		String packageName = context.getPackageName();
		List<AppInfo> appInfos = PushStorage.loadAllAppInfo(context);
		if (appInfos != null && !appInfos.isEmpty()) {
			for (AppInfo appInfo : appInfos) {
				packageName = appInfo.getPackageName();
				list.add(packageName);
				PushLog.debug("LanveriaPushKeepAliveReceiver getServicePackageNames appPkg = " + packageName);
			}		
		}		
		return list;
	}	  
}
