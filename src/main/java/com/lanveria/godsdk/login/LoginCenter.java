/*
 * Keeps a registry of login handlers keyed by the tag string the Lua layer sends. Login, logout
 * and account-change requests look up the handler by tag and run it on the UI thread. The send*
 * methods hide the loading view, then call the named Lua callback on the Lua thread. Broadcast
 * methods walk every handler and call only those implementing an optional interface.
 */
package com.lanveria.godsdk.login;

import com.lanveria.common.Log;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.lordland.sina.HandMachine;
import com.lanveria.lordland.sina.Utility;

import java.util.HashMap;
import java.util.Map;

public class LoginCenter {
	public final static String TAG = "lanveria";
	private static LoginCenter instance;
	
	/**
	 * One handler per tag; regist with an existing tag replaces the earlier handler.
	 */
	private Map<String, LoginInterface> logins;
	
	public LoginCenter(){
		logins = new HashMap<String, LoginInterface>();
	}
	
	public static LoginCenter getInstance(){
		if(instance == null){
			instance = new LoginCenter();
		}
		
		return instance;
	}

	/**
	 * 通过LoginTag在LoginCenter中获取LoginInterface实例
	 * @param loginMethod lua层传过来的 字串LoginTag
	 * @return LoginTag对应的 LoginInterface实例	
	 */
	private LoginInterface getLoginMethod(String loginMethod){
		LoginInterface li = logins.get(loginMethod);
		// An unknown tag is logged and answered with a do-nothing handler, so callers never get
		// null and the request is dropped.
		if(li == null){
			Log.e(TAG, "没找到登录方式：" + loginMethod);
			li =  new LoginInterface() {
				@Override
				public void login(String jsonData) {}
				
				@Override
				public void logout() {}
				
				@Override
				public void changeAccount(String jsonData) {}
			};
		}
		return li;
	}
	
	public void changeAccount(final  String loginMethod, final String jsonData){
		AppGame.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The lookup runs inside the Runnable, so it uses whatever handler is registered
				// when the UI thread runs it, not when the call was made.
				getLoginMethod(loginMethod).changeAccount(jsonData);
			}
		});
	}
	
	public void exitApp(){
		AppGame.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(String loginMethod : logins.keySet()){
					LoginInterface li = logins.get(loginMethod);
					// Every registered handler implementing ExitAppInterface is called, not just
					// the first.
					if(li instanceof ExitAppInterface){
						((ExitAppInterface)li).exitApp();
					}
				}
			}
		});
	}
	
	public boolean hasExitAppDelegate(){
		// Runs on the caller's thread, unlike exitApp; returns true at the first match and false
		// for an empty registry.
		for(String loginMethod : logins.keySet()){
			LoginInterface li = logins.get(loginMethod);
			if(li instanceof ExitAppInterface){
				return true;
			}
		}
		return false;
	}
	
	public void hideFlowWindow(){
		AppGame.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(String loginMethod : logins.keySet()){
					LoginInterface li = logins.get(loginMethod);
					// LoginInterfaceEx does not extend LoginInterface, so a handler must implement
					// both to receive float-window calls.
					if(li instanceof LoginInterfaceEx){
						((LoginInterfaceEx)li).hideFlowWindow();
					}
				}
			}
		});
	}
	
	public void login(final String loginMethod, final String jsonData){
		AppGame.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getLoginMethod(loginMethod).login(jsonData);
			}
		});
	}
	
	public void logout(final String loginMethod){
		AppGame.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getLoginMethod(loginMethod).logout();
			}
		});
	}
	
	public void regist(String loginMethod, LoginInterface li){
		logins.put(loginMethod, li);	
	}
	
	public void sendLoginCancel(final String callBack){
		AppGame.getInstance().runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				// Cancel passes null as the data, while fail and success pass the result JSON.
				HandMachine.getHandMachine().luaCallEvent(callBack, null);
			}
		});
	}
	
	public void sendLoginFail(final String callback,  final String resultJson){
		// The loading view is hidden on the calling thread before the Lua callback is queued.
		Utility.instance.hideLoading();
		AppGame.getInstance().runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandMachine.getHandMachine().luaCallEvent(callback, resultJson);
			}
		});
	}
	
	public void sendLoginSuccess(final String callback, final String resultJson){
		
		Utility.instance.hideLoading();
		AppGame.getInstance().runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandMachine.getHandMachine().luaCallEvent(callback, resultJson);
			}
		});
	}
	
	public void showFlowWindow(){
		AppGame.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(String loginMethod : logins.keySet()){
					LoginInterface li = logins.get(loginMethod);
					if(li instanceof LoginInterfaceEx){
						((LoginInterfaceEx)li).showFlowWindow();
					}
				}
			}
		});
	}
	
	public void unregist(String loginMethod){
		// Removing an absent tag changes nothing; later requests for a removed tag go to the
		// do-nothing handler.
		logins.remove(loginMethod);
	}
}
