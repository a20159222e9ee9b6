package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.IAPListener;

/**
 * Pay role of a plugin, found by its pmode.
 */
public interface IAPPluginProtocol {
    public String getPmode();

    /**
     * The login tag whose account must be signed in before paying, or null.
     */
    public String isLoginRequired();

    public void pay(Activity activity, String paramsJson, IAPListener iapListener);
}
