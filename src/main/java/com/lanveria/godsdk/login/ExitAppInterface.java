/*
 * Callback for handlers that must act when the game exits.
 */
package com.lanveria.godsdk.login;

public interface ExitAppInterface {

	/**
	 * 当退出游戏的时候会调用这个回调
	 */
	void exitApp();
}
