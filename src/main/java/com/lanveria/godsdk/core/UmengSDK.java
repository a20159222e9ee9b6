/*
 * Adapts the Umeng analytics library (MobclickAgent) to the GodSDK plugin protocol. initSDK reads
 * the app key and channel from the manifest meta-data, then applies debug mode, the normal
 * scenario type and an optional secret taken from cpInfo, and returns a success flag.
 * getPluginByType then hands out either this object or the inner analytics adapter. Each adapter
 * method writes a debugger log line and forwards the call to MobclickAgent. Quit, release and
 * lifecycle hooks do nothing here.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

public class UmengSDK implements SDKPluginProtocol {
	/**
	 * Created once per plugin; initSDK sets its debug mode and getPluginByType returns this same
	 * instance for ANALYTICS, so both touch one object.
	 */
	private UmengAnalytic mUmengAnalytic = new UmengAnalytic();
	@Override
	public void release(Activity activity) {
		
	}

	public class UmengAnalytic implements AnalyticsPluginProtocol {
		private static final String ANALYTIC_NAME = "Umeng";

		@Override
		public String getAnalyticName() {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic getAnalyticName");
			return ANALYTIC_NAME;
		}

		@Override
		public void onEvent(Activity activity, String eventId) {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic onEvent "+eventId);
			MobclickAgent.onEvent(activity, eventId);
		}

		@Override
		public void onEvent(Activity activity, String eventId, Map<String, String> map) {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic onEvent "+eventId);
			MobclickAgent.onEvent(activity, eventId, map);
		}

		@Override
		public void onKillProcess(Context context) {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic onKillProcess");
			MobclickAgent.onKillProcess(context);
		}

		@Override
		public void onPauseSession(Activity activity) {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic onPauseSession");
			MobclickAgent.onPause(activity);
		}

		@Override
		public void onResumeSession(Activity activity) {

			GodSDK.getInstance().getDebugger().i("UmengAnalytic onResumeSession");
			MobclickAgent.onResume(activity);
		}

		@Override
		public void reportError(Context context, String errorId, String errorMsg) {

			GodSDK.getInstance().getDebugger().i("UmengAnalytic reportError "+errorId+" ;errorMsg: "+errorMsg);
			// Only one string is passed, so the id is folded into the message: id "E1" with
			// message "boom" is sent as "errorId: E1\nboom".
			MobclickAgent.reportError(context, "errorId: "+errorId+"\n"+errorMsg);
		}

		@Override
		public void reportError(Context context, String errorId, Throwable trowable) {
			// The errorId reaches only the log here; the Throwable alone goes to MobclickAgent,
			// and it must be non-null because getMessage() is called for the log line.
			GodSDK.getInstance().getDebugger().i("UmengAnalytic reportError "+errorId+" ;trowable: "+trowable.getMessage());
			MobclickAgent.reportError(context, trowable);
		}

		@Override
		public void setCatchUncaughtExceptions(Context context, boolean enabled) {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic setCatchUncaughtExceptions "+enabled);
			// The context is not passed on; MobclickAgent takes only the flag.
			MobclickAgent.setCatchUncaughtExceptions(enabled);
		}

		@Override
		public void setSessionContinueMillis(long interval) {
			GodSDK.getInstance().getDebugger().i("UmengAnalytic setSessionContinueMillis "+interval);
			MobclickAgent.setSessionContinueMillis(interval);
		}

		/**
		 * Not part of AnalyticsPluginProtocol; initSDK calls it with the debug mode from
		 * GodSDKAnalytics.
		 */
		public void setDebugMode(boolean enabled) {
			MobclickAgent.setDebugMode(enabled);
		}
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		// Any type other than SDK or ANALYTICS yields null rather than an exception.
		Object result = null;
		switch (type) {
		case SDK:
			result = this;
			break;
		case ANALYTICS:
			result = mUmengAnalytic;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public ActivityLifeCycleListener getActivityLifeCycleListener() {
		return null;
	}

	@Override
	public boolean initSDK(Activity activity, Map<String, String> cpInfo,
			SDKListener listener) {
		// Stays false unless the manifest carries both a non-empty key and a non-empty channel.
		boolean ret = false;
		String packageName = activity.getApplicationContext().getPackageName();
		ApplicationInfo appInfo;
		try {
			// GET_META_DATA is needed, or metaData comes back without the manifest entries;
			// NameNotFoundException is caught below and leaves ret false.
			appInfo = activity.getPackageManager().getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);

			if (appInfo.metaData != null) {
				String UMENG_APPKEY = appInfo.metaData.getString("UMENG_APPKEY");
				String UMENG_CHANNEL = appInfo.metaData.getString("UMENG_CHANNEL");
				GodSDK.getInstance().getDebugger().i("UmengSDK UMENG_APPKEY == "+UMENG_APPKEY);
				GodSDK.getInstance().getDebugger().i("UmengSDK UMENG_CHANNEL == "+UMENG_CHANNEL);
				// TextUtils.isEmpty treats null and "" alike, so a missing meta-data entry fails
				// init just like an empty one.
				if (!TextUtils.isEmpty(UMENG_APPKEY) && !TextUtils.isEmpty(UMENG_CHANNEL)) {
					boolean debugMode = GodSDKAnalytics.getInstance().getDebugMode();
					mUmengAnalytic.setDebugMode(debugMode);
					MobclickAgent.setScenarioType(activity, MobclickAgent.EScenarioType.E_UM_NORMAL);
					// cpInfo is wrapped as JSON only to read one key; optString returns "" when
					// the key is absent, so setSecret is then skipped.
					JSONObject cpInfoJson = new JSONObject(cpInfo);
					String umengSecretKey = cpInfoJson.optString("UMENG_SECRETKEY");
					if (!TextUtils.isEmpty(umengSecretKey)) {
						MobclickAgent.setSecret(activity, umengSecretKey);
					}
					GodSDK.getInstance().getDebugger().d("Umeng SDK init success");
					ret = true;
				} else {
					GodSDK.getInstance().getDebugger().e("UmengSDK初始化参数为空");
				}
			} else {
				GodSDK.getInstance().getDebugger().e("UmengSDK AndroidManifest.xml metaData参数不存在");
			}
		} catch (PackageManager.NameNotFoundException e) {
			GodSDK.getInstance().getDebugger().e("UmengSDK initSDK Exception",e);
		}
		return ret;
	}

	@Override
	public boolean isQuitRequired() {
		// No quit step is needed because quit does nothing.
		return false;
	}

	@Override
	public void quit(Activity context, SDKListener listener) {

	}

}
