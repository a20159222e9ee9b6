/*
 * Connects the game's account protocol to the UCGameSdk singleton's login flow. The constructor
 * registers an event receiver. Its login-success and login-failure handlers store the token and
 * pass into onLoginResult, which also reports login calls that throw. The listener given to login
 * is held until one result is posted to the main thread, and then it is dropped. The token stays
 * in mToken and backs isLogined, getUserID, getAccesstoken and both getLoginExtraInfos overloads.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.uc.gamesdk.UCGameSdk;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;

import java.util.HashMap;
import java.util.Map;

public class UCAccountSdk implements AccountPluginProtocol {
    /**
     * Set only by setAccesstoken from the success event, and nothing in this class clears it, so
     * it stays in place after later failed logins.
     */
    private String mToken;

    /**
     * Listener of the pending login. onLoginResult clears it after it delivers one result.
     */
    private AccountListener mAccountListener;

    public UCAccountSdk(){
        // The eventReceiver field initializer runs before this constructor body, so the receiver
        // already exists when it is registered.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
    }

    /**
     * Handlers here are matched by their Subscribe event ids, and each passes its id on as the
     * main status of the result.
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        // 登录成功事件
        @Subscribe(event = 4)
        private void onLoginSucc(final String token) {
            GodSDK.getInstance().getDebugger().d("登录成功,token:"+token);
            // Stored before reporting, so isLogined and getUserID already see the token when the
            // listener runs.
            setAccesstoken(token);
            onLoginResult(4, 10000, token);
        }

        // 登录失败事件
        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            GodSDK.getInstance().getDebugger().d("登录失败:"+desc);
            onLoginResult(5, 10100, desc);
        }
    };

    @Override
    public String getLoginTag() {
        return "uc_s";
    }

    @Override
    public String getUserID(Activity activity) {
        // Returns the login token, not a separate user id. It is null before the first successful
        // login.
        return mToken;
    }

    @Override
    public void hideFloatView(Activity activity) {

    }

    @Override
    public boolean isFloatViewRequired() {
        return false;
    }

    @Override
    public boolean isLogined(Activity activity) {
        return mToken != null;
    }

    @Override
    public boolean isSupportLogout() {
        return false;
    }

    @Override
    public boolean isSupportSwitchAccount() {
        return false;
    }

    @Override
    public void login(Activity activity, AccountListener accountListener) {
        // Only the first listener is kept while a login is pending. A second call made before a
        // result arrives keeps the earlier listener, and the new one gets nothing.
        if (mAccountListener == null){
            mAccountListener = accountListener;
        }
        try {
            // The result normally arrives later through eventReceiver. Only the two exceptions
            // below are reported straight away, as failure 5/10100 with the exception text.
            UCGameSdk.defaultSdk().login(activity,null);
        } catch (AliNotInitException e) {
            onLoginResult(5, 10100, e.toString());
        } catch (AliLackActivityException e) {
            onLoginResult(5, 10100, e.toString());
        }
    }

    @Override
    public void logout(Activity activity, AccountListener accountListener) {

    }

    protected void setAccesstoken(String token){
        mToken = token;
    }

    @Override
    public void showFloatView(Activity activity) {

    }

    @Override
    public void switchAccount(Activity activity, AccountListener accountListener) {

    }

    public void unRegisteSDKEventReceiver(){
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
    }

    public String getAccesstoken(Activity activity){
        GodSDK.getInstance().getDebugger().i("UCAccountSdk getAccessToken");
        return mToken;
    }

    /**
     * 登录通知
     */
    private void onLoginResult(final int mainStatus, final int subStatus, final String msg) {
        GodSDK.getInstance().getDebugger().d("UCAccount onLoginResult : mainStatus =" + mainStatus +",subStatus =" + subStatus + ",msg =" + msg);
        // The listener is checked on the main thread when the runnable runs, so a result that
        // comes after another has already cleared it is dropped.
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mAccountListener != null) {
                    CallbackStatus callbackStatus = CallbackStatus.obtain();
                    callbackStatus.setMainStatus(mainStatus);
                    callbackStatus.setSubStatus(subStatus);
                    callbackStatus.setMsg(msg);
                    // Sub status 10000 is the success code from onLoginSucc. Any other value, such
                    // as 10100, counts as a failure.
                    if (subStatus == 10000) {
                        mAccountListener.onLoginSuccess(callbackStatus,getLoginTag());
                    } else {
                        mAccountListener.onLoginFailed(callbackStatus,getLoginTag());
                    }
                    // Cleared so that each login call gets at most one callback.
                    mAccountListener = null;
                }
            }
        });
    }

    /**
     * Ignores both arguments and returns a new map whose single "accesstoken" entry holds the
     * current token, which may be null.
     */
    public Map<String, Object> getLoginExtraInfos(Map<String, Object> hashMap, SpecialMethodListener specialMethodListener) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("accesstoken", mToken);
        GodSDK.getInstance().getDebugger().d("UCAccount callspecial getLoginExtraInfos :" + mToken);
        return resultMap;
    }

    /**
     * Builds the same single-entry "accesstoken" map as the two-argument overload.
     */
    public Map<String, Object> getLoginExtraInfos(Activity activity) {
        Map<String, Object> accountMap = new HashMap<String,Object>();
        accountMap.put("accesstoken", mToken);
        GodSDK.getInstance().getDebugger().d("UCAccount getLoginExtraInfos :" + mToken);
        return accountMap;
    }
}
