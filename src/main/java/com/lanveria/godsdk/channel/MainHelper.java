/*
 * Singleton subclass of MainBase that ChannelBase calls for all delegated work; it only overrides
 * onInitSuccess, which logs the status.
 */
package com.lanveria.godsdk.channel;

import com.lanveria.common.Log;
import com.lanveria.godsdk.callback.CallbackStatus;

public class MainHelper extends MainBase {

    private static final String TAG = MainHelper.class.getSimpleName();
    public static MainHelper instance;
    private long start_time = System.currentTimeMillis();
    private boolean hasInit = false;

    public static MainHelper getInstance() {
        if (instance == null) initInstance();

        return instance;
    }

    private static synchronized void initInstance() {
        if (instance == null) instance = new MainHelper();
    }

    @Override
    public void onInitSuccess(CallbackStatus cbStatus) {
        // Calls toString on the status, so a null status would throw here;
        // ChannelBase.onInitSuccess filters out null before forwarding.
        Log.d(TAG, "onInitSuccess" + cbStatus.toString());

        if ("UCSDK init success".equals(cbStatus.getMsg())) {
            return;
        }
    }


}
