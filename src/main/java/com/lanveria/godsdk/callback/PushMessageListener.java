package com.lanveria.godsdk.callback;

/**
 * 推送消息回调
 *
 */
public interface PushMessageListener {
    /**
     * 回调函数
     */
    public void onCallBack(CallbackStatus status, final String extras);

}
