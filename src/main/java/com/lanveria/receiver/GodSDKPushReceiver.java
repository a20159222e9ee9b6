/*
 * Handles push broadcasts by action name. Raw data is only logged. A registration id is stored and
 * reported to the Lua side, but only while no client id is stored yet.
 */
package com.lanveria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.lordland.sina.LuaCallManager;

public class GodSDKPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String broadcastAction = intent.getAction();
			GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: broadcastAction=" + broadcastAction);

			Bundle bundle = intent.getExtras();
			// Any other action falls through and is ignored.
			if ("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_RAW_DATA".equals(broadcastAction)) {
				// A broadcast without extras makes `bundle` null; the resulting exception is
				// caught below.
				String rawDate = bundle.getString("rawData");
				GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: rawDate=" + rawDate);
			} else if ("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_REGISTRATION_ID".equals(broadcastAction)) {
                // Only the first id is kept: once a client id is stored, later registration
                // broadcasts change nothing.
                if (GodSDKHelper.getInstance().getLanveriaPushClientID().isEmpty()) {
                    String clientId = bundle.getString("registrationId");
                    GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: clientId=" + clientId);
                    GodSDKHelper.getInstance().setLanveriaPushClientID(clientId);
                    LuaCallManager.reportLanveriaPushClientId();
                }
			}
        } catch (Exception e) {
            // Every failure in the handler is printed and swallowed, so the receiver never throws.
            e.printStackTrace();
        }
	}

}
