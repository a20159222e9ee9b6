/*
 * Keeps only the listener and forwards nothing, since no plugin is consulted. Each share gets -1
 * as the third onError argument, and its message includes the tag.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;

/**
 * Share front-end. This build configures no share plugin, so every share ends in onError with
 * ShareStatus.RESULT_CODE_fail, and special methods answer null.
 */
public class GodSDKShare {
    private static GodSDKShare instance;

    private ShareListener mShareListener;

    private GodSDKShare() {
    }

    public static synchronized GodSDKShare getInstance() {
        if (instance == null) {
            instance = new GodSDKShare();
        }
        return instance;
    }

    public void setShareListener(ShareListener shareListener) {
        mShareListener = shareListener;
    }

    /**
     * Logs even when no listener is set. The listener is read when the posted runnable runs. A
     * null tag appears as "null" in the message.
     */
    public void share(Activity activity, String paramsJson, final String shareTag) {
        GodSDK.getInstance().getDebugger().e("GodSDKShare: no share plugin for " + shareTag);
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mShareListener != null) {
                    CallbackStatus status = CallbackStatus.obtain();
                    status.setMainStatus(CallbackStatus.ShareStatus.RESULT_CODE_fail);
                    status.setSubStatus(CallbackStatus.ShareStatus.RESULT_CODE_fail);
                    status.setMsg("no share plugin for " + shareTag);
                    mShareListener.onError(status, shareTag, -1);
                }
            }
        });
    }

    /**
     * Every argument is ignored and the listener is never called.
     */
    public Object callSpecialMethod(String shareTag, String methodName, Map<String, Object> params, SpecialMethodListener listener) {
        return null;
    }
}
