/*
 * Customer-service results: errors with a status, dynamic info with extra text, and unread message
 * counts.
 */
package com.lanveria.godsdk.callback;

/**
 * 客服系统回调
 */
public interface CServiceListener {
    public void onError(CallbackStatus status, String info);

    public void onGetDynamicInfo(String info, String extra);

    public void onGetUnreadMsgNum(int num, String info);
}
