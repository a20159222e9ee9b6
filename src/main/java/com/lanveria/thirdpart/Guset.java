/*
 * Registers a listener for the `GUESTZH_LOGIN` event, and on login sends a JSON object with the
 * device id and a name made from the device model to the Lua side. `login` is the only method that
 * does anything; the other interface methods just return 0.
 */
package com.lanveria.thirdpart;

import android.os.Build;

import com.lanveria.lordland.sina.HandMachine;
import com.lanveria.util.JSONUtil;
import com.lanveria.util.SimUtil;

import java.util.Map;
import java.util.TreeMap;

public class Guset implements IThirdPartySdk {
	private static Guset mInstance;
	public static Guset instance() {
		if (mInstance == null) {
			mInstance = new Guset();
		}
		return mInstance;
	}
	public void init() {
		// GUESTZH_LOGIN starts a guest login, reported back under "GuestZhLogin".
		HandMachine.getHandMachine().addEventListener(HandMachine.GUESTZH_LOGIN, new HandMachine.EventFunc() {
			@Override
			public void run(Object param) {
				login("GuestZhLogin", null);
			}
		});
	}
	public void GuestLoginZh() {
	}

	@Override
	public int friend(String methodName, String msg) {
		return 0;
	}
	
	@Override
	public int pay(String methodName, String msg) {
		return 0;
	}

	@Override
	public int logout(String methodName, String msg) {
		return 0;
	}
	
	@Override
	public int Share(String methodName, String msg) {
		return 0;
	}
	
	@Override
	public int login(String methodName, String msg) {
		// Model names with three or more words are cut to their last two; for example, "Foo Bar X1
		// Pro" becomes "X1 Pro", while "Pixel 7" stays as it is.
		String username = Build.MODEL;
		if( username != null) {
			String [] temp = username.split(" ");
			int len = temp.length;
			if (len >= 3) {
				username = temp[len - 2] + " " + temp[len - 1];
			}
		} else {
			username = "Guest_";
		}
		// `TreeMap` keeps the keys sorted, so "imei" always comes before "name" in the JSON.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("imei", SimUtil.getDeviceId());
		params.put("name", username);
		JSONUtil js = new JSONUtil(params);
		String jstr = js.toString();
		// The result goes back asynchronously through the named Lua event; the return value is
		// always 0.
		HandMachine.getHandMachine().luaCallEvent(methodName, jstr);
		return 0;
	}
}
