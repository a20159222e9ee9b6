/*
 * Lazily created singleton channel. It accepts every name in checkLoginTag, so each login success
 * goes straight to the extra-info lookup, and it reports false from checkSDKInfo.
 */
package com.lanveria.godsdk.channel;

import java.util.HashMap;

public class ChannelManager extends ChannelBase {

    private static final String TAG = ChannelManager.class.getSimpleName();
    private static ChannelManager instance = null;

    private HashMap<String, String> classMap = new HashMap<String, String>();

    public static ChannelManager getInstance() {
        if (instance == null) initInstance();

        return instance;
    }

    /**
     * Re-checks under the class lock so concurrent first calls construct only one instance.
     */
    private static synchronized void initInstance() {
        if (instance == null) instance = new ChannelManager();
    }

    @Override
    public boolean checkSDKInfo() {
        return  false;
    }

    @Override
    public boolean checkLoginTag(String name) {
        return true;
    }
}
