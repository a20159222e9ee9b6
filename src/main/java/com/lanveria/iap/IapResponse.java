/*
 * Forwards payment-flow events from Java to Lua scripts: each callback posts a Runnable through
 * AppActivity.runOnLuaThread, and that Runnable writes its values into a named Dict table before
 * calling a NativeEvent Lua function. Success, cancel and failure callbacks share the
 * "IAPResponseInfo" table, purchase data goes to "IAPGetPurchaseData", and savePayInfo uses
 * "IAPResponseRecord". One shared object is reached through instance(). Some methods first copy
 * result, order and message into fields on the calling thread, and the posted Runnable reads those
 * fields later on the Lua thread.
 */
package com.lanveria.iap;

import com.lanveria.common.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

public class IapResponse {

	public static IapResponse mInstance = null;
	private String mMsg;
	private String mResult;
	private String orderId = "";
	private int state;

	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static IapResponse instance() {
		if (mInstance == null) {
			mInstance = new IapResponse();
		}

		return mInstance;
	}

	public void onGetPurchaseData(final String inAppPurchaseData, final String inAppDataSignature) {
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Dict.setString("IAPGetPurchaseData", "inAppPurchaseData", inAppPurchaseData);
				Dict.setString("IAPGetPurchaseData", "inAppDataSignature", inAppDataSignature);
				Sys.callLua("NativeEvent.onGetPurchaseData");
			}
		});

	}

	public void onPayRequestSend() {
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Sys.callLua("NativeEvent.onPayRequestSend");
			}
		});

	}

	/**
	 * Result, serial number and message are stored in fields, and the Runnable reads those fields
	 * when it runs on the Lua thread; report and pmode are captured straight from the arguments.
	 */
	public void onPayResponse(String result, String serialNumber, String msg, int report, int pmode) {
		this.mResult = result;
		this.orderId = serialNumber;
		this.mMsg = msg;
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Dict.setString("IAPResponseInfo", "result", mResult);
				Dict.setString("IAPResponseInfo", "serialNumber", orderId);
				Dict.setString("IAPResponseInfo", "msg", mMsg);
				Dict.setInt("IAPResponseInfo", "report", report);
				Dict.setInt("IAPResponseInfo", "pmode", pmode);
				Sys.callLua("NativeEvent.onPayResponse");
			}
		});

	}

	/**
	 * Works like the five-argument overload, and also writes ordersn to the table and logs it
	 * before the Lua call.
	 */
	public void onPayResponse(String result, String serialNumber, String msg, String ordersn, int report, int pmode) {
		this.mResult = result;
		this.orderId = serialNumber;
		this.mMsg = msg;
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Dict.setString("IAPResponseInfo", "result", mResult);
				Dict.setString("IAPResponseInfo", "serialNumber", orderId);
				Dict.setString("IAPResponseInfo", "msg", mMsg);
				Dict.setInt("IAPResponseInfo", "report", report);
				Dict.setString("IAPResponseInfo", "ordersn", ordersn);
				Dict.setInt("IAPResponseInfo", "pmode", pmode);
				Log.i("LANVERIA", "LANVERIA Test...------------>odersn = " + ordersn);
				Sys.callLua("NativeEvent.onPayResponse");
			}
		});

	}

	/**
	 * Calls the same Lua handler as the three-argument overload but writes no table entries first.
	 */
	public void onPayResponseCancel() {
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Sys.callLua("NativeEvent.onPayResponseCancel");
			}
		});
	}

	public void onPayResponseCancel(final String result, final String serialNumber, final int pmode) {
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Dict.setString("IAPResponseInfo", "result", result);
				Dict.setString("IAPResponseInfo", "serialNumber", serialNumber);
				Dict.setInt("IAPResponseInfo", "pmode", pmode);
				Sys.callLua("NativeEvent.onPayResponseCancel");
			}
		});
	}

	public void onPayResponseFail() {
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {

				Sys.callLua("NativeEvent.onPayResponseFail");
			}
		});
	}

	/**
	 * Fills result, serialNumber, msg and pmode; unlike onPayResponse, no report entry is written.
	 */
	public void onPayResponseFail(final String result, final String serialNumber, final int pmode, final String msg) {
		AppActivity.getInstance().runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				Dict.setString("IAPResponseInfo", "result", result);
				Dict.setString("IAPResponseInfo", "serialNumber", serialNumber);
				Dict.setString("IAPResponseInfo", "msg", msg);
				Dict.setInt("IAPResponseInfo", "pmode", pmode);
				Sys.callLua("NativeEvent.onPayResponseFail");
			}
		});
	}

	/**
	 * Returns true as soon as the Runnable is posted, before the record has reached Lua.
	 */
	public boolean savePayInfo(int state, final String serialNumber) {

		this.state = state;
		this.orderId = serialNumber;
		AppActivity.getInstance().runOnLuaThread(new Runnable() {
			@Override
			public void run() {

				// Qualified with IapResponse.this because a bare state would resolve to the method
				// parameter; this reads the field set above.
				Dict.setInt("IAPResponseRecord", "pstate", IapResponse.this.state);
				Dict.setString("IAPResponseRecord", "serialNumber", orderId);
				Sys.callLua("NativeEvent.savaRecord");
			}
		});
		return true;
	}
}
