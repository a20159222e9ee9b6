/*
 * Turns a JSON payment request into a UCGameSdk pay call and reports the outcome to the caller's
 * listener. pay stores the listener and builds SDKParams from the request. The receiver registered
 * in the constructor handles the pay-success and pay-failure events, and these, along with any
 * exception thrown inside pay, end in paySuccess or payFailed. Those two methods deliver at most
 * one callback on the thread that calls them, then clear the listener. UC_PMODE is a static
 * channel id that UCSdk may replace during initialization, and it is passed with every callback.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.os.Bundle;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UCIAPSdk implements IAPPluginProtocol {
    /**
     * Listener of the current payment. Each pay call replaces it, and it is cleared after one
     * result.
     */
    private IAPListener mIapListener;
    /**
     * Channel id returned by getPmode and passed to every pay callback. UCSdk.initSDK overwrites
     * it with the P_MODE value when that key is present.
     */
    public static String UC_PMODE = "930";

    public UCIAPSdk() {
        // eventReceiver is initialized before this body runs, so the receiver being registered is
        // already built.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
    }

    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        // 支付成功事件
        @Subscribe(event = 7)
        private void onPaySucc(Bundle bundle) {
            GodSDK.getInstance().getDebugger().d("此处为支付成功回调:( callback data = " + bundle.getString("response"));
            bundle.putString("result", "00");
            String ucGameSdkOrderResult = bundle.getString("response");
            // When the bundle has no "response" string, nothing is reported and mIapListener is
            // kept for a later event.
            if (ucGameSdkOrderResult != null) {
                JSONObject orderJson;
                try {
                    orderJson = new JSONObject(ucGameSdkOrderResult);
                    // optString yields an empty string for a missing key, so absent fields become
                    // "" in dataMap.
                    String cpOrderId = orderJson.optString("CP_ORDER_ID");//cp订单号
                    String tradeid = orderJson.optString("TRADE_ID");//交易订单号
                    String payMoney = orderJson.optString("PAY_MONEY");//支付金额
                    String payType = orderJson.optString("PAY_TYPE"); //支付方式
                    String orderStatus = orderJson.optString("ORDER_STATUS"); //订单状态
                    // Unlike the fields around it, getString throws JSONException when this key is
                    // missing, which turns the whole payment into a payFailed report.
                    String orderFinishTime = orderJson.getString("ORDER_FINISH_TIME"); //订单完成时间
                    String p_name = orderJson.optString("PRO_NAME"); //商品名称
                    String ext_info = orderJson.optString("EXT_INFO");
                    String ATTACH_INFO = orderJson.optString("ATTACH_INFO");

                    // Copies the response fields under new keys for the callback extras, for
                    // example CP_ORDER_ID becomes "orderid" and TRADE_ID becomes "tradeId".
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("orderid", cpOrderId);
                    dataMap.put("tradeId", tradeid);
                    dataMap.put("payMoney", payMoney);
                    dataMap.put("payType", payType);
                    dataMap.put("orderStatus", orderStatus);
                    dataMap.put("orderFinishTime", orderFinishTime);
                    dataMap.put("productName", p_name);
                    dataMap.put("extendInfo", ext_info);
                    dataMap.put("attachInfo", ATTACH_INFO);
                    paySuccess(dataMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                    GodSDK.getInstance().getDebugger().i("UCIAPSdk pay getData error: " + e.getMessage());
                    // A response that is not valid JSON, or one with no finish time, is reported
                    // as a failure with the JSON error message.
                    payFailed(e.getMessage());
                }
            }
        }

        // 支付失败事件
        @Subscribe(event = 8)
        private void onPayFailed(String msg) {
            GodSDK.getInstance().getDebugger().d("支付失败: msg = " + msg);
            payFailed(msg);
        }
    };

    /**
     * 获取UC渠道标识
     */
    @Override
    public String getPmode() {
        // Returns "930" unless UCSdk.initSDK received a P_MODE value.
        return UC_PMODE;
    }

    @Override
    public String isLoginRequired() {
        // Returns null rather than a flag string.
        return null;
    }

    @Override
    public void pay(Activity activity, String paramsJson, IAPListener iapListener) {

        GodSDK.getInstance().getDebugger().i("UCIAPSdk pay params: ");

        // The result of this payment goes to the listener it was asked with.
        mIapListener = iapListener;

        JSONObject payParam = null;
        try {
            payParam = new JSONObject(paramsJson);
            // 在方法中实例化一个SDKParams， 设置好各项参数。
            String appName = payParam.optString("appName");
            String amount = payParam.optString("amount");
            String productName = payParam.optString("productName");
            // Missing orderId, attachInfo and notifyUrl default to "". Missing appName, amount and
            // productName also become "", because optString falls back to an empty string.
            String orderId = payParam.optString("orderId", "");
            String attachInfo = payParam.optString("attachInfo", "");
            String notifyUrl = payParam.optString("notifyUrl", "");

            SDKParams youparams = new SDKParams();
            youparams.put("app_name",appName);
            youparams.put("order_amount",amount); //订单金额
            youparams.put("product_name",productName); //商品名称
            youparams.put("cp_order_id",orderId); //开发者自己的订单号
            youparams.put("attach_info",attachInfo);
            youparams.put("notify_url",notifyUrl);   //支付完成之后的回调地址

            // The outcome is delivered afterwards through the event 7 and 8 handlers, not by this
            // call.
            UCGameSdk.defaultSdk().pay(activity, youparams);
        } catch (Exception e) {
            GodSDK.getInstance().getDebugger().i("UCIAPSdk pay error: "+e.getMessage());
            payFailed(e.getMessage());
        }
    }

    /**
     * 支付成功
     */
    private void paySuccess(final Map<String, Object> dataMap) {
        // Locks the string object that UC_PMODE holds at this moment, the same lock payFailed
        // takes, so reading and clearing the listener happen as one step.
        synchronized (UC_PMODE) {
            if (mIapListener != null) {
                CallbackStatus callbackStatus = CallbackStatus.obtain();
                // Main status 7 matches the success event id, and sub status 20000 marks success,
                // with dataMap attached as extras.
                callbackStatus.setMainStatus(7);
                callbackStatus.setSubStatus(20000);
                callbackStatus.setMsg("支付成功");
                callbackStatus.setExtras(dataMap);

                mIapListener.onPaySuccess(callbackStatus,UC_PMODE);
            }
            // Cleared even when already null, so a repeated success event finds no listener.
            mIapListener = null;
        }
    }

    /**
     * 支付失败
     */
    private void payFailed(final String msg) {
        synchronized (UC_PMODE) {
            if (mIapListener != null) {
                CallbackStatus callbackStatus = CallbackStatus.obtain();
                // Main status 8 matches the failure event id, and sub status 20100 marks failure.
                // No extras are set.
                callbackStatus.setMainStatus(8);
                callbackStatus.setSubStatus(20100);
                callbackStatus.setMsg(msg);
                mIapListener.onPayFailed(callbackStatus,UC_PMODE);
            }
            mIapListener = null;
        }
    }

    public void unRegisteSDKEventReceiver() {
        // Called from UCSdk's lifecycle onDestroy so this receiver stops getting pay events.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
    }
}
