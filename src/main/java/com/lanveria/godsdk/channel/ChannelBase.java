/*
 * Base behaviour for a channel: lifecycle and init calls are delegated to the MainHelper
 * singleton, and channel login callbacks are turned into LoginCenter success or failure reports. A
 * login success only counts if the subclass's checkLoginTag accepts the name and the account layer
 * supplies extra login info. That info is copied into a JSON string and sent as the success
 * payload; any other outcome is reported as a failure. Most other hooks here are empty or return
 * fixed defaults for subclasses to override.
 */
package com.lanveria.godsdk.channel;

import android.app.Application;

import com.lanveria.common.Log;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.godsdk.login.LoginCenter;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ChannelBase {
    private static final String TAG = ChannelBase.class.getSimpleName();

    /**
     * Passes the raw method-info string unchanged to the MainHelper singleton, which parses it as
     * JSON with "method" and "param" keys.
     */
    public void callChannelMethod(String methodInfo) {
        MainHelper.getInstance().callChannelMethod(methodInfo);
    }

    public boolean checkEnterGameWithoutPermission() {
        return false;
    }

    public void realNameRegister() {

    }

    /**
     * Returns true only after a success has been sent. The account layer must report
     * getLoginExtraInfos as supported for this name and return a non-null map. Each map entry is
     * copied into a JSONUtil under its own key, so {uid=7, token=x} becomes a JSON object with
     * those two fields; the status argument is not read.
     */
    public boolean getLoginInfo(CallbackStatus status, String name) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Activity", AppGame.getInstance());
        final boolean isSupportLoginExtraInfos = GodSDKAccount.getInstance().isSupportMethod(name, "getLoginExtraInfos");
        Log.d("", "----------getLoginExtraInfos   isSupportLoginExtraInfos =" + isSupportLoginExtraInfos);
        if (isSupportLoginExtraInfos) {
            // The argument map carries only the current AppGame instance under the key "Activity",
            // and the cast expects the result to be a string-keyed map.
            Map<String, Object> extraInfos = (Map<String, Object>) GodSDKAccount.getInstance().callSpecialMethod(name, "getLoginExtraInfos", map, null);
            if (null != extraInfos) {
                Log.i("getLoginExtraInfos extraInfos = " + extraInfos.toString());
                Set<String> set = extraInfos.keySet();
                JSONUtil jsonObject = new JSONUtil();
                for (String s : set) {
                    jsonObject.put(s, extraInfos.get(s));
                }
                Log.i("getLoginExtraInfos reuslt = " + jsonObject.toString());
                LoginCenter.getInstance().sendLoginSuccess(name, jsonObject.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * A null status, or a status with a null message, is dropped here without reaching MainHelper,
     * whose override calls toString on the status.
     */
    public void onInitSuccess(CallbackStatus cbStatus) {
        if (cbStatus == null) return;
        Log.d(TAG, "onInitSuccess---------------------");
        String data = cbStatus.getMsg();
        if (data == null) return;
        Log.d(TAG, "onInitSuccess---------------------" + data);

        MainHelper.getInstance().onInitSuccess(cbStatus);
    }

    /**
     * A switched account is reported exactly like a fresh login, through the same checkLoginTag
     * and extra-info path.
     */
    public void onSDKSwitchAccountSuccess(CallbackStatus status, String channelType) {
        this.onLoginSuccess(status, channelType);
    }

    public void onInitFailed(CallbackStatus cbStatus) {
        Log.d(TAG, "onInitFailed---------------------");
        MainHelper.getInstance().onInitFailed(cbStatus);
    }

    /**
     * Both checks must pass for a success to be sent. If checkLoginTag rejects the name or no
     * extra info is available, the login is reported as failed with a null payload, and the
     * CallbackStatus itself is never forwarded.
     */
    public void onLoginSuccess(CallbackStatus cbStatus, String name) {
        Log.d(TAG, "onLoginSuccess---------------------");

        if (checkLoginTag(name)) {
            if (getLoginInfo(cbStatus, name)) {
                Log.d(TAG, "onLoginSuccess----------2-----------");
                return;
            }
        }

        LoginCenter.getInstance().sendLoginFail(name, null);

    }

    public boolean onGetPurchaseData(CallbackStatus cbStatus, String name) {
        return false;
    }

    /**
     * The failure payload carries errorCode from the sub status, plus mainStatus and msg. With a
     * null status the JSON is built from an empty map, so LoginCenter still receives a failure for
     * this name.
     */
    public void onLoginFail(CallbackStatus cbStatus, String name) {
        Log.d(TAG, "onLoginFail---------------------");
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (cbStatus != null) {
            Log.d(TAG, "onLoginFail---------------------" + cbStatus.toString());
            hashMap.put("errorCode", cbStatus.getSubStatus());
            hashMap.put("mainStatus", cbStatus.getMainStatus());
            hashMap.put("msg", cbStatus.getMsg());
        }

        JSONUtil localJSONObject = new JSONUtil(hashMap);

        LoginCenter.getInstance().sendLoginFail(name, localJSONObject.toString());
    }

    public abstract boolean checkLoginTag(String name);

    public boolean checkSDKInfo() {
        return true;
    }

    public boolean checkNeedPermission(String name) {
        return true;
    }

    public void init(Application application) {
        MainHelper.getInstance().init(application);
    }

    public void initSDK(boolean enable) {
        MainHelper.getInstance().initSDK(enable);
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onStart() {

    }

    public void onRestart() {

    }

    /**
     * Exit goes through MainHelper, which inherits MainBase.onExit and asks GodSDK to quit with
     * the AppGame instance.
     */
    public void onDestroy() {
        MainHelper.getInstance().onExit();
    }

    public void requestGodSDKQuit() {

    }


    public void onRequestPermissionsResult(int requestCode) {
        MainHelper.getInstance().onRequestPermissionsResult(requestCode);
    }

    public boolean ignoreGodExit() {
        return false;
    }

    public boolean isGODKeFu() {
        return true;
    }

}
