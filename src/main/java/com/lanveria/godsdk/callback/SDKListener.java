/*
 * Init and quit results; GodSDK passes each plugin's result here through its own relay listener.
 */
package com.lanveria.godsdk.callback;

/**
 * SDK初始化与退出回调
 */
public interface SDKListener {
    public void onInitSuccess(CallbackStatus status);

    public void onInitFailed(CallbackStatus status);

    public void onQuitSuccess(CallbackStatus status);

    public void onQuitCancel(CallbackStatus status);
}
