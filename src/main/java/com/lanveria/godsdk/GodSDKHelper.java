/*
 * Connects the game to the GodSDK modules through a lazily created singleton. init must run first:
 * it installs listeners for init, account, payment, push, customer-service and share callbacks,
 * sets debug modes, and starts SDK initialisation. onInitSuccess then reads the quit and
 * float-view requirements and publishes SDK capabilities into Dict, at most once, guarded by a
 * static flag. Pay requests record an order id per pay ID in orders, and the pay callbacks look it
 * up when the SDK's extras give none. Flags such as mIsChangeAccount and
 * mShouldDestoryAndKillProcess carry a request's intent to the later callback or lifecycle event
 * that acts on it.
 */
package com.lanveria.godsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanveria.common.BaseDialog;
import com.lanveria.common.EventCenter;
import com.lanveria.common.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CServiceListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.channel.ChannelManager;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.godsdk.core.GodSDKCService;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.godsdk.core.GodSDKPush;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.iap.IapResponse;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.lordland.sina.LuaCallManager;
import com.lanveria.lordland.sina.Utility;
import com.lanveria.thirdpart.umen.Umen;
import com.lanveria.util.UtilTool;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GodSDKHelper {
	public final static String TAG = "lanveria";
	
	/**
	 * Passed in init to the debug modes of GodSDK, IAP, account, push and ChannelManager, so one
	 * change affects all of them.
	 */
	private static  boolean mDebugSwitch = false;
	/**
	 * Used only for GodSDKCService's debug mode in init.
	 */
	private static  boolean mDebugKeFuSwitch = false;
	private static  boolean mDebugADS = false;

	private JSONObject json;
	/**
	 * Set from GodSDK in checkIsQuitRequired and forced false when the channel ignores the GodSDK
	 * exit; quit() calls GodSDK.quit only when this is true.
	 */
	private boolean mIsQuitRequired = false;
	/**
	 * Read after init succeeds; when true, the float view is shown on login success and on resume,
	 * and hidden on pause.
	 */
	private boolean mIsFloatViewRequired = false;
	/**
	 * Set by the quit callbacks; onDestroy releases the SDK and kills the process only after a
	 * successful quit.
	 */
	private boolean mShouldDestoryAndKillProcess = false;
	/**
	 * Set when an account switch goes through logout, so that onLogoutSuccess logs in again with
	 * the same tag.
	 */
	private boolean mIsChangeAccount = false;
	/**
	 * While true, the next onLoginSuccess is swallowed (no float view, no ChannelManager notice)
	 * and the flag is cleared; a login failure also clears it.
	 */
	private boolean mIsLoginCmdFromPayFail = false;
	/**
	 * Static, so the Dict publishing in setGodSDKInfoForLua happens at most once for the loaded
	 * class, even across repeated init calls.
	 */
	private static boolean hasGetSdkInfo = false;
	private String accessToken = "accessToken";
	private String lenovoAccessToken = "token";
	/**
	 * Holds the proom value parsed from the most recent pay request; a value of 1 makes
	 * onPaySuccess show the success message.
	 */
	private int proom =0;
	/**
	 * Cleared just before initSDK in init and set true in onInitSuccess.
	 */
	private boolean isGodSDKinitOK = false;
	
	/**
	 * Kept in fields so that registEventProcessor registers each processor only once.
	 */
	private EventCenter.EventProcessor checkIsQuitProcessor;
	private EventCenter.EventProcessor checkIsLoginProcessor;

	private static GodSDKHelper instance = null;	

	private GodSDKHelper() {
	}

	private void checkIsFloatViewRequired() {
		mIsFloatViewRequired = GodSDKAccount.getInstance().isFloatViewRequired();
	}

	/**
	 * Queries GodSDK, so it is called from onInitSuccess or later; ChannelManager's ignoreGodExit
	 * overrides a true answer.
	 */
	private void checkIsQuitRequired() {

		mIsQuitRequired = GodSDK.getInstance().isQuitRequired();
		if (ChannelManager.getInstance().ignoreGodExit()) {
			mIsQuitRequired = false;
		}
		Log.d(TAG, "IsQuitRequired = " + (mIsQuitRequired ? "true" : "false"));
	}

	/**
	 * Refreshes the flag before returning it, so event queries see the SDK's current answer and
	 * not the value cached at init.
	 */
	private boolean checkQuitStatus() {
		checkIsQuitRequired();
		return mIsQuitRequired;
	}

	/**
	 * The unlocked null check avoids locking once the instance exists; initInstance repeats the
	 * check under the class lock, so concurrent first callers construct only one instance.
	 */
	public static GodSDKHelper getInstance() {
		if (instance == null) {
			initInstance();
		}
		return instance;
	}

	private static synchronized void initInstance() {
		if (instance == null) {
			instance = new GodSDKHelper();
		}
		
		
	}

	/**
	 * Returns 0 when pmode is not a decimal integer, for example "abc" or null, after printing the
	 * stack trace, so the pay callbacks still report with mode 0.
	 */
	private int pomdeParseInt(String pmode) {
		int mMode = 0;
		try {
			mMode = Integer.parseInt(pmode);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return mMode;
	}

	/**
	 * Both handlers answer queries by writing into Dict instead of returning a value:
	 * checkIsQuitRequired writes quit as 1 or 0, and checkIsLogin writes login for the tag passed
	 * as the event's second argument. The null checks mean repeated init calls register nothing
	 * new.
	 */
	private void registEventProcessor() {
		if (checkIsQuitProcessor == null) {
			checkIsQuitProcessor = new EventCenter.EventProcessor() {
				@Override
				public void onEvent(String eventName, String tag) {
					int isQuitRequired = checkQuitStatus() ? 1 : 0;
					Dict.setInt("lanveria_godsdk", "quit", isQuitRequired);

				}
			};
			EventCenter.getInstance().registEvent("checkIsQuitRequired", checkIsQuitProcessor);
		}

		if (checkIsLoginProcessor == null) {
			checkIsLoginProcessor = new EventCenter.EventProcessor() {
				@Override
				public void onEvent(String eventName, String loginTag) {

					boolean isLogin = GodSDKAccount.getInstance().isLogined(AppGame.getInstance(), loginTag);
					Log.d(TAG, "loginTag = " + loginTag + ", isLogin = " + (isLogin ? "true" : "false"));
					Dict.setInt("lanveria_godsdk", "login", isLogin ? 1 : 0);
				}
			};
			EventCenter.getInstance().registEvent("checkIsLogin", checkIsLoginProcessor);
		}
	}

	private SDKListener mSDKListner = new SDKListener() {

		@Override
		public void onInitFailed(CallbackStatus status) {
			ChannelManager.getInstance().onInitFailed(status);
			Log.d(TAG, "----------GodSDK  onInitFailed-------------"+status.toString());
		}

		@Override
		public void onInitSuccess(CallbackStatus status) {
			Log.d(TAG, "-----------GodSDK  onInitSuccess------------"+status.toString());
			GodSDK.getInstance().getDebugger().i("----------call back onInitSuccess  SDKListener ");
			Log.d(TAG, "-----------GodSDK onInit Completed------------");
			// The order matters: setOtherInfos inside setGodSDKInfoForLua reads mIsQuitRequired,
			// so checkIsQuitRequired must come first, and ChannelManager is told last, once Dict
			// holds the SDK info.
			isGodSDKinitOK = true;
			checkIsQuitRequired();
			checkIsFloatViewRequired();
			GodSDKPush.getInstance().turnOnPush(AppGame.getInstance());
			Umen.init();
			setGodSDKInfoForLua();
			ChannelManager.getInstance().onInitSuccess(status);
		}

		@Override
		public void onQuitCancel(CallbackStatus status) {
			Log.d(TAG, "-----------GodSDK  onQuitCancel-------------");
			// Cancelling keeps onDestroy from releasing the SDK and killing the process.
			mShouldDestoryAndKillProcess = false;
		}

		@Override
		public void onQuitSuccess(CallbackStatus status) {
			Log.d(TAG, "----------GodSDK  onQuitSuccess------------");
			// Set before exitApp, so that a later onDestroy releases the SDK and kills the
			// process.
			mShouldDestoryAndKillProcess = true;
			Utility.instance.exitApp();
		}
	};

	/**
	 * Failures of login or of either kind of switch reach ChannelManager as login failures, and
	 * both kinds of switch success go to onSDKSwitchAccountSuccess.
	 */
	private AccountListener mAccountListener = new AccountListener() {
		@Override
		public void onLoginFailed(CallbackStatus status, String loginTag) {
			mIsLoginCmdFromPayFail = false;
			Log.e(TAG, "-----------------GodSDKHelper.onLoginFailed---------------");
			ChannelManager.getInstance().onLoginFail(status,loginTag);
		}

		@Override
		public void onLoginSuccess(CallbackStatus status, String loginTag) {
			if (mIsLoginCmdFromPayFail)
			{
				mIsLoginCmdFromPayFail = false;
				return;
			}
			Log.i(TAG, "-----------------GodSDKHelper.onLoginSuccess---------------");
			Log.d(TAG,"----------mIsFloatViewRequired = "+mIsFloatViewRequired);
			if (mIsFloatViewRequired) {
				GodSDKAccount.getInstance().showFloatView(AppGame.getInstance());
			}
			ChannelManager.getInstance().onLoginSuccess(status,loginTag);
		}

		@Override
		public void onLogoutFailed(CallbackStatus status, String loginTag) {
			Log.e(TAG, "onLogoutFailed, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
		}

		@Override
		public void onLogoutSuccess(CallbackStatus status, String loginTag) {
			Log.d(TAG, "onLogoutSuccess, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
			// Only a logout started by the logout branch of requestSwitchAccount leads to a fresh
			// login with the same tag; clearing the flag keeps a later ordinary logout from doing
			// so.
			if (mIsChangeAccount)
			{
				requestLogin(loginTag);
				mIsChangeAccount = false;
			}
		}

		@Override
		public void onSDKLogout(CallbackStatus status, String loginTag) {
			Log.d(TAG, "onSDKLogout, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
		}

		@Override
		public void onSDKLogoutFailed(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSDKLogoutFailed, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
		}

		@Override
		public void onSDKLogoutSuccess(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSDKLogoutSuccess, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
		}

		@Override
		public void onSDKSwitchAccount(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSDKSwitchAccount, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
		}

		@Override
		public void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSDKSwitchAccountFailed, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
			ChannelManager.getInstance().onLoginFail(status,loginTag);
		}

		@Override
		public void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSDKSwitchAccountSuccess, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
			ChannelManager.getInstance().onSDKSwitchAccountSuccess(status,loginTag);
		}

		@Override
		public void onSwitchAccountFailed(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSwitchAccountFailed, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
			ChannelManager.getInstance().onLoginFail(status,loginTag);
		}

		@Override
		public void onSwitchAccountSuccess(CallbackStatus status, String loginTag) {
			Log.d(TAG,"onSwitchAccountSuccess, CallbackStatus = "+ status.toString()+", loginTag = "+loginTag);
			ChannelManager.getInstance().onSDKSwitchAccountSuccess(status,loginTag);
		}
	};

	private IAPListener mIAPListener = new IAPListener() {

		@Override
		public void onPayFailed(CallbackStatus status, String pmode) {

			// A null status is ignored: no message is shown and IapResponse gets no report.
			if (status == null)
				return;

			int mainStatus = status.getMainStatus();
			int subStatus = status.getSubStatus();
			Log.d(TAG, "---mainStatus =  " + mainStatus, "---subStatus = " + subStatus);
			// Uses the order id saved by requestGodSDKPay for this pay ID; it is null if no such
			// request was recorded.
			String mOrderId = orders.get(pmode);
			String msg = status.getMsg();
			int mPmode = pomdeParseInt(pmode);

			// 20100: failed, 20101: canceled, 20102: SMS timeout
			switch (mainStatus) {
			// Only a cancel reports code C, without the SDK message; every other status reports F
			// with the message, and they differ only in the text shown.
			case 20101:
				BaseDialog.showMessage(UtilTool.getMsg(AppGame.GetString("pay_calcel")));
				IapResponse.instance().onPayResponseCancel("C", mOrderId, mPmode);
				break;
			case 20102:
				BaseDialog.showMessage(UtilTool.getMsg(AppGame.GetString("pay_send_sms_timeout")));
				IapResponse.instance().onPayResponseFail("F", mOrderId, mPmode, msg);
				break;
			case 20100:
				BaseDialog.showMessage(UtilTool.getMsg(AppGame.GetString("pay_fail")));
				IapResponse.instance().onPayResponseFail("F", mOrderId, mPmode, msg);
				break;
			// Statuses not listed are handled like 20100, plus an extra log line.
			default:
				BaseDialog.showMessage(UtilTool.getMsg(AppGame.GetString("pay_fail")));
				IapResponse.instance().onPayResponseFail("F", mOrderId, mPmode, msg);
				Log.d(TAG, "onPayFailed");
				break;
			}
		}

		@Override
		public void onPaySuccess(CallbackStatus status, String mPmode) {
			String mCheckCode = null;
			String mOrderId = null;
			try {
				// When extras are present, ChannelManager may claim the purchase through
				// onGetPurchaseData, and the method then returns without reporting anything
				// itself.
				Map<String, String> mExtras = status.getExtras();
				
				if (mExtras != null) {
					if(ChannelManager.getInstance().onGetPurchaseData(status,mPmode)){
						return;
					}
					mCheckCode = mExtras.get("checkcode");
					mOrderId = mExtras.get("orderid");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Falls back to the id saved at request time, for example when the extras are null or
			// have no orderid.
			if (mOrderId == null) {
				mOrderId = orders.get(mPmode);
			}

			Log.d(TAG, "---checkcode =  " + mCheckCode, "---subStatus = " + mOrderId);

		
			// The boolean from savePayInfo is passed to onPayResponse as 1 or 0, together with
			// code P and the parsed pay mode.
			boolean cur_pay_flag = IapResponse.instance().savePayInfo(0, mOrderId);
			int pMode = pomdeParseInt(mPmode);
			IapResponse.instance().onPayResponse("P", mOrderId, "", cur_pay_flag ? 1 : 0, pMode);
			// proom comes from the latest requestGodSDKPay and is not tied to this pay ID.
			if(proom ==1){
				BaseDialog.showMessage(UtilTool.getMsg(AppGame.GetString("pay_success")));
			}
		}
	};

	/**
	 * Every push callback is empty: the listener is registered in init but ignores all results.
	 */
	private PushListener mPushListener = new PushListener() {

		@Override
		public void onSetTagsSuccess(CallbackStatus status, String info) {
		}

		@Override
		public void onSetTagsFailed(CallbackStatus status, String info) {
		}

		@Override
		public void onRemoveAliasSuccess(CallbackStatus status, String info) {

		}

		@Override
		public void onRemoveAliasFailed(CallbackStatus status, String info) {

		}

		@Override
		public void onRemoveTagsSuccess(CallbackStatus status, String info) {

		}

		@Override
		public void onRemoveTagsFailed(CallbackStatus status, String info) {

		}

		@Override
		public void onAddAliasSuccess(CallbackStatus status, String info) {

		}

		@Override
		public void onAddAliasFailed(CallbackStatus status, String info) {

		}
	};
	
	/**
	 * Share outcomes map to LuaCallManager.onShareResult as 1 for complete, 0 for cancel and -1
	 * for error.
	 */
	private ShareListener mSDKShareListner = new ShareListener() {

		@Override
		public void onCancel(CallbackStatus status, String info, int code) {
			Log.i("onCancel share result="+status.getMsg()+",arg1="+info+",arg2="+code);
			LuaCallManager.onShareResult(0);
		}

		@Override
		public void onComplete(CallbackStatus status, String info, int code) {
			Log.i("onComplete share result="+status.getMsg()+",arg1="+info+",arg2="+code);
			LuaCallManager.onShareResult(1);
		}

		@Override
		public void onError(CallbackStatus status, String info, int code) {
			Log.i("onError share result="+status.getMsg()+",arg1="+info+",arg2="+code);
			LuaCallManager.onShareResult(-1);
		}

	};
	
	private CServiceListener mCServiceListener = new CServiceListener(){
		
		@Override
		public void onError(CallbackStatus status, String info) {
			// Logs one of three fixed messages depending on the main status; any other code is
			// ignored.
			int error = status.getMainStatus();
			if (error == 100100) {
				Log.d("CServiceListener__onError__js", "进入客服失败");
			} else if (error == 100200) {
				Log.d("CServiceListener__onError__js", "设置环境失败");
			} else if (error == 100300) {
				Log.d("CServiceListener__onError__js", "获取未读消息失败");
			}
		}

		@Override
		public void onGetDynamicInfo(String info, String extra) {
			
		}

		@Override
		public void onGetUnreadMsgNum(int num, String info) {
			Log.d("CServiceListener__onGetUnreadMsgNum__111 js__num:",num);
			// The unread count is forwarded unchanged to LuaCallManager.
			LuaCallManager.getInstance().getUnreadMsg(num);
			Log.d("CServiceListener__onGetUnreadMsgNum__js__num:",num);
		}
	};

	/**
	 * Maps each pay ID to its order id; it is written by requestGodSDKPay and read by both pay
	 * callbacks. Entries are never removed, and a repeated pay ID overwrites the earlier order.
	 */
	private Map<String, String> orders = new HashMap<String, String>();

	/**
	 * Stores the pay modes as a JSON array string, for example the set {"1","5"} becomes ["1","5"]
	 * in the set's iteration order; a null set writes nothing.
	 */
	private void setSupportPmodesForLua() {
		Set<String> pmodes = GodSDKHelper.getInstance().getSupportingPmodesForLua();

		if (pmodes != null) {
			Log.i(TAG, "GodSDKHelper.getSupportingPmodesForLua = " + pmodes.toString());
			Dict.setString("lanveria_godsdk", "pmodes", new JSONArray(pmodes).toString());
		} else {
			Log.i(TAG, "GodSDKHelper.getSupportingPmodesForLua = " + "null");
		}
	}

	private void setSupportLoginTagForLua() {
		Set<String> loginTags = GodSDKHelper.getInstance().getSupportLoginTagsForLua();

		// Works like the pay-mode export; the default tag is written only when it is non-empty, so
		// an earlier value stays otherwise.
		if (loginTags != null) {
			Log.i(TAG, "GodSDKHelper.getSupportLoginTagsForLua = " + loginTags.toString());
			Dict.setString("lanveria_godsdk", "login_tags", new JSONArray(loginTags).toString());
		} else {
			Log.i(TAG, "GodSDKHelper.getSupportLoginTagsForLua = " + "null");
		}

		String defaultLoginTag = GodSDKHelper.getInstance().getDefaultLoginTagsForLua();

		if (!TextUtils.isEmpty(defaultLoginTag)) {
			Dict.setString("lanveria_godsdk", "default_login_tag", defaultLoginTag);
		}
	}

	/**
	 * A null or empty registration id leaves any previously stored client id in place.
	 */
	private void setLanveriaPushClientID() {
		String lanveriaPushClientID = GodSDKPush.getInstance().getRegistrationId(AppGame.getInstance());
		Log.i("tiancai","clientid:"+lanveriaPushClientID);

		if (!TextUtils.isEmpty(lanveriaPushClientID)) {
			Dict.setString("lanveria_push", "lanveria_push_client_id", lanveriaPushClientID);
		}
	}

	private void setOtherInfos() {
		// Uses the cached quit flag, which onInitSuccess has just refreshed when reached from
		// there.
		Dict.setInt("lanveria_godsdk", "quit", GodSDKHelper.getInstance().isQuitRequired() ? 1 : 0);

		String channelSymbol = GodSDKHelper.getInstance().getChannelSymbol(AppGame.getInstance());
		Log.d(TAG, "channelSymbol = " + channelSymbol);
		if (!TextUtils.isEmpty(channelSymbol)) {
			Dict.setString("lanveria_godsdk", "channel_symbol", channelSymbol);
		}
	}

	/**
	 * The static flag is set only after all four writes. The method is reached from onInitSuccess
	 * and from checkSDKInfo, and only the first call does any work.
	 */
	private void setGodSDKInfoForLua() {

		if (hasGetSdkInfo)
			return;

		setSupportPmodesForLua();

		setSupportLoginTagForLua();

		setOtherInfos();

		setLanveriaPushClientID();

		hasGetSdkInfo = true;
	}

	public void onCreate() {
		ActivityAgent.onCreate(AppGame.getInstance());
	}

	/**
	 * The float view is shown on resume and hidden on pause only when required, so it stays
	 * visible only while the Activity is in the foreground.
	 */
	public void onResume() {
		ActivityAgent.onResume(AppGame.getInstance());
		if (mIsFloatViewRequired) {
			GodSDKAccount.getInstance().showFloatView(AppGame.getInstance());
		}
		ChannelManager.getInstance().onResume();
	}

	public void onPause() {
		ActivityAgent.onPause(AppGame.getInstance());
		if (mIsFloatViewRequired) {
			GodSDKAccount.getInstance().hideFloatView(AppGame.getInstance());
		}
		ChannelManager.getInstance().onPause();
	}

	public void onStart() {
		ActivityAgent.onStart(AppGame.getInstance());
	}

	public void onStop() {
		ActivityAgent.onStop(AppGame.getInstance());
		ChannelManager.getInstance().onStop();
	}

	public void onRestart() {
		ActivityAgent.onRestart(AppGame.getInstance());
		ChannelManager.getInstance().onRestart();
	}

	/**
	 * ChannelManager gets onDestroy before the process may be killed; nothing runs after
	 * killProcess.
	 */
	public void onDestroy() {
		ActivityAgent.onDestroy(AppGame.getInstance());
		ChannelManager.getInstance().onDestroy();
		if (mShouldDestoryAndKillProcess) {
			GodSDK.getInstance().release(AppGame.getInstance());
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityAgent.onActivityResult(AppGame.getInstance(), requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent) {
		ActivityAgent.onNewIntent(AppGame.getInstance(), intent);
	}

	/**
	 * Does nothing unless the SDK asked for its own quit flow, whereas requestGodSDKQuit calls
	 * GodSDK.quit unconditionally.
	 */
	public void quit() {
		if (mIsQuitRequired) {
			GodSDK.getInstance().quit(AppGame.getInstance());
		}
	}

	/**
	 * Listeners and debug modes are set before initSDK, so callbacks fired during initialisation
	 * already find them in place.
	 */
	public void init() {
		GodSDK.getInstance().setSDKListener(mSDKListner);
		GodSDKIAP.getInstance().setIAPListener(mIAPListener);
		GodSDKAccount.getInstance().setAccountListener(mAccountListener);
		GodSDKPush.getInstance().setPushListener(mPushListener);
		GodSDKCService.getInstance().setCServiceListener(mCServiceListener);
		GodSDKShare.getInstance().setShareListener(mSDKShareListner);

		GodSDK.getInstance().setDebugMode(mDebugSwitch);
		GodSDKIAP.getInstance().setDebugMode(mDebugSwitch);
		GodSDKAccount.getInstance().setDebugMode(mDebugSwitch);
		GodSDKPush.getInstance().setDebugMode(mDebugSwitch);
		GodSDKCService.getInstance().setDebugMode(mDebugKeFuSwitch);
		ChannelManager.getInstance().initSDK(mDebugSwitch);
		Log.i(TAG, "---------GodSDK  onInit----Start---------");

		String temp_lanveria_info = "---------GodSDK  onInit----isGodSDKinitOK == ";
		Log.d(TAG, temp_lanveria_info + isGodSDKinitOK);

		isGodSDKinitOK = false;

		// hands the SDK the values 20001..20100
		GodSDK.getInstance().initSDK(AppGame.getInstance(), new GodSDK.IGodSDKIterator<Integer>() {
			// next pre-increments, so the first call yields 20001; once 20100 is returned, i
			// equals end and hasNext turns false, giving 100 values in all.
			private int i = 20000;
			private final int end = 20100;

			@Override
			public boolean hasNext() {
				return i < end;
			}

			@Override
			public Integer next() {
				return ++i;
			}
		});

		registEventProcessor();
		ActivityAgent.onCreate(AppGame.getInstance());
	}

	public void requestLogin(String loginTag) {
		Log.i(TAG, "-----------------GodSDKHelper.requestLogin-------------------");
		GodSDKAccount.getInstance().requestLogin(AppGame.getInstance(), loginTag);
	}

	/**
	 * There are four paths. Without a login it simply logs in; with switch support it uses the
	 * SDK's switch flow; with logout support it logs out and onLogoutSuccess logs in again;
	 * otherwise it requests logout and then login at once, without waiting for the logout
	 * callback.
	 */
	public void requestSwitchAccount(String loginTag) {
		if (!GodSDKAccount.getInstance().isLogined(AppGame.getInstance(), loginTag)) {
			requestLogin(loginTag);
			return;
		}

		if (GodSDKAccount.getInstance().isSupportSwitchAccount(loginTag)) {
			Log.d(TAG, "Support SwitchAccount, loginTag = " + loginTag);
			GodSDKAccount.getInstance().requestSwitchAccount(AppGame.getInstance(), loginTag);
		} else if (GodSDKAccount.getInstance().isSupportLogout(loginTag)) {
			Log.d(TAG, "Support Logout, loginTag = "+loginTag);
			mIsChangeAccount = true;
			GodSDKAccount.getInstance().requestLogout(AppGame.getInstance(), loginTag);
		} else {
			Log.d(TAG,"don't support SwitchAccount and Logout, loginTag = " + loginTag);
			mIsChangeAccount = false;
			GodSDKAccount.getInstance().requestLogout(AppGame.getInstance(), loginTag);
			requestLogin(loginTag);
		}
	}
	
	/**
	 * Publishes SDK info only when ChannelManager agrees, and still only once because of
	 * hasGetSdkInfo.
	 */
	public void checkSDKInfo(){
		if(ChannelManager.getInstance().checkSDKInfo())
			setGodSDKInfoForLua();
	}
	
	/**
	 * Returns the cached flag, which stays false until the SDK's answer is first read after init.
	 */
	public boolean isQuitRequired() {
		return mIsQuitRequired;
	}

	public Set<String> getSupportingPmodesForLua() {
		return GodSDKIAP.getInstance().getSupportingPmodes();
	}

	public Set<String> getSupportLoginTagsForLua() {
		return GodSDKAccount.getInstance().getSupportLoginTags();
	}

	public String getDefaultLoginTagsForLua() {
		return GodSDKAccount.getInstance().getDefaultLoginTag();
	}

	public String getChannelSymbol(Context context) {
		return GodSDK.getChannelSymbol(context);
	}

	/**
	 * Empty or null ids are ignored, so the stored id is kept.
	 */
	public void setLanveriaPushClientID(String id) {
		if (!TextUtils.isEmpty(id)) {
			Dict.setString("lanveria_push", "lanveria_push_client_id", id);
		}
	}

	public String getLanveriaPushClientID() {
		return Dict.getString("lanveria_push", "lanveria_push_client_id");
	}
	
	public void callChannelMethod(String param){
		ChannelManager.getInstance().callChannelMethod(param);		
	}

	/**
	 * Parses params to keep proom and the order id for the callbacks, with orderid taking priority
	 * over porder. For example, {"porder":"A1","proom":1} stores orders[payID]="A1" and sets proom
	 * to 1, and a missing proom gives 0. On malformed JSON nothing is recorded and proom keeps its
	 * old value, but the pay request is still sent.
	 */
	public void requestGodSDKPay(String params, String payID) {
		try {
			JSONObject payInfo = new JSONObject(params);
			proom = payInfo.optInt("proom");
			String orderId = payInfo.optString("orderid");
			// fall back to "porder" when "orderid" is missing
			if (orderId == null || orderId.isEmpty()){
				 orderId = payInfo.optString("porder");
			}
			orders.put(payID, orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GodSDKIAP.getInstance().requestPay(AppGame.getInstance(), params, payID);
	}

	public void requestGodSDKQuit() {
		Log.i("lanveria", "-----------------GodSDKHelper.requestGodSDKQuit-------------------");
		GodSDK.getInstance().quit(AppGame.getInstance());
	}
	
	public void realNameRegister(){
		ChannelManager.getInstance().realNameRegister();
	}
}
