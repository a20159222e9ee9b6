/*
 * Public entry points an app calls to register with the push service, read its client id, stop the
 * service and toggle debug logging. regist sets the turn-on preference, installs activity
 * lifecycle callbacks on API 14 and above, and starts LanveriaPushService with action code 101 and
 * a bundle holding the appId and package. Before each start through startPushService, a
 * LanveriaPushService from another package is stopped so this app's own copy runs. The callbacks
 * reset the static message count and badge, and on every resume they wake or start the service
 * while the turn-on preference is true.
 */
package com.lanveria.android.push.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.android.push.dao.PushStorage;
import com.lanveria.android.push.utils.BadgeHelper;
import com.lanveria.android.push.utils.NotificationHelper;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;
import com.lanveria.android.push.utils.PrefsStore;
import com.lanveria.android.push.utils.TaskUtils;

import java.util.List;

public class LanveriaPushManager {
	
	/**
	 * 注册
	 * @param application
	 * @param appId 应用APPID
	 */
	public static void regist(Application application,String appId) {
		// Defaults isCreate to true, so notifications also show while the app is in front.
		regist(application, appId, true);
	}
	
	/**
	 * 注册，isCreate为true时，应用在前台时也弹出通知
	 * @param application
	 * @param appId
	 * @param isCreate
	 */
	public static void regist(Application application,String appId,boolean isCreate) {
		// This is set before the null check, so it changes even when registration aborts.
		// LanveriaPushMessageIntentService reads it to decide whether to show notifications while
		// the app is on top.
		PushConfig.enabled = isCreate;	
		if (application == null) {			
			PushLog.error("LanveriaPushManager regist ,application==null,return");
			return;
		}
		PrefsStore.saveBoolean(application.getApplicationContext(),PushConfig.turnOnServiceKey,true);
		// The lifecycle callbacks need API 14. On older devices registration still starts the
		// service, but without badge resets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			init(application);
		}
		Bundle bundle = new Bundle();
		String packageName = application.getPackageName();
		bundle.putString("appId", appId);
		bundle.putString("packageName", packageName);
		PushLog.info("LanveriaPushManager ,regist appId = " + appId + " packageName = " + packageName);
		startPushService(application, 101 ,bundle);
	}
	
	/**
	 * 获取推送服务Clientid
	 * @param context
	 * @return 返回推送服务的clientid
	 */
	public static String getClientId(Context context) {
		// PushStorage is checked first. If it has no id, the preference value is used, and a
		// non-empty one is copied into PushStorage so later calls find it there. The result is ""
		// when neither source has an id.
		String clientId = PushStorage.getClientId(context);
		if (TextUtils.isEmpty(clientId)) {
			clientId = PrefsStore.getString(context, PushConfig.clientIdKey, "");
			if (!TextUtils.isEmpty(clientId)) {
				PushStorage.insertClientId(context,clientId);
			}						
		}
		PushLog.info("LanveriaPushManager ,getClientId = " + clientId);
		return clientId;
	}

	/**
	 * application生命周期监听------删除角标
	 * @param application
	 */
	private static void init(final Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				
				
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				// onActivityCreated has just cleared the badge and set the flag, so the first
				// start after a create skips a second clear. Clearing the flag here makes later
				// starts, such as returning from the background, clear it again.
				if (!isPassActivityOnCreate) {
					NotificationHelper.MESSAGE_COUNT = 0;
					BadgeHelper.setBadge(activity, NotificationHelper.MESSAGE_COUNT);
				}
				isPassActivityOnCreate = false;
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				
				
			}
			
			@Override
			public void onActivityResumed(final Activity activity) {
				// The first LanveriaPushService found decides the outcome. If it is this app's
				// own, it is woken with action code 111. If it belongs to another package, it is
				// left alone. Only when none runs is a new one started with action code 106 and no
				// bundle.
				boolean hasService = false;
				if (PrefsStore.getBoolean(application.getApplicationContext(),PushConfig.turnOnServiceKey, false)) {
					ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
					List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);		
					for (RunningServiceInfo serviceInfo : list) {
						if (serviceInfo.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {	
							hasService = true;
							if(serviceInfo.service.getPackageName().equals(application.getPackageName())){
								final Intent intent = new Intent(activity, LanveriaPushService.class);
								intent.putExtra("startServiceAction", 111);
								try {
									application.startService(intent);
								} catch (Exception e) {
									PushLog.error("onActivityResumed, start service error: " + e.toString());
									e.printStackTrace();
								}																		
							}
							break;
						}
					}	
					PushLog.debug("LanveriaPushManager onActivityResumed isRunning = " + hasService);
					
					if (!hasService) {
						startPushService(application, 106 ,null);
					}				
				} else {
					PushLog.debug("Acme推送已关闭... ");				
				}				
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				
				
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				// The badge is reset on destroy only when TaskUtils no longer reports this
				// package's process as running.
				if (!TaskUtils.isProcessRunning(activity, activity.getPackageName())) {
					NotificationHelper.MESSAGE_COUNT = 0;
					BadgeHelper.setBadge(activity, NotificationHelper.MESSAGE_COUNT);
				}			
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				isPassActivityOnCreate = true;
				NotificationHelper.MESSAGE_COUNT = 0;
				BadgeHelper.setBadge(activity, NotificationHelper.MESSAGE_COUNT);
			}
		});
	}

	/**
	 * 启动服务
	 * @param context
	 * @param action
	 * @param bundle
	 */
	private static void startPushService(Context context,int action,Bundle bundle) {
		// Only the first foreign LanveriaPushService found is stopped before this package's own is
		// started. The bundle may be null, as on the resume path.
		try {			
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
			PushLog.info("LanveriaPushManager LanveriaPushService list.size() = " + list.size());
			for (RunningServiceInfo runningServiceInfo : list) {
				if (runningServiceInfo.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {
					if (!runningServiceInfo.service.getPackageName().equals(context.getPackageName())) {
						Intent intent = new Intent();
						intent.setComponent(runningServiceInfo.service);
						context.stopService(intent);
						break;
					}
				}
			}
			Intent intent = new Intent(context, Class.forName("com.lanveria.android.push.main.LanveriaPushService"));
			intent.putExtra("startServiceAction", action);
			intent.putExtra("startServiceBundle", bundle);
			try {
				context.startService(intent);
			} catch (Exception e) {
				PushLog.error("onActivityResumed, start service error: " + e.toString());
				e.printStackTrace();
			}													
		} catch (ClassNotFoundException e) {	
			PushLog.error("请检查sdk接入是否正常:" + e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * 停止服务
	 * @param context
	 */
	public static void stopPushService(Context context) {		
		// The flag is saved before the stop, so the resume callback stops restarting the service
		// even if the stop below fails. Only this package's own instance is stopped; instances
		// hosted by other packages keep running.
		PrefsStore.saveBoolean(context.getApplicationContext(), PushConfig.turnOnServiceKey, false);
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
			PushLog.info("LanveriaPushManager LanveriaPushService list.size() = " + list.size());
			for (RunningServiceInfo runningServiceInfo : list) {
				if (runningServiceInfo.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {
					if (runningServiceInfo.service.getPackageName().equals(context.getPackageName())) {
						Intent intent = new Intent();
						intent.setComponent(runningServiceInfo.service);
						context.stopService(intent);
						break;
					}
				}
			}
		} catch (Exception e){
			PushLog.error("停止服务异常:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * 设置是否调试模式
	 * @param debug 是否开启调试模式
	 */
	public static void setDebug(Context context,boolean debug) {
		PushLog.setDebug(debug);
		// Persisted so LanveriaPushKeepAliveReceiver can restore debug mode in its own onReceive.
		PrefsStore.saveBoolean(context,"debugMode",debug);
	}
		
	/**
	 * 是否刚经过onActivityCreated
	 */
	private static boolean isPassActivityOnCreate = false;

}
