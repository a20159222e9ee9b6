/*
 * Checks the channel name, fills default settings into the game's JSON and hands them to
 * LanveriaCustomerServiceManager. It routes the manager's answers to a single CServiceListener.
 * setEnvParams installs mCallBack on the manager, then sets the parameters, then asks for the
 * unread count. enterChat passes mCallBack along with the chat request. Each failure goes through
 * onFailed, which logs it and posts a CallbackStatus to the listener through
 * GodSDK.runOnMainThread. The listener is read when an answer arrives, so one set later still
 * receives results, and with none set the results are dropped.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.customer.service.main.LanveriaCustomerServiceCallBack;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.godsdk.callback.CServiceListener;
import com.lanveria.godsdk.callback.CallbackStatus;

import org.json.JSONObject;

/**
 * Customer-service front-end. Its one chat channel, "byCService", is the project's
 * LanveriaCustomerServiceManager; results go to the listener set here.
 */
public class GodSDKCService {
    public static final String CHANNEL_CSERVICE = "byCService";

    private static GodSDKCService instance;

    private CServiceListener mCServiceListener;

    /**
     * Forwards counts and dynamic info with an empty second argument. Because setEnvParams also
     * installs this callback on the manager, any error reported through it comes out as
     * ENTER_CHAT_FAILED.
     */
    private final LanveriaCustomerServiceCallBack mCallBack = new LanveriaCustomerServiceCallBack() {
        @Override
        public void onGetUnreadMsgNum(int num) {
            if (mCServiceListener != null) {
                mCServiceListener.onGetUnreadMsgNum(num, "");
            }
        }

        @Override
        public void onGetDynamicInfo(String msg) {
            if (mCServiceListener != null) {
                mCServiceListener.onGetDynamicInfo(msg, "");
            }
        }

        @Override
        public void onError(int code, String msg) {
            // Code and message are joined with a space, so code 3 with "timeout" becomes "3
            // timeout".
            onFailed(CallbackStatus.CServiceStatus.ENTER_CHAT_FAILED, code + " " + msg);
        }
    };

    /**
     * The station's unread count, fetched with the settings; its failure is GET_UNREAD_NUM_FAILED.
     */
    private final LanveriaCustomerServiceCallBack mUnreadCallBack = new LanveriaCustomerServiceCallBack() {
        @Override
        public void onGetUnreadMsgNum(int num) {
            // Passes the count on through mCallBack so the listener null check stays in one place.
            mCallBack.onGetUnreadMsgNum(num);
        }

        // Dynamic info arriving on the unread path is ignored.
        @Override
        public void onGetDynamicInfo(String msg) {
        }

        @Override
        public void onError(int code, String msg) {
            onFailed(CallbackStatus.CServiceStatus.GET_UNREAD_NUM_FAILED, code + " " + msg);
        }
    };

    private GodSDKCService() {
    }

    public static synchronized GodSDKCService getInstance() {
        if (instance == null) {
            instance = new GodSDKCService();
        }
        return instance;
    }

    public void setCServiceListener(CServiceListener cServiceListener) {
        mCServiceListener = cServiceListener;
    }

    /**
     * The front-ends log through GodSDK's debugger, switched by GodSDK.setDebugMode.
     */
    public void setDebugMode(boolean debugMode) {
    }

    public String getDefaultChatChannel() {
        return CHANNEL_CSERVICE;
    }

    /**
     * Fills in the customer-service defaults (game 4, site 107, official servers over SSL, not
     * abroad) for the keys the game leaves out, then asks for the station's unread count.
     */
    public void setEnvParams(Activity activity, String paramsJson, String channel) {
        // The check is called on the constant, so a null channel fails here as well.
        if (!CHANNEL_CSERVICE.equals(channel)) {
            onFailed(CallbackStatus.CServiceStatus.SET_ENV_FAILED, "no customer service channel " + channel);
            return;
        }
        try {
            JSONObject params = new JSONObject(paramsJson);
            // optString keeps the game's own value and turns a non-string into text, so gameId 9
            // becomes "9". Only a missing key gets the default.
            params.put("gameId", params.optString("gameId", "4"));
            params.put("siteId", params.optString("siteId", "107"));
            params.put("model", params.optString("model", "official"));
            params.put("ssl", params.optBoolean("ssl", true));
            params.put("abroad", params.optBoolean("abroad", false));
            // The callback is installed before setEnvParams, so errors raised during setup reach
            // mCallBack.
            LanveriaCustomerServiceManager.getInstance().setLanveriaCustomerServiceCallBack(mCallBack);
            LanveriaCustomerServiceManager.getInstance().setEnvParams(activity, params.toString());
            LanveriaCustomerServiceManager.getInstance().getOfflineMsgNum(mUnreadCallBack);
        } catch (Exception e) {
            // Malformed paramsJson, or any exception thrown by the manager calls above, ends here
            // as SET_ENV_FAILED carrying the exception text.
            onFailed(CallbackStatus.CServiceStatus.SET_ENV_FAILED, e.toString());
        }
    }

    public void enterChat(Activity activity, String paramsJson, String channel) {
        if (!CHANNEL_CSERVICE.equals(channel)) {
            onFailed(CallbackStatus.CServiceStatus.ENTER_CHAT_FAILED, "no customer service channel " + channel);
            return;
        }
        LanveriaCustomerServiceManager.getInstance().enterChat(activity, paramsJson, mCallBack);
    }

    /**
     * Both main and sub status are set to the same code. The listener is read inside the runnable,
     * so the one that is current when it runs gets the error.
     */
    private void onFailed(final int code, final String msg) {
        GodSDK.getInstance().getDebugger().e("GodSDKCService: " + msg);
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCServiceListener != null) {
                    CallbackStatus status = CallbackStatus.obtain();
                    status.setMainStatus(code);
                    status.setSubStatus(code);
                    status.setMsg(msg);
                    mCServiceListener.onError(status, msg);
                }
            }
        });
    }
}
