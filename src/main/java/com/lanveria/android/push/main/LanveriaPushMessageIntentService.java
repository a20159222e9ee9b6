/*
 * Abstract base an app extends to receive push events. Each intent carries a LanveriaPushMessage
 * under "msg"; a null message is ignored. Status messages go to onRegistSucceed or onRegistFailed.
 * Other messages may be shown as notifications and are always passed to onMessageArrived.
 * LanveriaPushService is then told the outcome, with action code 112 when notifications are
 * enabled and 113 when they are disabled, plus the msgid in a bundle.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationManagerCompat;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.NotificationHelper;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;
import com.lanveria.android.push.utils.TaskUtils;

import java.util.List;

public abstract class LanveriaPushMessageIntentService extends IntentService{
	
	/**
	 * 收到推送消息
	 * @param context
	 * @param pushMessage
	 */
	public abstract void onMessageArrived(Context context,LanveriaPushMessage pushMessage);
	
	public abstract void onRegistSucceed(Context context);
	
	public abstract void onRegistFailed(Context context);
	
	public LanveriaPushMessageIntentService() {
		super("LanveriaPushMessageIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LanveriaPushMessage pushMessage = intent.getParcelableExtra("msg");	
		PushLog.debug("LanveriaPushMessageIntentService onReceive packageName:" + getPackageName(), "msg = " + pushMessage);
		if (pushMessage != null) {
			// A type equal to PushConfig.typeStatus marks a registration result rather than a
			// notification. Its ext text must be numeric, or parseInt throws. Flag values other
			// than statusLoginSucceed and statusConnectFailed are ignored.
			if (pushMessage.getType() == PushConfig.typeStatus) {
				int flag = Integer.parseInt(pushMessage.getExt());
				if (flag == PushConfig.statusLoginSucceed) {
					onRegistSucceed(getApplicationContext());
				} else if (flag == PushConfig.statusConnectFailed) {
					onRegistFailed(getApplicationContext());
				}					
			} else {
				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
				boolean notificationEnable = notificationManagerCompat.areNotificationsEnabled();
				Bundle bundle = new Bundle();
				bundle.putLong("msgid", pushMessage.getMsgid());
				PushLog.debug("LanveriaPushMessageIntentService 应用是否允许弹出通知,notificationEnable = " + notificationEnable);
				if (notificationEnable) {
					// A notification is shown when regist set PushConfig.enabled, or when the app
					// is not on top. With isCreate false, a message that arrives while the app is
					// in front reaches only onMessageArrived.
					if (PushConfig.enabled || !TaskUtils.isAppOnTop(getApplicationContext())) {
						NotificationHelper.showNotification(getApplicationContext(),pushMessage);
					}
					//透传消息再回调给开发者及各推送次数反馈服务
					onMessageArrived(getApplicationContext(), pushMessage);
					// The return keeps this path from also sending the disabled-notification
					// feedback below. Here the callback runs before the feedback, and on the
					// disabled path the order is reversed.
					startPushService(112, bundle);
					return;
				}
				startPushService(113, bundle);
				onMessageArrived(getApplicationContext(), pushMessage);
			}			
		}
	}

	/**
	 * 启动推送服务
	 * @param action 推送服务服务行为
	 * @param bundle 数据存储
	 */
	private void startPushService(int action,Bundle bundle) {
		// Unlike LanveriaPushManager, this reuses the first running LanveriaPushService in any
		// package instead of stopping it. Only when none runs is this package's own service
		// started, resolved by class name.
		try {
			ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningServiceInfo> lists = activityManager.getRunningServices(Integer.MAX_VALUE);
			for (RunningServiceInfo runningServiceInfo : lists) {
				if (runningServiceInfo.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {
					PushLog.info("LanveriaPushMessageIntentService  LanveriaPushService 正在运行,包名 = " + runningServiceInfo.service.getPackageName());				
					Intent i = new Intent();
					i.setComponent(runningServiceInfo.service);
					i.putExtra("startServiceAction", action);
					i.putExtra("startServiceBundle", bundle);				
					startService(i);
					return;
				}
			}
			PushLog.info("LanveriaPushMessageIntentService  开启一个新的BoyaaPushService,包名 = " + getPackageName());
			Intent intent2 = new Intent(getApplicationContext(),  Class.forName("com.lanveria.android.push.main.LanveriaPushService"));
			intent2.putExtra("startServiceAction", action);
			intent2.putExtra("startServiceBundle", bundle);		
			startService(intent2);
		} catch (ClassNotFoundException e) {
			PushLog.error("请检查sdk接入是否正常:" + e.toString());
			e.printStackTrace();
		}	
	}
}
