/*
 * Share results, completed, cancelled or failed, each with a status, info text and a code.
 */
package com.lanveria.godsdk.callback;

/**
 * 分享回调
 */
public interface ShareListener {
    public void onComplete(CallbackStatus status, String info, int code);

    public void onCancel(CallbackStatus status, String info, int code);

    public void onError(CallbackStatus status, String info, int code);
}
