/*
 * Starts a GodSDK login or account switch using the tag and params stored in the Dict table
 * "LoginInfo". Login first requests a logout on the caller's thread, waits 500 ms on a background
 * thread, then posts the login request to AppGame's handler. Account switching skips the logout
 * and delay and posts at once. Params are read and passed along but the GodSDKHelper calls receive
 * only the tag.
 */
package com.lanveria.godsdk.login;

import com.lanveria.common.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.lordland.sina.AppGame;

public class LoginStrategyHandler {
	public static final String TAG = "lanveria";
	public static final String LOGIN_CALLBACK = "startGodSDKLogin";
	public static final String SWITCH_ACCOUNT_CALLBACK = "startGodSdkSwitchAccount";
	public static final String UNKNOWN = "unknown";
	/**
	 * The table and its two keys below locate the stored login tag and params read by both public
	 * methods.
	 */
	public static final String TABLE_NAME = "LoginInfo";
	public static final String KEY_LOGINTAG = "loginTag";
	public static final String KEY_PARAMS = "loginParams";
	public static final String KEY_OPENID = "open_id";
	public static final String KEY_FLAG = "loginFlag";

	private static LoginStrategyHandler instance = null;

	private LoginStrategyHandler() {
	}

	public static LoginStrategyHandler getInstance() {
		if (instance == null) {
			instance = new LoginStrategyHandler();
		}
		return instance;
	}

	private void postInMainThread(Runnable runnable) {
		// Posting moves requestLogin off the sleeping worker thread onto the looper behind
		// AppGame's handler.
		AppGame.getHandler().post(runnable);
	}

	private void startGodSdkLogin(final String guidTag, final String params) {
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				// Only the tag is passed; params is captured but not handed to GodSDKHelper.
				GodSDKHelper.getInstance().requestLogin(guidTag);
			}
		});
	}

	private void startGodSdkSwitchAccount(final String guidTag, final String params) {
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestSwitchAccount(guidTag);
			}
		});
	}

	public void startGodSdkLogin() {
		final String guidTag = Dict.getString(TABLE_NAME, KEY_LOGINTAG);
		final String params =  Dict.getString(TABLE_NAME, KEY_PARAMS);
		Log.i(TAG, "--------------LoginStrategyHandler.startGodSdkLogin-----------------");
		Log.i(TAG, "----------guidTag =" + guidTag + "---------params = " + params);
		// The logout is requested synchronously before the background wait starts.
		GodSDKAccount.getInstance().requestLogout(AppGame.getInstance());
		Log.d(TAG,"requestLogin-----------logout");
		// Give the logout a moment to finish before starting the new login
		new Thread() {

			public void run() {
				try {
					Thread.sleep(500);
					Log.d(TAG,"requestLogin-----------1");
					startGodSdkLogin(guidTag, params);
				} catch (InterruptedException e) {
					// An interrupt cuts the wait short, but the login is still posted, so a login
					// request goes out on both paths.
					e.printStackTrace();
					Log.d(TAG,"requestLogin-----------2");
					startGodSdkLogin(guidTag, params);
				}
			}
		}.start();
	}

	public void startGodSdkSwitchAccount() {
		startGodSdkSwitchAccount(Dict.getString(TABLE_NAME, KEY_LOGINTAG), Dict.getString(TABLE_NAME, KEY_PARAMS));
	}

}
