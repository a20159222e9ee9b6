/*
 * Forwards LanveriaPush callbacks as GodSDKPush broadcasts: arrived messages become raw-data
 * broadcasts and a successful registration becomes a registration-id broadcast. A failed
 * registration is only logged, and a null message is ignored.
 */
package com.lanveria.godsdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaPushManager;
import com.lanveria.android.push.main.LanveriaPushMessageIntentService;

/**
 * Receives LanveriaPush callbacks and forwards them as GodSDKPush broadcasts. The tag "LanveriaPush"
 * matches LanveriaPush.PUSH_NAME.
 */
public class LanveriaPushService extends LanveriaPushMessageIntentService {
    @Override
    public void onMessageArrived(Context context, LanveriaPushMessage message) {
        if (message != null) {
            //收到后台的透传消息
            String data = message.toString();
            Log.i("GodSDK", "LanveriaPushService获取透传消息: " + data);
            // Receivers get the message's toString form as the raw data; its fields are not sent
            // separately.
            GodSDKPush.broadcastReceiveRawData(context, data, "LanveriaPush");
        }

    }

    @Override
    public void onRegistSucceed(Context context) {
        String clientId = LanveriaPushManager.getClientId(context);
        Log.i("GodSDK", "LanveriaPush注册成功,LanveriaPushService获取clientId：" + clientId);
        // A null or empty client id sends no broadcast, so receivers only ever get a non-empty id.
        if (!TextUtils.isEmpty(clientId)) {
            GodSDKPush.broadcastGetRegistrationId(context, clientId, "LanveriaPush");
        }

    }

    @Override
    public void onRegistFailed(Context context) {
        Log.i("GodSDK", "LanveriaPush注册失败");
    }
}
