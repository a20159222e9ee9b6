/*
 * Reads the network operator's name once and keeps it in a process-wide singleton.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM operator's name.
 */
public class PhoneInfo {
    private static PhoneInfo instance;
    public String operatorName = "";

    /**
     * If the lookup throws, operatorName stays "".
     */
    private PhoneInfo(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = tm.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized PhoneInfo getInstance(Context context) {
        if (instance == null) {
            // The name is read only on the first call; later SIM or network changes are not seen,
            // and a failed read is never retried.
            instance = new PhoneInfo(context.getApplicationContext());
        }
        return instance;
    }
}
