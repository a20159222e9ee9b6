/*
 * Payment results, each carrying a status and the pmode string.
 */
package com.lanveria.godsdk.callback;

/**
 * 支付回调
 */
public interface IAPListener {
    public void onPaySuccess(CallbackStatus status, String pmode);

    public void onPayFailed(CallbackStatus status, String pmode);
}
