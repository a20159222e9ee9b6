package com.lanveria.common;

/**
 * 回调函数接口
 * 
 * 
 */
public interface ICallBackListener {
	/**
	 * 回调成功
	 */
	void onSucceed();

	/**
	 * 回调失败
	 */
	void onFailed();

	/**
	 * 回调被中断
	 */
	void onAbort(String errorCode);

	/**
	 * 网络异常
	 */
	void onNetWorkError(String thirdParty);

	/**
	 * 数据解析异常
	 */
	void onJsonError(String json);

	/**
	 * 用户自定义错误回调
	 */
	void onUserDefineError(int errorCode, String json);
}
