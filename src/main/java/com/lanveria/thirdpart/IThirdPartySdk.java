/*
 * Contract for third-party account features, each called with an action name and a JSON string and
 * returning an int status.
 */
package com.lanveria.thirdpart;

public interface IThirdPartySdk {
	/**
	 * 朋友
	 */
	public int friend(String actionName, String jsonStr);

	/**
	 * 基础充值
	 */
	public int pay(String actionName, String jsonStr);

	/**
	 * 登陆
	 */
	public int login(String actionName, String jsonStr);

	/**
	 * 登出
	 */
	public int logout(String actionName, String jsonStr);

	/**
	 * 分享
	 */
	public int Share(String actionName, String jsonStr);
}
