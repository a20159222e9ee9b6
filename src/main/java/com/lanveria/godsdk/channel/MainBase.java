/*
 * Default handlers that ChannelBase reaches through MainHelper. Init, SDK init and the init
 * callbacks do nothing beyond logging, exit asks GodSDK to quit with the AppGame instance, and
 * permission results are only logged.
 */
package com.lanveria.godsdk.channel;

import android.app.Application;

import com.lanveria.common.Log;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.lordland.sina.AppGame;

import org.json.JSONException;
import org.json.JSONObject;

public class MainBase {

    public void init(Application application) {
    }

    public void initSDK(boolean enable) {
        Log.d("initSDK", "initSDK");
    }

    public void onInitSuccess(CallbackStatus cbStatus) {
    }

    public void onInitFailed(CallbackStatus cbStatus) {
    }

    public void onExit() {
        GodSDK.getInstance().quit(AppGame.getInstance());
    }

    public void callChannelMethod(String methodInfo) {
        try {
            Log.d("MainBase", "callChannelMethod=" + methodInfo);
            // Input that is not valid JSON is caught and its stack trace printed. Missing keys
            // fall back to an empty method name and a "{}" param.
            JSONObject jsj = new JSONObject(methodInfo);
            String method = jsj.optString("method", "");
            String param = jsj.optString("param", "{}");
            if (method.equals("reportEvent")) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        Log.d("MainBase", "onRequestPermissionsResult---" + requestCode);
    }
}
