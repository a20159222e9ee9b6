package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pay front-end: a payment goes to the pay plugin whose pmode it names. The plugins report to the
 * listener set here.
 */
public class GodSDKIAP {
    private static GodSDKIAP instance;

    private IAPListener mIAPListener;

    private GodSDKIAP() {
    }

    public static synchronized GodSDKIAP getInstance() {
        if (instance == null) {
            instance = new GodSDKIAP();
        }
        return instance;
    }

    public void setIAPListener(IAPListener iapListener) {
        mIAPListener = iapListener;
    }

    /**
     * The front-ends log through GodSDK's debugger, switched by GodSDK.setDebugMode.
     */
    public void setDebugMode(boolean debugMode) {
    }

    private List<IAPPluginProtocol> getPlugins() {
        return GodSDK.getInstance().getPlugins(PluginType.IAP);
    }

    /**
     * The pmodes as the pay plugins give them now (a plugin's pmode may come from its settings).
     */
    public Set<String> getSupportingPmodes() {
        Set<String> pmodes = new LinkedHashSet<String>();
        for (IAPPluginProtocol plugin : getPlugins()) {
            pmodes.add(plugin.getPmode());
        }
        return pmodes;
    }

    /**
     * Fails with PAY_FAILED when no pay plugin has this pmode, or when the plugin needs an account
     * that is not signed in.
     */
    public void requestPay(Activity activity, String paramsJson, final String pmode) {
        for (IAPPluginProtocol plugin : getPlugins()) {
            if (pmode != null && pmode.equals(plugin.getPmode())) {
                String loginTag = plugin.isLoginRequired();
                if (loginTag == null || GodSDKAccount.getInstance().isLogined(activity, loginTag)) {
                    plugin.pay(activity, paramsJson, mIAPListener);
                    return;
                }
                payFailed(pmode, "pmode " + pmode + " needs login " + loginTag);
                return;
            }
        }
        payFailed(pmode, "no pay plugin for pmode " + pmode);
    }

    private void payFailed(final String pmode, final String msg) {
        GodSDK.getInstance().getDebugger().e("GodSDKIAP: " + msg);
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mIAPListener != null) {
                    CallbackStatus status = CallbackStatus.obtain();
                    status.setMainStatus(CallbackStatus.IAPStatus.PAY_FAILED);
                    status.setSubStatus(CallbackStatus.IAPStatus.PAY_FAILED);
                    status.setMsg(msg);
                    mIAPListener.onPayFailed(status, pmode);
                }
            }
        });
    }
}
